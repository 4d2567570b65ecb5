// Stand-in for Minecraft's EntityRenderDispatcher (the game is not available here): one renderer per entity type; living ones get a box model of their bounding box.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.DisplayEntityRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    /**
     * Renderers are made on first lookup per entity type, unlike Minecraft, which builds every
     * renderer at resource reload; submit finds only types already looked up.
     */
    public EntityRenderer<?, ?> getRenderer(Entity entity) {
        return renderers.computeIfAbsent(entity.getType(), type -> create(entity));
    }

    private static EntityRenderer<?, ?> create(Entity entity) {
        // Living entities get a single box cut from their bounding box, not the game's per-type
        // models.
        if (entity instanceof LivingEntity) {
            // Model space: sixteenths of a block, y down, feet at y = 24 (as the game's entity models).
            float r = entity.getBbWidth() * 8, h = entity.getBbHeight() * 16;
            ModelPart body = new ModelPart(List.of(new ModelPart.Cube(-r, 24 - h, -r, r, 24, r)), Map.of());
            Model<EntityRenderState> model = new Model<>(new ModelPart(List.of(), Map.of("body", body)));
            return new LivingEntityRenderer<LivingEntity, EntityRenderState, Model<EntityRenderState>>(EntityRenderState::new, model);
        }
        if (entity.getType() == EntityType.ITEM) return new EntityRenderer<>(ItemEntityRenderState::new);
        if (entity.getType() == EntityType.TEXT_DISPLAY) return new EntityRenderer<>(DisplayEntityRenderState::new);
        return new EntityRenderer<>(EntityRenderState::new);
    }

    @SuppressWarnings("unchecked")
    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        return ((EntityRenderer<Entity, ?>) getRenderer(entity)).createRenderState(entity, partialTick);
    }

    /** Submits the entity at camera-relative x, y, z. */
    @SuppressWarnings("unchecked")
    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z, PoseStack poseStack, SubmitNodeCollector collector) {
        EntityRenderer<?, EntityRenderState> renderer = (EntityRenderer<?, EntityRenderState>) renderers.get(state.entityType);
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }
}
