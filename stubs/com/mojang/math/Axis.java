// Stand-in for Mojang's Axis: rotations around the positive x and y axes.
package com.mojang.math;

@FunctionalInterface
public interface Axis {
    Axis XP = radians -> Quaternion.fromAxisAngle(1.0F, 0.0F, 0.0F, radians);
    Axis YP = radians -> Quaternion.fromAxisAngle(0.0F, 1.0F, 0.0F, radians);

    /**
     * Returns this stub's own Quaternion record, where Minecraft's Axis returns a JOML
     * Quaternionf.
     */
    Quaternion rotation(float radians);

    default Quaternion rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
