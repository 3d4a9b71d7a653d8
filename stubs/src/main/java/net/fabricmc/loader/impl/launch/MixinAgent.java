// The Fabric stand-in's own launch part: the -javaagent (Premain-Class of the stubs jar) that
// plays Fabric Loader's mixin work. It starts the real Mixin library on MixinServiceStandIn, adds
// the mixin configs every fabric.mod.json on the class path names, moves Mixin to its DEFAULT
// phase on the client side, and hands each class the application class loader defines to Mixin's
// transformer. A mixin that cannot be applied prints its stack trace and its target fails to load.
package net.fabricmc.loader.impl.launch;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.extensibility.IMixinErrorHandler;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

import net.fabricmc.loader.impl.FabricLoaderImpl;

public final class MixinAgent {
    /** Packages never handed to Mixin: the JDK, Mixin itself and its libraries, test tooling, this launcher. */
    private static final String[] SKIPPED_PACKAGES = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.",
        "org.spongepowered.", "org.objectweb.", "com.google.", "org.slf4j.", "org.jspecify.",
        "org.junit.", "org.opentest4j.", "org.apiguardian.", "org.apache.",
        "org.lwjgl.", "org.joml.", "org.ode4j.", "net.fabricmc.loader.impl.",
    };

    private MixinAgent() {
    }

    public static void premain(String args, Instrumentation inst) {
        ClassLoader appLoader = ClassLoader.getSystemClassLoader();

        // Name our service directly: the mixin jar also registers LaunchWrapper and ModLauncher
        // services, and when it comes first on the class path ServiceLoader fails on them.
        System.setProperty("mixin.bootstrapService", MixinServiceStandInBootstrap.class.getName());
        System.setProperty("mixin.service", MixinServiceStandIn.class.getName());
        MixinBootstrap.init();
        MixinServiceStandIn service = (MixinServiceStandIn) MixinService.getService();
        Mixins.registerErrorHandlerClass(FailLoudly.class.getName());

        for (JsonObject mod : FabricLoaderImpl.readModJsons(appLoader)) {
            String modId = FabricLoaderImpl.modId(mod);
            // The mod's own top-level "environment" is not checked, so a server-only mod's configs
            // are added too; Fabric Loader would not load such a mod on the client.
            for (String config : clientMixinConfigs(mod)) {
                if (appLoader.getResource(config) == null) {
                    throw new IllegalStateException("Mixin config " + config + " named by mod " + modId + " is not on the class path");
                }
                Mixins.addConfiguration(config);
                for (Config added : Mixins.getConfigs()) {
                    IMixinConfig mixinConfig = added.getConfig();
                    if (added.getName().equals(config) && !mixinConfig.hasDecoration(FabricUtil.KEY_MOD_ID)) {
                        // Only the mod id is attached; Fabric Loader also sets
                        // FabricUtil.KEY_COMPATIBILITY from the loader version the mod depends on.
                        mixinConfig.decorate(FabricUtil.KEY_MOD_ID, modId);
                    }
                }
            }
        }

        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        service.gotoPhase(MixinEnvironment.Phase.INIT);
        service.gotoPhase(MixinEnvironment.Phase.DEFAULT);

        IMixinTransformer transformer = service.transformerFactory().createTransformer();
        inst.addTransformer(new MixinClassFileTransformer(appLoader, transformer));
    }

    /** The configs under "mixins": strings, or objects {"config": ..., "environment": "client"|"*"|"server"}. */
    private static List<String> clientMixinConfigs(JsonObject mod) {
        List<String> configs = new ArrayList<>();
        if (!mod.has("mixins")) {
            return configs;
        }
        for (JsonElement entry : mod.getAsJsonArray("mixins")) {
            if (entry.isJsonObject()) {
                JsonObject object = entry.getAsJsonObject();
                String environment = object.has("environment") ? object.get("environment").getAsString() : "*";
                if (!environment.equals("server")) {
                    configs.add(object.get("config").getAsString());
                }
            } else {
                configs.add(entry.getAsString());
            }
        }
        return configs;
    }

    private static boolean isSkipped(String className) {
        for (String prefix : SKIPPED_PACKAGES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Makes every mixin error fatal, whether or not its config says "required". */
    public static final class FailLoudly implements IMixinErrorHandler {
        @Override
        public ErrorAction onPrepareError(IMixinConfig config, Throwable th, IMixinInfo mixin, ErrorAction action) {
            return ErrorAction.ERROR;
        }

        @Override
        public ErrorAction onApplyError(String targetClassName, Throwable th, IMixinInfo mixin, ErrorAction action) {
            return ErrorAction.ERROR;
        }
    }

    private static final class MixinClassFileTransformer implements ClassFileTransformer {
        /**
         * What a class Mixin failed on is defined from. The JVM ignores exceptions thrown by a
         * ClassFileTransformer and would define the class unmixed; these bytes are no class file,
         * so the load fails with a ClassFormatError instead.
         */
        private static final byte[] UNLOADABLE = new byte[4];

        private final ClassLoader appLoader;
        private final IMixinTransformer transformer;
        private final ThreadLocal<Boolean> transforming = new ThreadLocal<>();
        private final Set<String> failed = ConcurrentHashMap.newKeySet();

        MixinClassFileTransformer(ClassLoader appLoader, IMixinTransformer transformer) {
            this.appLoader = appLoader;
            this.transformer = transformer;
        }

        @Override
        public byte[] transform(ClassLoader loader, String internalName, Class<?> classBeingRedefined,
                ProtectionDomain domain, byte[] bytes) {
            if (loader != appLoader || internalName == null || classBeingRedefined != null
                    || transforming.get() != null) {
                return null;
            }
            String name = internalName.replace('/', '.');
            if (isSkipped(name)) {
                return null;
            }
            if (failed.contains(name)) {
                return UNLOADABLE;
            }
            transforming.set(Boolean.TRUE);
            try {
                byte[] transformed = transformer.transformClassBytes(name, name, bytes);
                return transformed == bytes ? null : transformed;
            } catch (Throwable t) {
                failed.add(name);
                System.err.println("[MixinAgent] Mixin could not transform " + name + "; the class will not load:");
                t.printStackTrace();
                return UNLOADABLE;
            } finally {
                transforming.remove();
            }
        }
    }
}
