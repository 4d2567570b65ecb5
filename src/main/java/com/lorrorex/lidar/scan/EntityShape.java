package com.lorrorex.lidar.scan;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Ray intersection against an entity's fallback shape: a vertical capsule fitted to the entity's bounding
 * box width and height — a cylinder between two end-cap sphere centres, with hemisphere caps. The capsule
 * never exceeds the bounding box (radius is half the width, cap centres inset by the radius).
 */
public final class EntityShape {
    private static final double EPS = 1e-9;

    /** Surface point and outward normal of a hit, in world space. */
    public record Hit(Vec3 point, Vec3 normal) {}

    private EntityShape() {}

    /**
     * Nearest intersection of the segment {@code from -> to} with the capsule fitted to the entity's
     * bounding box, or null on a miss.
     */
    public static Hit capsuleHit(Entity entity, Vec3 from, Vec3 to) {
        double radius = entity.getBbWidth() * 0.5;
        double height = entity.getBbHeight();
        Vec3 foot = entity.position();
        return capsuleHit(foot, radius, height, from, to);
    }

    /**
     * Same contract against an explicit capsule {@code (foot, radius, height)}: the foot centre, the
     * cylinder radius and the standing height in blocks.
     */
    static Hit capsuleHit(Vec3 foot, double radius, double height, Vec3 from, Vec3 to) {
        if (radius <= EPS || height <= EPS) return null; // degenerate shape
        // The cap spheres centre radius above the bottom and radius below the top; the axial segment
        // between them is the cylinder (empty when the height is under twice the radius).
        double capMin = foot.y + Math.min(radius, height * 0.5);
        double capMax = foot.y + Math.max(height - radius, height * 0.5);

        Vec3 segment = to.subtract(from);
        double length = segment.length();
        if (length <= EPS) return null; // degenerate segment
        // A unit direction makes every s a distance in blocks, directly comparable with length.
        Vec3 d = segment.scale(1.0 / length);

        double best = Double.MAX_VALUE;
        Hit bestHit = null;

        // Lateral cylinder side: quadratic in the horizontal offset, validated against the cap range.
        double px = from.x - foot.x, pz = from.z - foot.z;
        double a = d.x * d.x + d.z * d.z;
        // A vertical segment has no lateral term and is left to the cap tests.
        if (a > EPS) {
            double b = 2.0 * (px * d.x + pz * d.z);
            double c = px * px + pz * pz - radius * radius;
            double disc = b * b - 4.0 * a * c;
            if (disc >= 0.0) {
                double root = Math.sqrt(disc);
                for (double s : new double[] {(-b - root) / (2.0 * a), (-b + root) / (2.0 * a)}) {
                    // Both roots are tried because the nearer one may lie before the start or
                    // outside the cylinder's height range.
                    if (s < 0.0 || s > length || s >= best) continue;
                    Vec3 point = from.add(d.scale(s));
                    if (point.y < capMin || point.y > capMax) continue; // belongs to a cap test below
                    best = s;
                    // A cylinder-side normal is horizontal.
                    bestHit = new Hit(point, new Vec3(point.x - foot.x, 0.0, point.z - foot.z).normalize());
                }
            }
        }

        // End caps: sphere quadratic at each cap centre, accepted only on the outer half of each sphere
        // (above the top cap centre, below the bottom cap centre).
        // Picked by pass, not by centre: below twice the radius both centres are the same point.
        for (boolean top : new boolean[] {false, true}) {
            double yc = top ? capMax : capMin;
            Vec3 center = new Vec3(foot.x, yc, foot.z);
            Double s = sphereHit(center, radius, from, d, length);
            if (s == null || s >= best) continue;
            Vec3 point = from.add(d.scale(s));
            boolean domeVisible = top ? point.y >= capMax - EPS : point.y <= capMin + EPS;
            if (!domeVisible) continue;
            best = s;
            bestHit = new Hit(point, point.subtract(center).normalize());
        }
        return bestHit;
    }

    /** First root of a unit-direction ray-sphere quadratic within [0, length], or null when there is none. */
    private static Double sphereHit(Vec3 center, double radius, Vec3 from, Vec3 d, double length) {
        Vec3 m = from.subtract(center);
        double b = 2.0 * m.dot(d);
        double c = m.lengthSqr() - radius * radius;
        // The quadratic's a term is 1 because d is a unit vector.
        double disc = b * b - 4.0 * c;
        if (disc < 0.0) return null;
        double root = Math.sqrt(disc);
        double s0 = (-b - root) * 0.5, s1 = (-b + root) * 0.5;
        // From inside the sphere the near root is negative, so the exit point is returned.
        if (s0 >= 0.0 && s0 <= length) return s0;
        if (s1 >= 0.0 && s1 <= length) return s1;
        return null;
    }

}
