package com.solmerix.movienight.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The room's real light, switched by shell commands from the config. */
public final class RoomLight {
    // One thread, so an on and an off run in the order they were switched.
    private static final ExecutorService RUN = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MovieNight light");
        thread.setDaemon(true);
        return thread;
    });

    /** Runs lightOnCommand or lightOffCommand off the server thread; false when none is set up. */
    public static boolean set(boolean on) {
        Config config = SessionManager.config();
        if (config == null) {
            return false;
        }
        String command = on ? config.lightOnCommand : config.lightOffCommand;
        if (command == null || command.isBlank()) {
            return false;
        }
        RUN.execute(() -> Session.runShell(command, 60));
        return true;
    }

    private RoomLight() {
    }
}
