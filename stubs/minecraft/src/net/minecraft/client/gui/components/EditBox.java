// Stand-in for Minecraft's EditBox (host stand-in): a text value with a responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }
    public void setHint(Component hint) { this.hint = hint; }
    public Component getHint() { return hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public String getValue() { return value; }
    /** Sets the text; the responder hears a change. */
    public void setValue(String text) {
        // Unlike Minecraft's EditBox, no filter or max length (32 by default) applies here, and
        // the responder is skipped when the text is unchanged.
        String old = value;
        value = text;
        if (responder != null && !old.equals(text)) responder.accept(text);
    }
    @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
        g.fill(x, y, x + width, y + height, 0xFF000000);
        g.text(net.minecraft.client.Minecraft.getInstance().font, value.isEmpty() && hint != null ? hint.getString() : value, x + 4, y + (height - 8) / 2, 0xFFE0E0E0);
    }
}
