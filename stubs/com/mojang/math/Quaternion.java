// Stand-in for Mojang's rotation quaternion: a rotation as (i, j, k, r).
package com.mojang.math;

public record Quaternion(float i, float j, float k, float r) {
    /** The rotation by the angle (radians) around the unit axis (x, y, z). */
    public static Quaternion fromAxisAngle(float x, float y, float z, float radians) {
        float sin = (float) Math.sin(radians / 2.0F);
        return new Quaternion(x * sin, y * sin, z * sin, (float) Math.cos(radians / 2.0F));
    }
}
