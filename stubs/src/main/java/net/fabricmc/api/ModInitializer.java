// Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint a mod names in its
// fabric.mod.json; FabricLoaderImpl.invokeEntrypoints() calls it once when the game starts.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
