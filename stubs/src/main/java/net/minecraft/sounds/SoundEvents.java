// Stand-in for Minecraft's SoundEvents (the game is not available here): the registered sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    private SoundEvents() {}

    public static final Holder<SoundEvent> UI_BUTTON_CLICK = Holder.direct(new SoundEvent(Identifier.withDefaultNamespace("ui.button.click")));
}
