// Stand-in for Minecraft's EntityType: the sample mob's type.
package net.minecraft.world.entity;

public final class EntityType<T extends Entity> {
    public static final EntityType<LivingEntity> DROWNED = new EntityType<>("entity.minecraft.drowned");

    private final String descriptionId;

    private EntityType(String descriptionId) {
        this.descriptionId = descriptionId;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    @Override
    public String toString() {
        return descriptionId;
    }
}
