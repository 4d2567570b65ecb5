// Stand-in for Minecraft's LivingEntityRenderer (the game is not available here): an entity renderer with a model.
package net.minecraft.client.renderer.entity;

import java.util.function.Supplier;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.LivingEntity;

public class LivingEntityRenderer<T extends LivingEntity, S extends EntityRenderState, M extends Model<? super S>> extends EntityRenderer<T, S> {
    private final M model;

    public LivingEntityRenderer(Supplier<S> stateFactory, M model) {
        super(stateFactory);
        this.model = model;
    }

    public M getModel() { return model; }
}
