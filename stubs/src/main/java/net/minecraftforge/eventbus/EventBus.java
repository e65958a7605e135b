// Stand-in for Forge's event bus: calls each listener whose event type the posted event has.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventBus implements IEventBus {
    private final Set<Object> targets = ConcurrentHashMap.newKeySet();
    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        if (!targets.add(target))
            return;
        boolean isClass = target instanceof Class;
        Class<?> type = isClass ? (Class<?>) target : target.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || Modifier.isStatic(method.getModifiers()) != isClass)
                continue;
            method.setAccessible(true);
            Class<?> eventType = method.getParameterTypes()[0];
            listeners.add(event -> {
                if (!eventType.isInstance(event))
                    return;
                try {
                    method.invoke(isClass ? null : target, event);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                }
            });
        }
    }

    /**
     * The listener's event type cannot be read from a lambda here, so it receives every event
     * posted on this bus; the mod bus is only posted FMLCommonSetupEvent.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> void addListener(Consumer<T> consumer) {
        listeners.add((Consumer<Object>) consumer);
    }

    @Override
    public void post(Object event) {
        for (Consumer<Object> listener : listeners)
            listener.accept(event);
    }
}
