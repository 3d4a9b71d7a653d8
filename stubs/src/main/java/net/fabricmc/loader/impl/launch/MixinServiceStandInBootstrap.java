// The Fabric stand-in's own launch part: names MixinServiceStandIn to Mixin's service loader
// (registered in META-INF/services/org.spongepowered.asm.service.IMixinServiceBootstrap).
package net.fabricmc.loader.impl.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class MixinServiceStandInBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "Fabric stand-in";
    }

    @Override
    public String getServiceClassName() {
        return MixinServiceStandIn.class.getName();
    }

    @Override
    public void bootstrap() {
        // nothing to prepare: everything lives on the application class loader
    }
}
