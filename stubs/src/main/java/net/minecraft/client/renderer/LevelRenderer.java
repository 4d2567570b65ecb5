// Stand-in for Minecraft's level renderer (the game is not available here): runs a frame (sky, clouds, weather, entities, block entities, mod passes) and records what it drew.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.framegraph.FrameGraphBuilder;
import com.mojang.blaze3d.framegraph.FramePass;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.CloudStatus;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.FramePassManager;

public class LevelRenderer {
    /** What one frame drew. */
    public static final class Frame {
        public boolean sky, clouds, blockEntities;
        /** "rain" or "thunder" when weather was drawn, else null. */
        public String weather;
        public final SubmitNodeCollector collector = new SubmitNodeCollector();
        /** Draws of each mod frame pass, by pass id. */
        public final Map<String, List<RenderPass.Draw>> passDraws = new LinkedHashMap<>();
        public int particles;

        public String summary() {
            StringBuilder out = new StringBuilder();
            line(out, "sky", sky ? "drawn" : "not drawn");
            line(out, "clouds", clouds ? "drawn" : "not drawn");
            line(out, "weather", weather == null ? "none" : weather);
            line(out, "entity bodies", counted(collector.bodies.stream().map(s -> String.valueOf(s.entityType)).toList()));
            line(out, "name tags", counted(collector.nameTags.stream().map(SubmitNodeCollector.NameTag::text).toList()));
            line(out, "block entities", blockEntities ? "drawn" : "not drawn");
            passDraws.forEach((pass, draws) -> line(out, "pass " + pass + " draws",
                counted(draws.stream().map(d -> d.pipeline() + " " + d.vertexCount()).toList())));
            line(out, "particles", String.valueOf(particles));
            return out.toString();
        }

        /** "0", or "n (a, b, ...)". */
        private static String counted(List<String> items) {
            return items.isEmpty() ? "0" : items.size() + " (" + String.join(", ", items) + ")";
        }

        private static void line(StringBuilder out, String what, String value) {
            out.append("frame: ").append(what).append(": ").append(value).append('\n');
        }
    }

    private RenderTarget mainTarget;
    private Frame frame = new Frame();

    public Frame lastFrame() {
        return frame;
    }

    /** Renders one frame of the current level and returns what it drew. */
    public Frame renderFrame() {
        Minecraft mc = Minecraft.getInstance();
        FramePassManager.init();
        frame = new Frame();
        int width = mc.getWindow().getWidth(), height = mc.getWindow().getHeight();
        if (mainTarget == null || mainTarget.getColorTextureView().width() != width || mainTarget.getColorTextureView().height() != height)
            mainTarget = new RenderTarget("main", width, height);

        Camera camera = mc.gameRenderer.mainCamera();
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = camera.position();
        RenderSystem.modelViewMatrix.rotationX((float) Math.toRadians(camera.xRot()))
            .rotateY((float) Math.toRadians(camera.yRot() + 180));
        ClientLevel level = mc.level;
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        if (level != null) {
            for (Entity entity : level.entitiesForRendering())
                if (entity != mc.player) state.entityRenderStates.add(dispatcher.extractEntity(entity, 1f));
        }

        FrameGraphBuilder graph = new FrameGraphBuilder();
        // Fog: start and end distance in blocks (the game's render distance of 12 chunks).
        GpuBufferSlice fog = RenderSystem.getDevice().createBuffer(() -> "fog", 0,
            ByteBuffer.allocate(8).putFloat(0, 12 * 16 * 0.9f).putFloat(4, 12 * 16)).slice();
        if (level != null) {
            addSkyPass(graph, state.cameraRenderState, fog);
            addCloudsPass(graph, CloudStatus.FANCY, state.cameraRenderState.pos, level.getGameTime(), 1f, 0xFFFFFFFF, 192.33f, 128);
            addWeatherPass(graph, fog);
            PoseStack poseStack = new PoseStack();
            submitEntities(poseStack, state, frame.collector);
            submitBlockEntities(poseStack, state, frame.collector);
        }

        LevelTargetBundle targets = new LevelTargetBundle();
        RenderTarget target = mainTarget;
        targets.main = () -> target;
        DeltaTracker timer = new DeltaTracker();
        List<RenderPass.Draw> draws = RenderSystem.getDevice().draws;
        FramePassManager.passes().forEach((id, definition) -> {
            FramePass pass = graph.addPass(id.toString());
            definition.extracts(targets, pass, timer);
            pass.executes(() -> {
                int from = draws.size();
                definition.executes(state);
                frame.passDraws.put(id.toString(), new ArrayList<>(draws.subList(from, draws.size())));
            });
        });
        graph.execute();
        frame.particles = mc.particleEngine.liveCount();
        return frame;
    }

    public void addSkyPass(FrameGraphBuilder graph, CameraRenderState camera, GpuBufferSlice fog) {
        // The camera and fog arguments are ignored, and the pass only marks the sky as drawn; the
        // game's sky pass draws the sky, sun, moon and stars.
        graph.addPass("sky").executes(() -> frame.sky = true);
    }

    public void addCloudsPass(FrameGraphBuilder graph, CloudStatus status, Vec3 cameraPosition, long gameTime, float partialTick,
                              int cloudColor, float cloudHeight, int cloudRange) {
        // Only status is read; position, time, color, height and range are ignored, while the
        // game's cloud pass builds and draws cloud geometry from them.
        if (status == CloudStatus.OFF) return;
        graph.addPass("clouds").executes(() -> frame.clouds = true);
    }

    public void addWeatherPass(FrameGraphBuilder graph, GpuBufferSlice fog) {
        // Fog is unused, and any rain level is recorded as rain or thunder, whereas the game draws
        // rain or snow by biome around the camera.
        graph.addPass("weather").executes(() -> {
            ClientLevel level = Minecraft.getInstance().level;
            if (level.getRainLevel(1f) > 0) frame.weather = level.isThundering() ? "thunder" : "rain";
        });
    }

    public void submitEntities(PoseStack poseStack, LevelRenderState state, SubmitNodeCollector collector) {
        Vec3 camera = state.cameraRenderState.pos;
        EntityRenderDispatcher dispatcher = Minecraft.getInstance().getEntityRenderDispatcher();
        for (EntityRenderState entity : state.entityRenderStates) {
            dispatcher.submit(entity, state.cameraRenderState, entity.x - camera.x, entity.y - camera.y, entity.z - camera.z,
                poseStack, collector);
        }
    }

    /** The stand-in's blocks have no block entities; the pass itself is what a frame records. */
    public void submitBlockEntities(PoseStack poseStack, LevelRenderState state, SubmitNodeCollector collector) {
        frame.blockEntities = true;
    }

    /** Called for every block change in the level; the renderer keeps no per-block caches here. */
    public void blockChanged(BlockGetter level, BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }
}
