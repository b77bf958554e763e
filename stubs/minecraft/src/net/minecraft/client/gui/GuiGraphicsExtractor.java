// Stand-in for Minecraft's GuiGraphicsExtractor (host stand-in): records GUI texts and fills.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import standin.RenderRecord;

public class GuiGraphicsExtractor {
    private final int width, height;
    private final List<RenderRecord.Text> texts = new ArrayList<>();
    private final List<int[]> fills = new ArrayList<>();

    public GuiGraphicsExtractor(int width, int height) { this.width = width; this.height = height; }
    public int guiWidth() { return width; }
    public int guiHeight() { return height; }
    public void text(Font font, String text, int x, int y, int color) { texts.add(new RenderRecord.Text(text, x, y, color)); }
    public void fill(int x0, int y0, int x1, int y1, int color) { fills.add(new int[] {x0, y0, x1, y1, color}); }
    public List<RenderRecord.Text> texts() { return texts; }
    public List<int[]> fills() { return fills; }
}
