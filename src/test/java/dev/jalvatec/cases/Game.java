/*
 * Starts the single game shared by all tests in the JVM on first use of this class, in a fresh
 * temporary folder and as Steve, and runs console lines against it.
 */
package dev.jalvatec.cases;

import host.Launcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/** The one game of the test JVM, started through the host launcher as the start command does. */
final class Game {
    static final Path DIR;

    static {
        try {
            DIR = Files.createTempDirectory("jalvatec-game");
            Launcher.start(DIR, "Steve");
        } catch (Exception e) {
            // Wrapping the failure makes loading Game fail, so every test that touches it errors
            // instead of running without a game.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Game() {
    }

    /** Runs console lines one after another; returns everything they printed. */
    static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            List<String> printed = Launcher.get().run(line);
            printed.forEach(l -> out.append(l).append('\n'));
        }
        return out.toString();
    }
}
