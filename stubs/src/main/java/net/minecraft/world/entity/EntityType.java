// Stand-in for Minecraft's EntityType (the game is not available here): an entity kind with its size, eye height and factory.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> BY_NAME = new LinkedHashMap<>();

    public static final EntityType<LivingEntity> ZOMBIE = add("zombie", 0.6f, 1.95f, 1.74f, LivingEntity::new);
    public static final EntityType<LivingEntity> PIG = add("pig", 0.9f, 0.9f, 0.765f, LivingEntity::new);
    public static final EntityType<LivingEntity> ARMOR_STAND = add("armor_stand", 0.5f, 1.975f, 1.7775f, LivingEntity::new);
    public static final EntityType<Entity> ITEM = add("item", 0.25f, 0.25f, 0.2125f, Entity::new);
    public static final EntityType<Entity> TEXT_DISPLAY = add("text_display", 0f, 0f, 0f, Entity::new);
    /**
     * PLAYER has a null factory and is not put in BY_NAME, so byName("player") gives null, and
     * create throws NullPointerException where the game's returns null.
     */
    public static final EntityType<Player> PLAYER = new EntityType<>("player", 0.6f, 1.8f, 1.62f, null);

    private final String name;
    private final float width, height, eyeHeight;
    private final BiFunction<EntityType<T>, Level, T> factory;

    private EntityType(String name, float width, float height, float eyeHeight, BiFunction<EntityType<T>, Level, T> factory) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> add(String name, float w, float h, float eye, BiFunction<EntityType<T>, Level, T> factory) {
        EntityType<T> type = new EntityType<>(name, w, h, eye, factory);
        BY_NAME.put(name, type);
        return type;
    }

    /** The summonable type named "zombie" or "minecraft:zombie", or null. */
    public static EntityType<?> byName(String name) {
        return BY_NAME.get(name.startsWith("minecraft:") ? name.substring(10) : name);
    }

    public T create(Level level) { return factory.apply(this, level); }

    public String name() { return name; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public float eyeHeight() { return eyeHeight; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
