// Stand-in for FlectonePulse's net.flectone.pulse.util.constant.ModuleName.
package net.flectone.pulse.util.constant;

public enum ModuleName {
    MESSAGE_CHAT
}
