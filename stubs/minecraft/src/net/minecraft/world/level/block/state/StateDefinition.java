// Stand-in for Minecraft's StateDefinition (host stand-in): the properties of a block's states.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final List<Property<?>> properties;
    private StateDefinition(List<Property<?>> properties) { this.properties = List.copyOf(properties); }
    public List<Property<?>> getProperties() { return properties; }

    public static final class Builder<O, S> {
        private final List<Property<?>> properties = new ArrayList<>();
        public Builder<O, S> add(Property<?>... props) {
            for (Property<?> p : props) {
                if (properties.stream().anyMatch(q -> q.getName().equals(p.getName()))) throw new IllegalArgumentException("Duplicate property " + p.getName());
                properties.add(p);
            }
            return this;
        }
        /**
         * Stores only the list; Minecraft's create also builds every possible state.
         */
        public StateDefinition<O, S> create() { return new StateDefinition<>(properties); }
    }
}
