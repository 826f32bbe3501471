// Stand-in for FlectonePulse's net.flectone.pulse.model.event.message.MessagePrepareEvent: a
// message a module is about to send.
package net.flectone.pulse.model.event.message;

import net.flectone.pulse.model.event.Event;
import net.flectone.pulse.model.event.EventMetadata;
import net.flectone.pulse.util.constant.ModuleName;

public record MessagePrepareEvent(ModuleName moduleName, EventMetadata eventMetadata, boolean cancelled) implements Event {
    public MessagePrepareEvent withCancelled(boolean cancelled) {
        return new MessagePrepareEvent(moduleName, eventMetadata, cancelled);
    }
}
