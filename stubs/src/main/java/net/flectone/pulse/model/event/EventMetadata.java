// Stand-in for FlectonePulse's event metadata: the message's sender.
package net.flectone.pulse.model.event;

import net.flectone.pulse.model.entity.FEntity;

public record EventMetadata(FEntity sender) {
}
