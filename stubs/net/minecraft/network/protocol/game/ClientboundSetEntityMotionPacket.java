/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an entity's new motion, for the client.
 */
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    public final int id;
    public final Vec3 motion;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        id = entity.m_19879_();
        motion = entity.m_20184_();
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) { listener.handleSetEntityMotion(this); }
}
