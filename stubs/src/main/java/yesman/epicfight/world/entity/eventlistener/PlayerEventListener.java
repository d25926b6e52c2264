// Stand-in for Epic Fight's PlayerEventListener: listeners of a player's skill events, by id.
package yesman.epicfight.world.entity.eventlistener;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class PlayerEventListener {
    private final Map<EventType, Map<UUID, Consumer<Object>>> listeners = new EnumMap<>(EventType.class);

    /**
     * A listener added under an id already held for that type replaces the earlier one.
     */
    public void addEventListener(EventType type, UUID id, Consumer<Object> listener) {
        listeners.computeIfAbsent(type, key -> new LinkedHashMap<>()).put(id, listener);
    }

    public void triggerEvents(EventType type, Object event) {
        List.copyOf(listeners.getOrDefault(type, Map.of()).values()).forEach(listener -> listener.accept(event));
    }

    public enum EventType {
        SKILL_CAST_EVENT,
        SKILL_CONSUME_EVENT
    }
}
