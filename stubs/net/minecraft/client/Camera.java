/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the camera: where the view is, which way
 * it faces, and the entity it follows.
 */
package net.minecraft.client;

import com.alvevo.sloth.mixin.CameraInvoker;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

// The host applies no mixins, so the camera implements the mod's invoker itself.
public class Camera implements CameraInvoker {
    private Vec3 position = Vec3.f_82478_;
    private Entity entity;
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private final Vector3f up = new Vector3f(0, 1, 0);
    private final Vector3f left = new Vector3f(1, 0, 0);

    // Follows the entity's eye; out of first person it stands four blocks back (or in front, facing it).
    public void setup(Entity entity, float partial, CameraType type) {
        this.entity = entity;
        setRotation(entity.m_146908_() + (type.m_90613_() ? 180 : 0), type.m_90613_() ? -entity.m_146909_() : entity.m_146909_());
        setPosition(entity.m_20299_(partial));
        if (!type.m_90612_()) setPosition(position.m_82520_(-forwards.x() * 4, -forwards.y() * 4, -forwards.z() * 4));
    }

    public void setPosition(Vec3 at) { position = at; }

    public void setRotation(float yaw, float pitch) {
        Quaternionf turn = new Quaternionf().rotationYXZ(-yaw * (float) (Math.PI / 180), pitch * (float) (Math.PI / 180), 0);
        forwards.set(0, 0, 1).rotate(turn);
        up.set(0, 1, 0).rotate(turn);
        left.set(1, 0, 0).rotate(turn);
    }

    @Override
    public void sloth$setPosition(Vec3 pos) { setPosition(pos); }

    /** getPosition */
    public Vec3 m_90583_() { return position; }

    /** getEntity */
    public Entity m_90592_() { return entity; }

    /** getLookVector, getUpVector, getLeftVector */
    public Vector3f m_253058_() { return forwards; }

    public Vector3f m_253028_() { return up; }

    public Vector3f m_252775_() { return left; }
}
