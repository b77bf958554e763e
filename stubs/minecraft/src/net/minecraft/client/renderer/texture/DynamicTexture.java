// Stand-in for Minecraft's DynamicTexture (host stand-in): native pixels; upload keeps a snapshot.
package net.minecraft.client.renderer.texture;

import java.util.function.Supplier;
import org.lwjgl.system.MemoryUtil;

public class DynamicTexture implements AutoCloseable {
    private final NativeImage pixels;
    private volatile int[] uploaded;
    private volatile int uploads;

    public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }
    public NativeImage getPixels() { return pixels; }
    /**
     * Copies the pixels into a Java array and counts the call, where Minecraft's DynamicTexture
     * writes them to its GPU texture.
     */
    public void upload() { uploaded = pixels.toIntArray(); uploads++; }
    public int[] uploadedPixels() { return uploaded; }
    public int uploadCount() { return uploads; }
    @Override public void close() { pixels.close(); }

    public static final class NativeImage implements AutoCloseable {
        private final int width, height;
        private long pointer;
    
        public NativeImage(int width, int height, boolean useCalloc) {
            this.width = width;
            this.height = height;
            long size = (long) width * height * 4;
            pointer = useCalloc ? MemoryUtil.nmemCalloc(1, size) : MemoryUtil.nmemAlloc(size);
            if (pointer == 0) throw new OutOfMemoryError("NativeImage " + width + "x" + height);
        }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public long getPointer() {
            if (pointer == 0) throw new IllegalStateException("NativeImage closed");
            return pointer;
        }
        /** One int per pixel, as stored (native byte order). */
        public int[] toIntArray() {
            int[] out = new int[width * height];
            MemoryUtil.memIntBuffer(getPointer(), out.length).get(out);
            return out;
        }
        @Override public void close() {
            if (pointer != 0) { MemoryUtil.nmemFree(pointer); pointer = 0; }
        }
    }
}
