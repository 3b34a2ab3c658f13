/*
 * Stand-in for Forge 1.20.1 (not served): an event bus that listeners join and events are posted on.
 */
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** An instance: its @SubscribeEvent instance methods; a Class: its @SubscribeEvent static methods. */
    void register(Object target);

    /** The event type is the consumer's parameter type, found when the first event reaches it. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer);

    /** Returns true when the event was cancelled. */
    boolean post(Event event);
}
