// Stand-in for Fabric Loader's FabricLoader: only the game and config directories are offered.
package net.fabricmc.loader.api;

import java.nio.file.Path;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    /** The game directory: {@code run} under the working directory unless the launcher set another. */
    Path getGameDir();

    /** The game directory's {@code config} folder (created if missing). */
    Path getConfigDir();
}
