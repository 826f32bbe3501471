// Stand-in for Paper's org.bukkit.event.player.PlayerKickEvent: only its causes; a kick fires
// PlayerQuitEvent.
package org.bukkit.event.player;

public final class PlayerKickEvent {
    private PlayerKickEvent() {
    }

    public enum Cause {
        PLUGIN
    }
}
