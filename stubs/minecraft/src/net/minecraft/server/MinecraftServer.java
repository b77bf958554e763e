// Stand-in for Minecraft's MinecraftServer (host stand-in): task queue, players, the overworld.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD);
    private volatile boolean running = true;
    private volatile Thread thread;

    /** Runs the task on the server thread at its next tick. */
    public void execute(Runnable task) { tasks.add(task); }

    public <T> CompletableFuture<T> submit(Supplier<T> task) {
        CompletableFuture<T> f = new CompletableFuture<>();
        Runnable r = () -> { try { f.complete(task.get()); } catch (Throwable t) { f.completeExceptionally(t); } };
        if (isSameThread()) r.run(); else tasks.add(r);
        return f;
    }

    public CompletableFuture<Void> submit(Runnable task) { return submit(() -> { task.run(); return null; }); }

    public boolean isSameThread() { return Thread.currentThread() == thread; }
    public boolean isRunning() { return running; }
    public PlayerList getPlayerList() { return playerList; }
    public ServerLevel overworld() { return overworld; }
    /**
     * Only the overworld exists here, so any other dimension key gives null; in Minecraft the
     * other standard levels normally exist.
     */
    public ServerLevel getLevel(ResourceKey<Level> key) { return Level.OVERWORLD.equals(key) ? overworld : null; }

    // Host side.
    public void setThread(Thread t) { thread = t; }
    public void setRunning(boolean r) { running = r; }
    /** Runs the queued tasks; returns what they threw. */
    public void runTasks(java.util.function.Consumer<Throwable> errors) {
        Runnable r;
        while ((r = tasks.poll()) != null) {
            try { r.run(); } catch (Throwable t) { errors.accept(t); }
        }
    }

    public static class PlayerList {
        private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
        /**
         * Returns a copy here, while Minecraft's getPlayers returns the live list.
         */
        public List<ServerPlayer> getPlayers() { return List.copyOf(players); }
        public ServerPlayer getPlayerByName(String name) {
            for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
            return null;
        }
        public void add(ServerPlayer p) { players.add(p); }
        public void remove(ServerPlayer p) { players.remove(p); }
    }
}
