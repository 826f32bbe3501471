/*
 * Decides whether a typed command's root label is in a fixed blocked set. It accepts the command
 * with or without a leading slash and with or without a namespace prefix.
 */
package org.lorbevel.moderationcommands.common;

import java.util.Locale;
import java.util.Set;

public final class BlockedCommandMatcher {
    private final Set<String> blockedCommands;

    public BlockedCommandMatcher(Set<String> blockedCommands) {
        // The set is copied here, so later changes to the caller's set do not affect matching.
        this.blockedCommands = Set.copyOf(blockedCommands);
    }

    public boolean isBlocked(String rawCommand) {
        String withoutSlash = rawCommand.startsWith("/") ? rawCommand.substring(1) : rawCommand;
        // Only the input is lowercased, so blocked entries must be stored in lowercase to match.
        String root = withoutSlash.split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        int namespaceSeparator = root.lastIndexOf(':');
        // Example: "/Essentials:MSG bob hi" gives root "essentials:msg" and stripped "msg". A
        // match on either one blocks the command.
        String withoutNamespace = namespaceSeparator >= 0 ? root.substring(namespaceSeparator + 1) : root;
        return blockedCommands.contains(root) || blockedCommands.contains(withoutNamespace);
    }
}
