// Stand-in for Minecraft's AbstractSliderButton (host stand-in): a 0..1 value.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }
    protected abstract void updateMessage();
    protected abstract void applyValue();
    public double getValue() { return value; }

    /** Host: as if dragged to v (clamped to 0..1). */
    public void slide(double v) {
        double old = value;
        value = Math.max(0, Math.min(1, v));
        if (old != value) applyValue();
        updateMessage();
    }
}
