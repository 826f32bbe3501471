// Stand-in for FlectonePulse's net.flectone.pulse.listener.PulseListener.
package net.flectone.pulse.listener;

public interface PulseListener {
}
