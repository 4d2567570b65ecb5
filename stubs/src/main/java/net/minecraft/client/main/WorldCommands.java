// Stand-in game's world session commands (the game is not available here): join/leave/dimension/fill/entity/player/weather/time.
package net.minecraft.client.main;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;

public final class WorldCommands {
    private WorldCommands() {}

    /** The joined world's levels by dimension id (each keeps its blocks and entities while the world is joined). */
    private static final Map<String, ClientLevel> LEVELS = new HashMap<>();

    public static boolean handle(String command, String[] args) {
        Minecraft mc = Minecraft.getInstance();
        switch (command) {
            case "join" -> {
                if (mc.level != null) leave(mc);
                mc.singleplayerServer = new IntegratedServer(new WorldData(String.join(" ", args)));
                mc.level = levelOf("minecraft:overworld");
                mc.player = new LocalPlayer(mc.level);
                mc.player.setPos(0.5, 64, 0.5);
                mc.particleEngine.clearParticles();
                mc.gui.setScreen(null);
                MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
            }
            case "leave" -> leave(mc);
            case "dimension" -> {
                // Unlike the game, which builds a new ClientLevel on each dimension change and
                // fills it from the server, this reuses an earlier level of that dimension with
                // its blocks and entities, and copies only the clock and weather from the level
                // being left.
                ClientLevel level = levelOf(Identifier.parse(args[0]).toString());
                level.gameTime = mc.level.gameTime;
                level.dayTime = mc.level.dayTime;
                level.raining = mc.level.raining;
                level.thundering = mc.level.thundering;
                mc.level = level;
                mc.player.setLevel(level);
                mc.particleEngine.clearParticles();
            }
            case "fill" -> {
                Block block = Blocks.byName(args[6]);
                if (block == null) {
                    System.err.println("fill: unknown block " + args[6]);
                    return true;
                }
                int[] c = new int[6];
                for (int i = 0; i < 6; i++) c[i] = Integer.parseInt(args[i]);
                for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++)
                    for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++)
                        for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++)
                            mc.level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 3);
            }
            case "entity" -> {
                EntityType<?> type = EntityType.byName(args[0]);
                if (type == null) {
                    System.err.println("entity: unknown type " + args[0]);
                    return true;
                }
                Entity entity = type.create(mc.level);
                entity.setPos(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
                if (args.length > 4) {
                    entity.setCustomName(Component.literal(String.join(" ", java.util.Arrays.copyOfRange(args, 4, args.length))));
                }
                mc.level.addEntity(entity);
            }
            case "player" -> {
                mc.player.setPos(Double.parseDouble(args[0]), Double.parseDouble(args[1]), Double.parseDouble(args[2]));
                mc.player.setYRot(Float.parseFloat(args[3]));
                mc.player.setXRot(Float.parseFloat(args[4]));
            }
            case "weather" -> {
                mc.level.raining = !args[0].equals("clear");
                mc.level.thundering = args[0].equals("thunder");
            }
            case "time" -> mc.level.dayTime = args[0].equals("night") ? 13000 : 1000;
            default -> {
                return false;
            }
        }
        return true;
    }

    private static ClientLevel levelOf(String dimension) {
        return LEVELS.computeIfAbsent(dimension,
                id -> new ClientLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(id))));
    }

    /** Logs out: LoggingOut is posted while the level and player are still set; the world's levels are dropped. */
    private static void leave(Minecraft mc) {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        mc.level = null;
        mc.player = null;
        mc.singleplayerServer = null;
        mc.particleEngine.clearParticles();
        LEVELS.clear();
    }
}
