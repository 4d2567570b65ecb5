// Stand-in for Mojang's frame-graph resource handle (the game is not available here): yields its resource when a pass runs.
package com.mojang.blaze3d.resource;

public interface ResourceHandle<T> {
    T get();
}
