// Host stand-in (stubs/minecraft): what one render frame drew.
package standin;

import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record RenderRecord(List<Quad> quads, List<Text> texts, List<Text> guiTexts, List<int[]> guiFills) {
    public static final RenderRecord EMPTY = new RenderRecord(List.of(), List.of(), List.of(), List.of());

    public record Quad(Identifier texture, List<Vec3> corners, List<float[]> uvs, int[] colors) {}
    public record Text(String text, float x, float y, int color) {}
}
