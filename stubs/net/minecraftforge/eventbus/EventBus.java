/*
 * Stand-in for Forge 1.20.1 (not served): the event bus behind IEventBus (game bus and mod buses).
 */
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    /** type == null: a consumer whose event type is unknown (see addListener(Consumer)). */
    private record Listener(EventPriority priority, boolean receiveCanceled, Class<?> type, Consumer<Event> call,
            Set<Class<?>> rejected) {
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Listener>> byEventClass = new ConcurrentHashMap<>();
    private final Set<Object> registered = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    @Override
    public void register(Object target) {
        if (!registered.add(target)) {
            return;
        }
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        Object receiver = statics ? null : target;
        for (Method method : cls.getMethods()) {
            SubscribeEvent sub = method.getAnnotation(SubscribeEvent.class);
            if (sub == null || Modifier.isStatic(method.getModifiers()) != statics) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, "
                        + "but requires " + params.length + " arguments. Event handler methods must take exactly one Event argument.");
            }
            method.setAccessible(true);
            add(new Listener(sub.priority(), sub.receiveCanceled(), params[0], e -> invoke(method, receiver, e), null));
        }
    }

    /**
     * Unlike Forge, which resolves the consumer's event type when it is added, this stub learns it
     * only at post time, one rejected event class at a time.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> consumer) {
        // A lambda's parameter type is erased, so the consumer is offered each event class once: a
        // ClassCastException raised by the lambda's own cast (before its body runs) marks that class as not accepted.
        add(new Listener(EventPriority.NORMAL, false, null, (Consumer<Event>) consumer, ConcurrentHashMap.newKeySet()));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        add(new Listener(priority, receiveCanceled, eventType, (Consumer<Event>) consumer, null));
    }

    /**
     * Forge hands a listener's exception to the bus's exception handler before rethrowing; here it
     * propagates straight out of post.
     */
    @Override
    public boolean post(Event event) {
        for (Listener listener : byEventClass.computeIfAbsent(event.getClass(), this::collect)) {
            if (event.isCanceled() && !listener.receiveCanceled()) {
                continue;
            }
            if (listener.type() == null) {
                callUntyped(listener, event);
            } else {
                listener.call().accept(event);
            }
        }
        return event.isCanceled();
    }

    private void add(Listener listener) {
        listeners.add(listener);
        byEventClass.clear();
    }

    /** Listeners for this event class, by priority, then in the order they joined. */
    private List<Listener> collect(Class<?> eventClass) {
        return listeners.stream()
                .filter(l -> l.type() == null ? !l.rejected().contains(eventClass) : l.type().isAssignableFrom(eventClass))
                .sorted(Comparator.comparing(Listener::priority))
                .toList();
    }

    private void callUntyped(Listener listener, Event event) {
        try {
            listener.call().accept(event);
        } catch (ClassCastException cce) {
            StackTraceElement[] trace = cce.getStackTrace();
            String top = trace.length == 0 ? null : trace[0].getClassName();
            // Lambda frames are hidden, so a cast failing at the lambda's entry surfaces right here.
            if (top != null && !top.equals(EventBus.class.getName())
                    && !top.equals(listener.call().getClass().getName())) {
                throw cce;
            }
            listener.rejected().add(event.getClass());
            byEventClass.remove(event.getClass());
        }
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
