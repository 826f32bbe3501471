// Stand-in for FlectonePulse's net.flectone.pulse.model.event.Event.
package net.flectone.pulse.model.event;

public interface Event {
    enum Priority {
        LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
    }
}
