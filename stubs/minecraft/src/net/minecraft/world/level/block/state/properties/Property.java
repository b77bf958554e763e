// Stand-in for Minecraft's Property (host stand-in): only what Movie Night uses.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import net.minecraft.util.StringRepresentable;

public class Property<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;
    protected Property(String name, List<T> values) { this.name = name; this.values = List.copyOf(values); }
    public String getName() { return name; }
    public List<T> getPossibleValues() { return values; }
    /** A value as written in a state: getSerializedName for StringRepresentable values. */
    public String valueName(Object v) { return v instanceof StringRepresentable s ? s.getSerializedName() : String.valueOf(v); }
    @Override public String toString() { return name + values; }
}
