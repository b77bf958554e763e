// Stand-in for Minecraft's Minecraft (host stand-in): the client's player, level, options, font, GUI, textures, task queue.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static volatile Minecraft instance;

    public volatile LocalPlayer player;
    public volatile ClientLevel level;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui();
    private final TextureManager textureManager = new TextureManager();
    /**
     * Every execute call lands in this queue, even from the client thread, unlike Minecraft, which
     * runs such a task at once when called on its own thread outside a running task.
     */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread;

    /** Host: made once, at boot. */
    public Minecraft() { instance = this; }
    public static Minecraft getInstance() { return instance; }

    public TextureManager getTextureManager() { return textureManager; }
    /** Runs the task on the client thread at its next tick or frame. */
    public void execute(Runnable task) { tasks.add(task); }
    public boolean isSameThread() { return Thread.currentThread() == thread; }

    // Host side.
    public void setThread(Thread t) { thread = t; }
    public void runTasks(Consumer<Throwable> errors) {
        Runnable r;
        while ((r = tasks.poll()) != null) {
            try { r.run(); } catch (Throwable t) { errors.accept(t); }
        }
    }

    public static class Options {
        private final OptionInstance<Integer> fov = new OptionInstance<>(70);
        private final Map<SoundSource, Float> volumes = new ConcurrentHashMap<>();
    
        public OptionInstance<Integer> fov() { return fov; }
        /** The source's volume; MASTER is not multiplied again. */
        public float getFinalSoundSourceVolume(SoundSource source) {
            float master = volumes.getOrDefault(SoundSource.MASTER, 1f);
            return source == SoundSource.MASTER ? master : master * volumes.getOrDefault(source, 1f);
        }
        public void setSoundSourceVolume(SoundSource source, float volume) { volumes.put(source, volume); }
    }

    public static class Gui {
        /**
         * A fixed size in this stub, unlike Minecraft, where the scaled GUI size follows the
         * window size and GUI scale.
         */
        public static final int WIDTH = 427, HEIGHT = 240;
        private volatile Screen screen;
    
        /** Closes (removed) the open screen, then opens and inits the new one. */
        public void setScreen(Screen next) {
            Screen old = screen;
            if (old != null) old.removed();
            screen = next;
            if (next != null) next.init(WIDTH, HEIGHT);
        }
        public Screen screen() { return screen; }
    }

    public static class TextureManager {
        private final Map<Identifier, DynamicTexture> textures = new ConcurrentHashMap<>();
    
        public void register(Identifier id, DynamicTexture texture) {
            DynamicTexture old = textures.put(id, texture);
            if (old != null && old != texture) old.close();
        }
        public void release(Identifier id) {
            DynamicTexture old = textures.remove(id);
            if (old != null) old.close();
        }
        public DynamicTexture getTexture(Identifier id) { return textures.get(id); }
    }
}
