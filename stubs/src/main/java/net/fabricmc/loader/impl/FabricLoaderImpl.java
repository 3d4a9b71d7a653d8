// Stand-in for Fabric Loader's FabricLoaderImpl: the single loader instance. It knows the game
// directory, reads every fabric.mod.json on the class path, and calls the mods' entrypoints
// ("main" ones, then "client" ones) when the stand-in Minecraft starts.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private Path gameDir = Path.of("run").toAbsolutePath();

    private FabricLoaderImpl() {
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath().normalize();
    }

    @Override
    public Path getConfigDir() {
        Path dir = gameDir.resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create config directory " + dir, e);
        }
        return dir;
    }

    /**
     * Calls every "main" entrypoint of every mod on the class path, then every "client" one.
     * Each start of the stand-in client is a launch of the game, so each call runs them again.
     */
    public synchronized void invokeEntrypoints() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = FabricLoaderImpl.class.getClassLoader();
        }
        List<JsonObject> mods = readModJsons(loader);
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "main")) {
                // An entrypoint that throws stops the loop at once; Fabric Loader runs the
                // remaining entrypoints and rethrows the gathered failures afterwards.
                create(name, ModInitializer.class, mod, loader).onInitialize();
            }
        }
        for (JsonObject mod : mods) {
            for (String name : entrypoints(mod, "client")) {
                create(name, ClientModInitializer.class, mod, loader).onInitializeClient();
            }
        }
    }

    /** Every fabric.mod.json the class loader sees, the first one of each mod id only. */
    public static List<JsonObject> readModJsons(ClassLoader loader) {
        List<JsonObject> mods = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        try {
            Enumeration<URL> urls = loader.getResources("fabric.mod.json");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                JsonObject mod;
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(reader).getAsJsonObject();
                } catch (RuntimeException e) {
                    throw new IllegalStateException("Cannot read " + url, e);
                }
                if (ids.add(modId(mod))) {
                    mods.add(mod);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list fabric.mod.json files", e);
        }
        return mods;
    }

    public static String modId(JsonObject mod) {
        return mod.has("id") ? mod.get("id").getAsString() : "(unknown)";
    }

    /** The class names listed under "entrypoints"/key: strings or objects {"value": "..."}. */
    private static List<String> entrypoints(JsonObject mod, String key) {
        List<String> names = new ArrayList<>();
        JsonObject all = mod.getAsJsonObject("entrypoints");
        if (all == null || !all.has(key)) {
            return names;
        }
        for (JsonElement entry : all.getAsJsonArray(key)) {
            // An object's "adapter" key is ignored and every name is made as a plain Java class,
            // where Fabric Loader hands it to that language adapter.
            names.add(entry.isJsonObject()
                    ? entry.getAsJsonObject().get("value").getAsString()
                    : entry.getAsString());
        }
        return names;
    }

    private static <T> T create(String name, Class<T> type, JsonObject mod, ClassLoader loader) {
        if (name.contains("::")) {
            throw new IllegalStateException("Entrypoint " + name + " of mod " + modId(mod)
                    + ": only class entrypoints are supported by this stand-in");
        }
        try {
            Class<?> cls = Class.forName(name, true, loader);
            return type.cast(cls.getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new IllegalStateException("Cannot create entrypoint " + name + " (" + type.getSimpleName()
                    + ") of mod " + modId(mod), e);
        }
    }
}
