// Host launcher state: the one game folder, integrated server and output shared by the stand-ins.
package host;

import java.nio.file.Path;

public final class Host {
    /** The game folder (config/, world/ live under it). */
    public static Path gameDir = Path.of("run");
    /** While set, printed lines are also collected here (the launcher's run of one console line). */
    public static volatile java.util.List<String> capture;

    private Host() {
    }

    /** Prints one line of output as it happens (chat, toasts, sounds, disconnects). */
    public static synchronized void out(String line) {
        System.out.println(line);
        System.out.flush();
        java.util.List<String> c = capture;
        if (c != null) c.add(line);
    }
}
