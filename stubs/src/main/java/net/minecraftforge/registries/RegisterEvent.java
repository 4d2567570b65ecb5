// Stand-in for Forge's RegisterEvent (Forge is not available here): posted once by the game; DeferredRegisters create their entries.
package net.minecraftforge.registries;

public final class RegisterEvent {
}
