// Stand-in for Mojang's GPU texture format enum (the game is not available here): the format a colour target uses.
package com.mojang.blaze3d;

public enum GpuFormat { RGBA8_UNORM }
