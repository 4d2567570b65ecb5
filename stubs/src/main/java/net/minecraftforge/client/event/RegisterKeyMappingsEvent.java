// Stand-in for Forge's RegisterKeyMappingsEvent (Forge is not available here): registers mods' key mappings with the game.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;

public final class RegisterKeyMappingsEvent {
    public void register(KeyMapping mapping) {
        KeyMapping.registerMapping(mapping);
    }
}
