// Stand-in for FlectonePulse's net.flectone.pulse.platform.registry.ListenerRegistry: keeps pulse
// listeners and passes events through their @Pulse methods.
package net.flectone.pulse.platform.registry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.flectone.pulse.annotation.Pulse;
import net.flectone.pulse.listener.PulseListener;
import net.flectone.pulse.model.event.Event;

public final class ListenerRegistry {
    private final List<PulseListener> listeners = new ArrayList<>();

    /**
     * Kept until FlectonePulse stops.
     */
    public void registerPermanent(PulseListener listener) {
        listeners.add(listener);
    }

    /**
     * Calls every @Pulse method that takes the event's type, LOWEST first, each with the event the
     * one before returned, and gives back the last one.
     */
    public Event call(Event event) {
        List<Handler> due = new ArrayList<>();
        for (PulseListener listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                Pulse pulse = method.getAnnotation(Pulse.class);
                if (pulse != null && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event)) {
                    due.add(new Handler(pulse.priority(), listener, method));
                }
            }
        }
        due.sort(Comparator.comparing(Handler::priority));
        Event current = event;
        for (Handler handler : due) {
            try {
                if (handler.method().invoke(handler.listener(), current) instanceof Event returned) {
                    current = returned;
                }
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("A pulse listener failed", exception);
            }
        }
        return current;
    }

    public void clear() {
        listeners.clear();
    }

    private record Handler(Event.Priority priority, PulseListener listener, Method method) {
    }
}
