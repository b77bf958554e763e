// Stand-in for Fabric API's HudElementRegistry (host stand-in): HUD elements in draw order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    public interface HudElement { void extractRenderState(GuiGraphicsExtractor graphics, Object deltaTracker); }
    public record Entry(Identifier id, HudElement element) {}

    private static final List<Entry> ELEMENTS = new CopyOnWriteArrayList<>();

    public static void addFirst(Identifier id, HudElement element) { ELEMENTS.add(0, new Entry(id, element)); }
    public static List<Entry> elements() { return List.copyOf(ELEMENTS); }
}
