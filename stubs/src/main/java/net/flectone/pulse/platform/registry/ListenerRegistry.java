// Stand-in for FlectonePulse's net.flectone.pulse.platform.registry.ListenerRegistry.
package net.flectone.pulse.platform.registry;

import java.util.ArrayList;
import java.util.List;

import net.flectone.pulse.listener.PulseListener;

public final class ListenerRegistry {
    private final List<PulseListener> listeners = new ArrayList<>();

    /**
     * Kept until FlectonePulse stops.
     */
    public void registerPermanent(PulseListener listener) {
        listeners.add(listener);
    }
}
