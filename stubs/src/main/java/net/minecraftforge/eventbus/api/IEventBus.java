// Stand-in for Forge's IEventBus.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Registering a Class adds its static @SubscribeEvent methods, an object its instance methods, of
 * any visibility. A method receives its parameter's event type and subclasses. Listeners run by
 * priority; a cancelled event reaches only those that receive cancelled events.
 */
public interface IEventBus {
    void register(Object target);

    /**
     * Returns whether the event ended cancelled.
     */
    boolean post(Event event);

    static IEventBus create() {
        record Listener(Object target, Method method, SubscribeEvent subscription) {
        }
        List<Listener> listeners = new ArrayList<>();
        return new IEventBus() {
            @Override
            public void register(Object target) {
                boolean isClass = target instanceof Class<?>;
                Class<?> type = isClass ? (Class<?>) target : target.getClass();
                for (Method method : type.getDeclaredMethods()) {
                    SubscribeEvent subscription = method.getAnnotation(SubscribeEvent.class);
                    if (subscription != null && Modifier.isStatic(method.getModifiers()) == isClass) {
                        method.setAccessible(true);
                        listeners.add(new Listener(isClass ? null : target, method, subscription));
                    }
                }
                listeners.sort(Comparator.comparing(listener -> listener.subscription().priority()));
            }

            @Override
            public boolean post(Event event) {
                for (Listener listener : List.copyOf(listeners)) {
                    if (!listener.method().getParameterTypes()[0].isInstance(event)
                            || event.isCanceled() && !listener.subscription().receiveCanceled()) {
                        continue;
                    }
                    try {
                        listener.method().invoke(listener.target(), event);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return event.isCanceled();
            }
        };
    }
}
