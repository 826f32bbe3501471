// Stand-in for FlectonePulse's net.flectone.pulse.annotation.Pulse: marks an event method.
package net.flectone.pulse.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.flectone.pulse.model.event.Event;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Pulse {
    Event.Priority priority() default Event.Priority.NORMAL;
}
