// Stand-in for the FlectonePulse plug-in's net.flectone.pulse.FlectonePulse: the running instance.
package net.flectone.pulse;

public interface FlectonePulse {
    boolean isReady();

    <T> T get(Class<T> type);
}
