// Stand-in for Minecraft's ModelFeatureRenderer (host stand-in): only the CrumblingOverlay type.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    public static class CrumblingOverlay {
        public final int progress;
        public CrumblingOverlay(int progress) { this.progress = progress; }
    }
}
