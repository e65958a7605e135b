// Stand-in for Forge's IEventBus.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** An object subscribes its @SubscribeEvent instance methods, a Class its static ones. */
    void register(Object target);

    <T> void addListener(Consumer<T> consumer);

    void post(Object event);
}
