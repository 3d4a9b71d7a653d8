// Stand-in for Minecraft's LivingEntity: health, death and the death ticks after which the game
// removes the body.
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public int deathTime;
    private float health = 20.0F;
    private boolean dead;
    private float yBodyRot;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    /** Event 3 is the server telling the client this entity died. */
    public void handleEntityEvent(byte id) {
        if (id == 3) {
            health = 0.0F;
            die(new DamageSource("generic"));
        }
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        dead = true;
    }

    @Override
    public void tick() {
        if (isDeadOrDying()) {
            tickDeath();
        }
    }

    protected void tickDeath() {
        deathTime++;
        // Removes on both sides; the game removes only on the server, after broadcasting a death
        // particle event.
        if (deathTime >= 20 && !isRemoved()) {
            discard();
        }
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    public float getYBodyRot() {
        return yBodyRot;
    }

    public void setYBodyRot(float rotation) {
        yBodyRot = rotation;
    }
}
