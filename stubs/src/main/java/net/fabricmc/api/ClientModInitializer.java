// Stand-in for Fabric Loader's ClientModInitializer: the "client" entrypoint a mod names in its
// fabric.mod.json; FabricLoaderImpl.invokeEntrypoints() calls it after every "main" entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
