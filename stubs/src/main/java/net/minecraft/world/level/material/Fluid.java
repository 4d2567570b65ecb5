// Stand-in for Minecraft's Fluid (the game is not available here): a fluid kind with its fluid tags.
package net.minecraft.world.level.material;

import java.util.Set;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final String name;
    private final Set<TagKey<Fluid>> tags;
    private final FluidState source = new FluidState(this);

    @SafeVarargs
    public Fluid(String name, TagKey<Fluid>... tags) {
        this.name = name;
        this.tags = Set.of(tags);
    }

    public FluidState defaultFluidState() { return source; }

    public boolean is(TagKey<Fluid> tag) { return tags.contains(tag); }

    @Override
    public String toString() { return "minecraft:" + name; }
}
