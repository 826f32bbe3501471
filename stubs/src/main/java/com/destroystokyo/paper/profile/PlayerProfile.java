// Stand-in for Paper's com.destroystokyo.paper.profile.PlayerProfile: a UUID and a name.
package com.destroystokyo.paper.profile;

import java.util.UUID;

public final class PlayerProfile {
    private final UUID id;
    private final String name;

    public PlayerProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
