import com.solmerix.movienight.ModContent;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import standin.Host;
import standin.RenderRecord;
import standin.jellyfin.JellyfinServer;

/**
 * Plays the host's part: serves a folder of movies with the Jellyfin stand-in, boots the host with
 * the mod, builds a 4x2 screen, picks the first movie and prints what the screen shows.
 * Argument: the movies folder.
 */
public class MovieNightExample {
    public static void main(String[] args) throws Exception {
        JellyfinServer jellyfin = JellyfinServer.start(Path.of(args[0]), 0, "example-key");
        Path game = Files.createTempDirectory("movienight-example");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/movienight.json"),
                "{\"jellyfinUrl\": \"" + jellyfin.url() + "\", \"apiKey\": \"example-key\"}");

        try (Host host = Host.boot(game)) {
            ServerPlayer player = host.join("Viewer", new Vec3(1.5, 64, 6.5));
            host.move(player, new Vec3(1.5, 64, 6.5), 180, 0); // looking north, at the wall
            for (int x = 0; x < 4; x++) {
                for (int y = 64; y < 66; y++) {
                    host.place(player, ModContent.SCREEN_ITEM, new BlockPos(x, y, 2));
                }
            }
            host.use(player, new BlockPos(2, 65, 2));
            Host.await(() -> host.widget("Movie volume") != null, 30);
            // The first movie row sits at the top of the list, under the search box.
            AbstractWidget first = host.screen().widgets().stream()
                    .filter(w -> w.getY() == 46).findFirst().orElseThrow();
            System.out.println("Menu: first entry is " + first.getMessage().getString());
            host.press(first.getMessage().getString());
            long framesBefore = host.frames();
            Host.await(() -> !host.lastFrame().quads().isEmpty(), 60);
            Thread.sleep(5000);

            RenderRecord frame = host.lastFrame();
            RenderRecord.Quad quad = frame.quads().get(0);
            System.out.println("Render frames: " + (host.frames() - framesBefore) + ", picture quad corners " + quad.corners());
            var picture = host.client().getTextureManager().getTexture(quad.texture()).getPixels();
            System.out.println("Picture: " + picture.getWidth() + "x" + picture.getHeight());
            // The menu's status line shows the audio clock of what plays.
            frame.guiTexts().stream().filter(t -> t.text().startsWith("Now playing"))
                    .forEach(t -> System.out.println("Status: " + t.text()));
            System.out.println("Messages: " + host.messages(player));
        } finally {
            jellyfin.close();
        }
    }
}
