/*
 * Stands in for the Minecraft server's API: the registry of listener methods. An event goes to
 * every registered method whose parameter type it is, in EventPriority order (registration order
 * within a priority), skipping ignoreCancelled methods once it is cancelled. A method that throws
 * is logged and the others still run.
 */
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public final class HandlerList {

    private record Handler(Listener listener, Plugin plugin, Method method, EventHandler settings) {
    }

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    /** Registers every @EventHandler method of the listener for the plug-in. */
    public static void register(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            HANDLERS.add(new Handler(listener, plugin, method, settings));
        }
        HANDLERS.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    public static void unregisterAll(Listener listener) {
        HANDLERS.removeIf(handler -> handler.listener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        HANDLERS.removeIf(handler -> handler.plugin() == plugin);
    }

    /** Hands the event to the registered methods. */
    public static void call(Event event) {
        for (Handler handler : HANDLERS) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.settings().ignoreCancelled()
                    && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
