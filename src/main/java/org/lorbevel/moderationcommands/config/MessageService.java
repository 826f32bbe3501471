package org.lorbevel.moderationcommands.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.FileConfiguration;

public final class MessageService {
    /**
     * Every key here must exist as a non-blank string under "messages.", and template() accepts
     * only these keys.
     */
    private static final List<String> REQUIRED_KEYS = List.of(
            "no-permission",
            "unsupported-sender",
            "usage-mute",
            "usage-unmute",
            "usage-ban",
            "usage-unban",
            "usage-kick",
            "invalid-duration",
            "invalid-actor",
            "player-actor-forbidden",
            "missing-reason",
            "target-not-found",
            "target-offline",
            "no-active-mute",
            "no-active-ban",
            "storage-error",
            "action-failed",
            "mute-success",
            "mute-target",
            "unmute-success",
            "unmute-target",
            "ban-success",
            "ban-disconnect",
            "unban-success",
            "kick-success",
            "kick-disconnect",
            "muted-attempt",
            "reason-not-specified"
    );
    /**
     * Every render binds all of these names, so a template may use any of them even when the
     * caller supplies fewer.
     */
    private static final List<String> PLACEHOLDER_NAMES = List.of(
            "permission", "duration", "target", "actor", "reason", "command"
    );

    /**
     * Strict parsing makes malformed markup throw instead of being rendered leniently, which the
     * load-time check relies on.
     */
    private final MiniMessage miniMessage = MiniMessage.builder().strict(true).build();
    private final Component prefix;
    private final Map<String, String> templates;

    public MessageService(FileConfiguration configuration) {
        String prefixTemplate = require(configuration, "messages.prefix");
        this.prefix = miniMessage.deserialize(prefixTemplate);

        Map<String, String> loaded = new LinkedHashMap<>();
        for (String key : REQUIRED_KEYS) {
            loaded.put(key, require(configuration, "messages." + key));
        }
        // The copy is immutable; the insertion order of the LinkedHashMap is not kept.
        this.templates = Map.copyOf(loaded);

        // Parse every template once with dummy placeholder values so broken markup fails at load time.
        TagResolver.Builder dummyResolver = TagResolver.builder();
        for (String name : PLACEHOLDER_NAMES) {
            // Unparsed placeholders insert the literal text "value", so only the template's own
            // markup is validated.
            dummyResolver.resolver(Placeholder.unparsed(name, "value"));
        }
        TagResolver resolver = dummyResolver.build();
        templates.forEach((key, template) -> {
            try {
                miniMessage.deserialize(template, resolver);
            } catch (RuntimeException exception) {
                // The exception names the full config path, for example messages.ban-success, so a
                // bad template can be located.
                throw new IllegalArgumentException("Invalid MiniMessage template messages." + key, exception);
            }
        });
    }

    public void send(Audience audience, String key, Map<String, Component> placeholders) {
        audience.sendMessage(prefix.append(render(key, placeholders)));
    }

    public void send(Audience audience, String key) {
        send(audience, key, Map.of());
    }

    public Component render(String key, Map<String, Component> placeholders) {
        TagResolver.Builder resolver = TagResolver.builder();
        for (String name : PLACEHOLDER_NAMES) {
            // A name the caller omits becomes an empty component; for example, rendering with only
            // "target" leaves any <reason> tag empty.
            resolver.resolver(Placeholder.component(name, placeholders.getOrDefault(name, Component.empty())));
        }
        return miniMessage.deserialize(template(key), resolver.build());
    }

    public Component render(String key) {
        return render(key, Map.of());
    }

    /**
     * A non-blank reason becomes plain text, so tags inside it are shown literally; a blank one
     * such as "  " yields the configured reason-not-specified template.
     */
    public Component optionalReason(String reason) {
        if (!reason.isBlank()) {
            return Component.text(reason);
        }
        return render("reason-not-specified");
    }

    private String template(String key) {
        String template = templates.get(key);
        if (template == null) {
            throw new IllegalArgumentException("Unknown message key: " + key);
        }
        return template;
    }

    /**
     * Both an absent path and a whitespace-only value count as missing.
     */
    private static String require(FileConfiguration configuration, String path) {
        String value = configuration.getString(path);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Missing required configuration value: " + path);
        }
        return value;
    }
}
