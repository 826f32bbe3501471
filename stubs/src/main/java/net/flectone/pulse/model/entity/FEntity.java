// Stand-in for FlectonePulse's net.flectone.pulse.model.entity.FEntity: who sent a message.
package net.flectone.pulse.model.entity;

import java.util.UUID;

public record FEntity(String name, UUID uuid) {
    /**
     * A sender with no UUID, such as the console.
     */
    public boolean isUnknown() {
        return uuid == null;
    }
}
