// Stand-in for Mojang's texture filter mode (the game is not available here).
package com.mojang.blaze3d.textures;

public enum FilterMode { NEAREST }
