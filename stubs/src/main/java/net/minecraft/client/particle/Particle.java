// Stand-in for Minecraft's Particle (the game is not available here): a short-lived point with motion, gravity, friction and age.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected final ClientLevel level;
    protected double x, y, z, xd, yd, zd;
    protected int age, lifetime;
    protected boolean hasPhysics = true;
    protected float gravity, friction = 0.98f;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.lifetime = (int) (4.0 / (Math.random() * 0.9 + 0.1));
    }

    /** Ages the particle (removed once age reaches lifetime), then falls by gravity, moves and slows by friction. */
    public void tick() {
        if (age++ >= lifetime) {
            remove();
            return;
        }
        yd -= 0.04 * gravity;
        x += xd;
        y += yd;
        z += zd;
        xd *= friction;
        yd *= friction;
        zd *= friction;
    }

    public void remove() { removed = true; }

    public boolean isAlive() { return !removed; }
}
