// Host stand-in (stubs/minecraft): boots the mod in a plain stand-in of Minecraft + Fabric and drives it for tests, the example and runs.
package standin;

import com.google.gson.*;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import java.io.*;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.*;
import net.fabricmc.api.*;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.*;
import net.fabricmc.fabric.api.client.networking.v1.*;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.*;
import net.fabricmc.fabric.api.networking.v1.*;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Minecraft.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.*;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.*;
import net.minecraft.core.registries.*;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.*;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.*;
import net.minecraft.world.item.*;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.entity.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.*;
import org.lwjgl.openal.*;
import org.slf4j.*;

public final class Host implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger("Host");
    private static final long TICK = 50_000_000L, FRAME = 33_333_333L;
    private static volatile Host current;

    // Server to client, in order: block changes, packets, join/leave, sync markers.
    private record BlockChange(BlockPos pos, BlockState state) {}
    private record Packet(Identifier type, byte[] bytes) {}
    private record Join(ServerPlayer player, Map<BlockPos, BlockState> blocks) {}
    private record Leave() {}
    private record Marker(CompletableFuture<Void> done) {}
    private record Inbound(ServerPlayer sender, Identifier type, byte[] bytes) {}

    private final MinecraftServer server = new MinecraftServer();
    private final Minecraft client = new Minecraft();
    private final Queue<Object> toClient = new ConcurrentLinkedQueue<>();
    private final Queue<Inbound> toServer = new ConcurrentLinkedQueue<>();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    private final Map<BlockEntityType<?>, Optional<BlockEntityRenderer<?, ?>>> renderers = new HashMap<>();
    private volatile ServerPlayer clientPlayer;
    private volatile RenderRecord lastFrame = RenderRecord.EMPTY;
    private volatile long frames, lastTick = System.nanoTime();
    private volatile boolean serverLoop = true, clientLoop = true, stopped;
    private final Thread serverThread = new Thread(this::serverLoop, "Server thread"), clientThread = new Thread(this::clientLoop, "Render thread");
    private long alDevice, alContext;

    private Host() {}


    public static synchronized Host boot(Path gameDir) {
        if (current != null) throw new IllegalStateException("Only one Host per JVM");
        Host h = current = new Host();
        try {
            Files.createDirectories(gameDir.resolve("config"));
            Files.createDirectories(gameDir.resolve("logs"));
            FabricLoader.getInstance().setGameDir(gameDir.toAbsolutePath());
            if (Blocks.AIR == null || MobEffects.NAUSEA == null) throw new IllegalStateException(); // vanilla content first
            List<JsonObject> mods = readModJsons();
            for (Object m : entrypoints(mods, "main")) ((ModInitializer) m).onInitialize();
            h.openAl();
            for (Object m : entrypoints(mods, "client")) ((ClientModInitializer) m).onInitializeClient();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Boot failed", e);
        }
        h.server.setThread(h.serverThread);
        h.client.setThread(h.clientThread);
        h.serverThread.start();
        h.clientThread.start();
        // Fabric fires SERVER_STARTING before SERVER_STARTED; only SERVER_STARTED fires here, on
        // the server thread once both loops are running.
        h.onServer(() -> h.fire(ServerLifecycleEvents.SERVER_STARTED, l -> l.accept(h.server)));
        return h;
    }

    /**
     * Reads every fabric.mod.json on the class path without the dependency and version checks that
     * Fabric Loader makes before it runs entry points.
     */
    private static List<JsonObject> readModJsons() throws IOException {
        List<JsonObject> out = new ArrayList<>();
        for (URL url : Collections.list(Host.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (var r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) { out.add(JsonParser.parseReader(r).getAsJsonObject()); }
        }
        if (out.isEmpty()) throw new IllegalStateException("No fabric.mod.json on the classpath");
        return out;
    }

    /** Instances of the mods' entry points of this kind ("main", "client"). */
    private static List<Object> entrypoints(List<JsonObject> mods, String kind) throws ReflectiveOperationException {
        List<Object> out = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject eps = mod.getAsJsonObject("entrypoints");
            if (eps != null && eps.has(kind)) for (JsonElement e : eps.getAsJsonArray(kind)) {
                // Reads value from object entries and ignores adapter, where Fabric would hand the
                // string to that language adapter; Fabric's default adapter also accepts
                // Class::field and Class::method references, which Class.forName rejects here.
                String c = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
                out.add(Class.forName(c).getDeclaredConstructor().newInstance());
            }
        }
        return out;
    }

    private void openAl() {
        alDevice = ALC10.alcOpenDevice((ByteBuffer) null);
        if (alDevice == 0) throw new IllegalStateException("No OpenAL device (without a sound card, set ALSOFT_DRIVERS=null)");
        ALCCapabilities caps = ALC.createCapabilities(alDevice);
        alContext = ALC10.alcCreateContext(alDevice, (IntBuffer) null);
        if (alContext == 0 || !ALC10.alcMakeContextCurrent(alContext)) throw new IllegalStateException("No OpenAL context");
        AL.createCapabilities(caps); // process-wide: any thread may call AL10
    }

    private void error(Throwable t) {
        errors.add(t);
        LOG.error("Uncaught in {}", Thread.currentThread().getName(), t);
    }

    private void guard(Runnable r) {
        try { r.run(); } catch (Throwable t) { error(t); }
    }

    private <T> Void fire(net.fabricmc.fabric.api.event.Event<T> event, Consumer<T> call) {
        for (T l : event.listeners()) guard(() -> call.accept(l));
        return null;
    }

    // ---- server thread: tasks, client packets, END_SERVER_TICK, 20 times a second ----

    @SuppressWarnings("unchecked")
    private void serverLoop() {
        for (long next = System.nanoTime(); serverLoop; next = sleepUntil(next + TICK, next + TICK)) {
            server.runTasks(this::error);
            for (Inbound in; (in = toServer.poll()) != null; ) {
                Inbound p = in;
                if (!p.sender.hasDisconnected()) guard(() -> {
                    CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().decode(p.type, p.bytes);
                    var handler = (ServerPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) ServerPlayNetworking.receiver(p.type);
                    if (handler != null) handler.receive(payload, new ServerPlayNetworking.Context(p.sender, server));
                });
            }
            fire(ServerTickEvents.END_SERVER_TICK, l -> l.accept(server));
        }
        server.runTasks(this::error);
    }

    /** Sleeps until the earlier deadline; a late loop doesn't try to catch up. */
    private static long sleepUntil(long deadline, long other) {
        long wait = Math.min(deadline, other) - System.nanoTime();
        if (wait > 0) LockSupport.parkNanos(wait);
        return wait < -TICK ? System.nanoTime() : deadline;
    }

    // ---- client thread: ticks 20/s (tasks, server messages, END_CLIENT_TICK, screen tick), renders ~30/s ----

    private void clientLoop() {
        long nextTick = System.nanoTime(), nextFrame = nextTick;
        while (clientLoop) {
            long now = System.nanoTime();
            if (now - nextTick >= 0) { clientTick(); nextTick = now - nextTick > TICK ? now + TICK : nextTick + TICK; }
            if (now - nextFrame >= 0) { client.runTasks(this::error); render(); nextFrame = now - nextFrame > FRAME ? now + FRAME : nextFrame + FRAME; }
            sleepUntil(nextTick, nextFrame);
        }
        client.runTasks(this::error);
    }

    private void clientTick() {
        lastTick = System.nanoTime();
        client.runTasks(this::error);
        for (Object m; (m = toClient.poll()) != null; ) {
            Object msg = m;
            guard(() -> receiveOnClient(msg));
        }
        fire(ClientTickEvents.END_CLIENT_TICK, l -> l.accept(client));
        Screen s = client.gui.screen();
        if (s != null) guard(s::tick);
    }

    @SuppressWarnings("unchecked")
    private void receiveOnClient(Object m) {
        if (m instanceof Marker mk) {
            mk.done.complete(null);
        } else if (m instanceof Join j) {
            ClientLevel level = new ClientLevel(Level.OVERWORLD);
            LocalPlayer p = new LocalPlayer(level, j.player.getGameProfile());
            p.snapTo(j.player.position(), j.player.getYRot(), j.player.getXRot());
            p.setShiftKeyDown(j.player.isShiftKeyDown());
            j.player.getActiveEffects().forEach(p::addEffect);
            client.level = level;
            client.player = p;
            // Fabric passes the connection's packet listener and a packet sender here; both are
            // null, so a listener that uses them throws, and guard only records and logs the
            // error.
            fire(ClientPlayConnectionEvents.JOIN, l -> l.onPlayReady(null, null, client));
            j.blocks.forEach((pos, state) -> level.setBlock(pos, state, 0));
        } else if (m instanceof Leave) {
            if (client.level != null) client.level.unloadAll();
            // Null listener, as for JOIN.
            fire(ClientPlayConnectionEvents.DISCONNECT, l -> l.accept(null, client));
            client.gui.setScreen(null);
            client.level = null;
            client.player = null;
        } else if (m instanceof BlockChange c) {
            if (client.level != null) client.level.setBlock(c.pos, c.state, 0);
        } else if (m instanceof Packet pk && client.player != null) {
            CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(pk.type, pk.bytes);
            var handler = (ClientPlayNetworking.PlayPayloadHandler<CustomPacketPayload>) ClientPlayNetworking.receiver(pk.type);
            if (handler != null) handler.receive(payload, new ClientPlayNetworking.Context(client, client.player));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void render() {
        float partial = Math.min(1f, (System.nanoTime() - lastTick) / (float) TICK);
        SubmitNodeCollector collector = new SubmitNodeCollector();
        ClientLevel level = client.level;
        LocalPlayer player = client.player;
        if (level != null) {
            CameraRenderState camera = new CameraRenderState();
            camera.pos = player != null ? player.getEyePosition() : Vec3.ZERO;
            for (BlockEntity be : level.blockEntities()) {
                // Each renderer is made lazily, once per type, with a null context where Minecraft
                // passes a BlockEntityRendererProvider.Context when it loads renderers; a type
                // without a provider is cached as empty and skipped.
                BlockEntityRenderer r = renderers.computeIfAbsent(be.getType(), t -> Optional.ofNullable(BlockEntityRendererRegistry.provider(t)).map(pr -> pr.create(null))).orElse(null);
                if (r == null || Vec3.atCenterOf(be.getBlockPos()).distanceTo(camera.pos) > r.getViewDistance()) continue;
                guard(() -> {
                    BlockEntityRenderState state = r.createRenderState();
                    r.extractRenderState(be, state, partial, camera.pos, null);
                    PoseStack pose = new PoseStack(); // world coordinates: starts at the block
                    pose.translate(be.getBlockPos().getX(), be.getBlockPos().getY(), be.getBlockPos().getZ());
                    r.submit(state, pose, collector, camera);
                });
            }
        }
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(Gui.WIDTH, Gui.HEIGHT);
        if (player != null) for (var e : HudElementRegistry.elements()) guard(() -> e.element().extractRenderState(g, partial));
        Screen s = client.gui.screen();
        // The mouse position is always -1, -1 here, while Minecraft passes the cursor's scaled
        // coordinates.
        if (s != null) guard(() -> s.extractRenderState(g, -1, -1, partial));
        lastFrame = new RenderRecord(List.copyOf(collector.quads()), List.copyOf(collector.texts()), List.copyOf(g.texts()), List.copyOf(g.fills()));
        frames++;
    }

    // ---- hooks the stand-in classes call ----

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        byte[] bytes = PayloadTypeRegistry.clientboundPlay().encode(payload);
        Host h = current; // a player without a client (the bot) gets nothing
        if (h != null && h.clientPlayer == player && !player.hasDisconnected()) h.toClient.add(new Packet(payload.type().id(), bytes));
    }

    public static void sendToServer(CustomPacketPayload payload) {
        byte[] bytes = PayloadTypeRegistry.serverboundPlay().encode(payload);
        Host h = current;
        ServerPlayer sender = h == null ? null : h.clientPlayer;
        if (sender != null) h.toServer.add(new Inbound(sender, payload.type().id(), bytes));
    }

    public static boolean clientReceives(ServerPlayer player, Identifier type) {
        Host h = current;
        return h != null && h.clientPlayer == player && !player.hasDisconnected() && ClientPlayNetworking.receiver(type) != null;
    }

    public static boolean serverReceives(Identifier type) {
        Host h = current;
        return h != null && h.clientPlayer != null && ServerPlayNetworking.receiver(type) != null;
    }

    public static void serverBlockChanged(ServerLevel level, BlockPos pos, BlockState state) {
        Host h = current;
        if (h != null && h.clientPlayer != null && level == h.server.overworld()) h.toClient.add(new BlockChange(pos, state));
    }

    public static void syncClientPlayer(ServerPlayer sp) {
        Host h = current;
        LocalPlayer lp = h == null ? null : h.client.player;
        if (lp != null && h.clientPlayer == sp) {
            lp.snapTo(sp.position(), sp.getYRot(), sp.getXRot());
            lp.setShiftKeyDown(sp.isShiftKeyDown());
        }
    }

    // ---- the harness ----

    public MinecraftServer server() { return server; }
    public ServerLevel level() { return server.overworld(); }
    public Minecraft client() { return client; }
    /** What the host threads caught (and logged), oldest first. */
    public List<Throwable> errors() { return List.copyOf(errors); }
    public long frames() { return frames; }

    public ServerPlayer join(String name, Vec3 pos) {
        ServerPlayer p = onServer(() -> {
            if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalStateException(name + " is already online");
            ServerPlayer sp = new ServerPlayer(level(), new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
            sp.snapTo(pos, 0, 0);
            level().addPlayer(sp);
            server.getPlayerList().add(sp);
            if (clientPlayer == null) { // the client's player
                clientPlayer = sp;
                toClient.add(new Join(sp, level().blocks()));
            }
            return sp;
        });
        syncClient();
        return p;
    }

    public void disconnect(ServerPlayer p) {
        if (onServer(() -> {
            p.markDisconnected();
            p.level().removePlayer(p);
            server.getPlayerList().remove(p);
            if (p != clientPlayer) return false;
            clientPlayer = null;
            toClient.add(new Leave());
            return true;
        })) marker();
    }

    public void move(ServerPlayer p, Vec3 feetPos, float yaw, float pitch) { onServer(() -> { p.snapTo(feetPos, yaw, pitch); return null; }); }
    public void sneak(ServerPlayer p, boolean sneaking) { onServer(() -> { p.setShiftKeyDown(sneaking); return null; }); }

    public void place(ServerPlayer p, Item item, BlockPos pos) {
        if (!(item instanceof BlockItem bi)) throw new IllegalArgumentException(item + " is not a block item");
        onServer(() -> {
            ItemStack stack = new ItemStack(item);
            // Calls getStateForPlacement and setPlacedBy directly, skipping the rest of
            // Minecraft's BlockItem.place: the canPlace and collision checks, block-entity data
            // from the stack, the place sound and shrinking the stack.
            BlockState state = bi.getBlock().getStateForPlacement(new BlockPlaceContext(p.level(), p, pos, stack));
            if (state != null && p.level().setBlock(pos, state, Block.UPDATE_ALL)) bi.getBlock().setPlacedBy(p.level(), pos, state, p, stack);
            return null;
        });
        syncClient();
    }

    public InteractionResult use(ServerPlayer p, BlockPos pos) {
        // The hit is the block centre, on the face toward the player's yaw; Minecraft builds the
        // hit from the player's ray, so its location lies on the face actually looked at.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.fromYRot(p.getYRot()).getOpposite(), pos, false);
        if (p == clientPlayer) onClient(() -> {
            BlockState s = client.level == null ? null : client.level.getBlockState(pos);
            return s == null || s.isAir() || client.player == null ? null : s.useWithoutItem(client.level, client.player, hit);
        });
        return onServer(() -> {
            BlockState s = p.level().getBlockState(pos);
            return s.isAir() ? InteractionResult.PASS : s.useWithoutItem(p.level(), p, hit);
        });
    }

    public void breakBlock(BlockPos pos) {
        // Sets air directly, so there are no drops and no Fabric PlayerBlockBreakEvents, which
        // Minecraft's player block breaking goes through.
        onServer(() -> level().setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL));
        syncClient();
    }

    public void setPower(BlockPos pos, int power) {
        onServer(() -> { level().setPower(pos, power); return null; });
        syncClient();
    }

    /** Waits until the client thread has handled all the server sent it so far (no-op without a client player). */
    public void syncClient() {
        if (clientPlayer != null) marker();
    }

    private void marker() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        toClient.add(new Marker(done));
        get(done);
    }

    public <T> T onServer(Callable<T> task) {
        return server.isSameThread() ? call(task) : get(server.submit(() -> call(task)));
    }

    public <T> T onClient(Callable<T> task) {
        if (client.isSameThread()) return call(task);
        CompletableFuture<T> f = new CompletableFuture<>();
        client.execute(() -> { try { f.complete(task.call()); } catch (Throwable t) { f.completeExceptionally(t); } });
        return get(f);
    }

    private static <T> T call(Callable<T> task) {
        try {
            return task.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static <T> T get(CompletableFuture<T> f) {
        try {
            return f.get(60, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException("Host thread did not answer in 60 s", e);
        }
    }

    public static boolean await(BooleanSupplier cond, long seconds) {
        for (long end = System.nanoTime() + seconds * 1_000_000_000L; System.nanoTime() < end; LockSupport.parkNanos(TICK)) {
            if (cond.getAsBoolean()) return true;
        }
        return cond.getAsBoolean();
    }

    public List<String> messages(ServerPlayer p) { return p.messages(); }

    public Holder<MobEffect> registerEffect(Identifier id) { return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, id, new MobEffect()); }

    public void addEffect(Holder<MobEffect> effect) {
        ServerPlayer p = requireClientPlayer();
        onServer(() -> p.addEffect(effect));
        onClient(() -> client.player != null && client.player.addEffect(effect));
    }

    public void clearEffects() {
        ServerPlayer p = requireClientPlayer();
        onServer(p::removeAllEffects);
        onClient(() -> client.player != null && client.player.removeAllEffects());
    }

    private ServerPlayer requireClientPlayer() {
        if (clientPlayer == null) throw new IllegalStateException("No client player");
        return clientPlayer;
    }

    /** The items a creative tab's modify events add, e.g. tab minecraft:functional_blocks. */
    public List<Item> tabItems(Identifier tab) { return CreativeModeTabEvents.items(ResourceKey.create(Registries.CREATIVE_MODE_TAB, tab)); }

    // ---- client view ----

    public Screen screen() { return client.gui.screen(); }

    public AbstractWidget widget(String messageStartsWith) {
        Screen s = screen();
        return s == null ? null : s.widgets().stream().filter(w -> w.getMessage().getString().startsWith(messageStartsWith)).findFirst().orElse(null);
    }

    /** Presses that button (nothing happens if it is inactive); throws if there is none. */
    public void press(String messageStartsWith) {
        onClient(() -> {
            if (!(widget(messageStartsWith) instanceof Button b)) throw new IllegalArgumentException("No button \"" + messageStartsWith + "\" on " + describeScreen());
            if (b.active) b.onPress();
            return null;
        });
    }

    public void type(String text) { onClient(() -> { find(EditBox.class).setValue(text); return null; }); }
    public void slide(double value) { onClient(() -> { find(AbstractSliderButton.class).slide(value); return null; }); }
    public void closeScreen() { onClient(() -> { client.gui.setScreen(null); return null; }); }

    private <W> W find(Class<W> type) {
        Screen s = screen();
        if (s != null) for (AbstractWidget w : s.widgets()) if (type.isInstance(w)) return type.cast(w);
        throw new IllegalArgumentException("No " + type.getSimpleName() + " on " + describeScreen());
    }

    private String describeScreen() {
        Screen s = screen();
        return s == null ? "no screen" : s.getClass().getSimpleName() + " " + s.widgets().stream().map(w -> w.getMessage().getString()).toList();
    }

    public RenderRecord lastFrame() { return lastFrame; }

    public int[] pixels(Identifier texture) {
        DynamicTexture t = client.getTextureManager().getTexture(texture);
        return t == null ? null : t.uploadedPixels();
    }

    /** SERVER_STOPPING on the server thread, then CLIENT_STOPPING on the client; threads end; OpenAL closed. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        try {
            // SERVER_STOPPED, which Fabric fires after the server has shut down, is not fired
            // here.
            onServer(() -> { server.setRunning(false); return fire(ServerLifecycleEvents.SERVER_STOPPING, l -> l.accept(server)); });
        } finally {
            serverLoop = false;
            join(serverThread);
        }
        try {
            onClient(() -> fire(ClientLifecycleEvents.CLIENT_STOPPING, l -> l.accept(client)));
        } finally {
            clientLoop = false;
            join(clientThread);
            ALC10.alcMakeContextCurrent(0);
            ALC10.alcDestroyContext(alContext);
            ALC10.alcCloseDevice(alDevice);
        }
    }

    private static void join(Thread t) {
        try { t.join(10_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    @Override public void close() { stop(); }
}
