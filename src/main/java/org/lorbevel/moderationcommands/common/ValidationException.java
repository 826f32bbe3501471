/*
 * Carries a message key and placeholder components for a rejected command input, not finished
 * text. The key also serves as the exception message.
 */
package org.lorbevel.moderationcommands.common;

import java.util.Map;

import net.kyori.adventure.text.Component;

public final class ValidationException extends Exception {
    private final String messageKey;
    private final Map<String, Component> placeholders;

    public ValidationException(String messageKey) {
        this(messageKey, Map.of());
    }

    public ValidationException(String messageKey, Map<String, Component> placeholders) {
        super(messageKey);
        this.messageKey = messageKey;
        // Map.copyOf makes the map immutable and rejects null keys or values, so a null component
        // fails here with NullPointerException.
        this.placeholders = Map.copyOf(placeholders);
    }

    public String messageKey() {
        return messageKey;
    }

    public Map<String, Component> placeholders() {
        return placeholders;
    }
}
