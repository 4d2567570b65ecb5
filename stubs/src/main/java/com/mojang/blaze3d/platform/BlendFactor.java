// Stand-in for Mojang's blend factor enum (the game is not available here).
package com.mojang.blaze3d.platform;

public enum BlendFactor { DST_COLOR, ZERO }
