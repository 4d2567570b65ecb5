package com.lorrorex.lidar;

/** Tracks the "hide world" display flag without touching the persisted config. */
public final class WorldHiding {

    /**
     * Volatile, so a value set on one thread is seen by readers on any other.
     */
    private static volatile boolean hidden;

    private WorldHiding() {}

    public static boolean hidden() {
        return hidden;
    }

    public static void set(boolean value) {
        hidden = value;
    }
}
