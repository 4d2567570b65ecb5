// Stand-in for Mojang's primitive topology (the game is not available here): how vertices form primitives.
package com.mojang.blaze3d;

public enum PrimitiveTopology { POINTS, TRIANGLES }
