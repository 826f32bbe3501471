// Stand-in for FlectonePulse's net.flectone.pulse.FlectonePulseAPI: where the running instance is found.
package net.flectone.pulse;

public final class FlectonePulseAPI {
    // Set by FlectonePulsePlugin while it is enabled.
    static FlectonePulse instance;

    private FlectonePulseAPI() {
    }

    /**
     * Null until FlectonePulse has started.
     */
    public static FlectonePulse getInstance() {
        return instance;
    }
}
