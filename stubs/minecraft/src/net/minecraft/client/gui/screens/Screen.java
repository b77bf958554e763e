// Stand-in for Minecraft's Screen (host stand-in): widgets, init, tick, render, removed.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    public int width, height;
    protected Font font;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) { this.title = title; }

    /** Called by the GUI when the screen opens (or resizes). */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        this.font = Minecraft.getInstance().font;
        clearWidgets();
        init();
    }
    protected void init() {}

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { widgets.add(widget); return widget; }
    protected void setInitialFocus(AbstractWidget widget) { focused = widget; }
    protected void clearWidgets() { widgets.clear(); focused = null; }

    public void tick() {}
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        for (AbstractWidget w : List.copyOf(widgets)) w.extractRenderState(g, mouseX, mouseY, delta);
    }
    public void removed() {}
    public boolean isPauseScreen() { return true; }

    public Component getTitle() { return title; }
    public AbstractWidget getFocused() { return focused; }
    public List<AbstractWidget> widgets() { return List.copyOf(widgets); }
}
