/* Stand-in for Minecraft's Camera: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Where the view is: its position, its axes and the fluid it is in, all set by the host. */
public class Camera {
    private Vec3 position = Vec3.f_82478_;
    private final Vector3f look = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);
    private FogType fluid = FogType.NONE;

    public Vec3 m_90583_() {
        return position;
    }

    public Vector3f m_252775_() {
        return left;
    }

    public Vector3f m_253028_() {
        return up;
    }

    public FogType m_167685_() {
        return fluid;
    }

    /** Host hook: moves the camera. */
    public void m_90584_(Vec3 position) {
        this.position = position;
    }

    /**
     * Host hook: turns the camera, in degrees as entities turn (yaw 0 looks along +z, a
     * positive pitch looks down), and works out its look, up and left axes.
     */
    public void m_90572_(float yaw, float pitch) {
        double y = Math.toRadians(yaw), p = Math.toRadians(pitch);
        look.set((float) (-Math.sin(y) * Math.cos(p)), (float) -Math.sin(p), (float) (Math.cos(y) * Math.cos(p)));
        left.set((float) Math.cos(y), 0, (float) Math.sin(y));
        look.cross(left, up).normalize();
    }
}
