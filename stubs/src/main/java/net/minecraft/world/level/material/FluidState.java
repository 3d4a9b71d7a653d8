// Stand-in for Minecraft's FluidState: empty, or a fluid that belongs to some tags.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(Set.of());
    public static final FluidState WATER = new FluidState(Set.of(FluidTags.WATER));

    private final Set<TagKey> tags;

    private FluidState(Set<TagKey> tags) {
        this.tags = tags;
    }

    public boolean is(TagKey tag) {
        return tags.contains(tag);
    }
}
