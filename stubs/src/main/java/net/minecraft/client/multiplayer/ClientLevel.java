// Stand-in for Minecraft's ClientLevel: the client's world with its entities, and particles counted
// by type instead of drawn.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final List<Entity> entities = new ArrayList<>();
    private final Map<ParticleOptions, Integer> particles = new LinkedHashMap<>();

    @Override
    public boolean isClientSide() {
        return true;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int maxUpdateDepth) {
        return super.setBlock(pos, state, flags, maxUpdateDepth);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities;
    }

    /** Ticks every entity once and drops the removed ones. */
    public void tickEntities() {
        for (Entity entity : List.copyOf(entities)) {
            entity.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z,
                            double velocityX, double velocityY, double velocityZ) {
        // Position and velocity are ignored and only a count per type is kept, where the game
        // hands the particle to its particle engine to spawn and draw.
        particles.merge(particle, 1, Integer::sum);
    }

    /** Particles added so far, by type. */
    public Map<ParticleOptions, Integer> particleCounts() {
        return particles;
    }
}
