// Stand-in for FML's FMLPaths: the config folder under the host's game folder.
package net.neoforged.fml.loading;

import host.Host;
import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() { return Host.gameDir.resolve(relative); }
}
