/*
 * Splits the trailing command arguments into reason words and at most one "actor:" token that
 * overrides who is credited with the action. Only console senders may use the token. A console
 * without one is credited as CONSOLE; a player is always credited under their own name. Failures
 * throw ValidationException keys for a forbidden, duplicated or malformed actor, or for a missing
 * required reason.
 */
package org.lorbevel.moderationcommands.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class ActorReasonParser {
    private static final String ACTOR_PREFIX = "actor:";
    private static final Pattern ACTOR_NAME = Pattern.compile("[A-Za-z0-9_]{1,16}");

    public ActorReason parse(
            boolean console,
            String senderName,
            String[] arguments,
            int startIndex,
            boolean reasonRequired) throws ValidationException {
        // This is the default credit. A console can replace it by including an actor token.
        String actor = console ? "CONSOLE" : senderName;
        boolean actorSeen = false;
        List<String> reasonParts = new ArrayList<>();

        for (int index = startIndex; index < arguments.length; index++) {
            String argument = arguments[index];
            // The prefix match ignores case, so "ACTOR:Mod" counts. The candidate keeps its
            // original case because substring is taken from the unlowered argument.
            if (argument.toLowerCase(Locale.ROOT).startsWith(ACTOR_PREFIX)) {
                // A player using the token is rejected even if the name after the prefix would be
                // valid.
                if (!console) {
                    throw new ValidationException("player-actor-forbidden");
                }
                String candidate = argument.substring(ACTOR_PREFIX.length());
                // A second token fails even if it is valid. The name must be 1 to 16 letters,
                // digits or underscores, so "actor:" alone or "actor:a-b" fails.
                if (actorSeen || !ACTOR_NAME.matcher(candidate).matches()) {
                    throw new ValidationException("invalid-actor");
                }
                actor = candidate;
                actorSeen = true;
            } else {
                reasonParts.add(argument);
            }
        }

        // Example: a console with arguments ["Steve","1h","spam","actor:Mod_1","again"] and
        // startIndex 2 yields actor "Mod_1" and reason "spam again". The token may appear anywhere
        // among the words.
        String reason = String.join(" ", reasonParts).trim();
        // This check runs after tokens are removed, so a reason consisting only of an actor token
        // counts as missing.
        if (reasonRequired && reason.isEmpty()) {
            throw new ValidationException("missing-reason");
        }
        return new ActorReason(actor, reason);
    }

    public record ActorReason(String actor, String reason) {}
}
