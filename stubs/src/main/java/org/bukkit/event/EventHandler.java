/*
 * Stands in for the Minecraft server's API: marks a listener method that handles the event type of
 * its one parameter.
 */
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {

    EventPriority priority() default EventPriority.NORMAL;

    /** Skip the method for events already cancelled. */
    boolean ignoreCancelled() default false;
}
