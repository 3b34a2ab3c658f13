/*
 * Models a detached limb as a free-moving entity whose appearance is carried by two synced values:
 * the source entity's type key as a string, and a part ordinal. The factory `of` fills both, and
 * `m_8097_` supplies defaults first. The NBT hooks round-trip the same two values under "From" and
 * "Part". Each tick, after the base update, the server removes limbs older than `LIFETIME`. It
 * also lifts the no-gravity flag after 40 ticks. The limb then moves itself with hand-rolled
 * gravity, ground friction and drag, and skips all of this once it rests.
 */
package com.alvevo.sloth.entity;

import com.alvevo.sloth.Ragdoll;
import com.alvevo.sloth.SlothMod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * A severed arm or leg lying in the world - or rolling. A plain entity that
 * falls with gravity and carries its whole look with it: which body it came
 * from and which part it is, both shipped over in the synced data.
 *
 * It clears itself after {@link #LIFETIME} ticks on the server.
 */
public class LimbEntity extends Entity {

    private static final EntityDataAccessor<String> FROM =
            SynchedEntityData.m_135353_(LimbEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> PART =
            SynchedEntityData.m_135353_(LimbEntity.class, EntityDataSerializers.f_135028_);

    /** Sideways slide kept on the ground, so it rolls but does not glide. */
    private static final double FRICTION = 0.6D;
    /** Ticks before the limb removes itself: five minutes. */
    public static final int LIFETIME = 1200 * 5;

    public LimbEntity(EntityType<? extends LimbEntity> type, Level level) {
        super(type, level);
    }

    /** The severed limb of one part of one entity, placed and thrown. */
    public static LimbEntity of(Level level, Entity from, Ragdoll.Part part, Vec3 at, Vec3 thrown) {
        // Only builds and fills the entity; the caller still has to add it to the level.
        LimbEntity limb = new LimbEntity(SlothMod.LIMB.get(), level);
        limb.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        // Stores the registry key of the source's type as text, so `from()` can resolve it back on
        // either side.
        limb.f_19804_.m_135381_(FROM,
                EntityType.m_20613_(from.m_6095_()).toString());
        limb.f_19804_.m_135381_(PART, part.ordinal());
        limb.m_20256_(thrown);
        limb.m_146922_(from.m_146908_());
        return limb;
    }

    @Override
    protected void m_8097_() {
        // Defaults registered before any factory or NBT load overwrites them, so a limb never has
        // unset synced data.
        f_19804_.m_135372_(FROM, "minecraft:pig");
        f_19804_.m_135372_(PART, Ragdoll.Part.LEFT_ARM.ordinal());
    }

    /** The body it was cut off of. */
    public EntityType<?> from() {
        // Falls back to a fixed type whenever the stored string does not resolve to a registered
        // type, so callers never get null.
        return EntityType.m_20632_(f_19804_.m_135370_(FROM)).orElse(EntityType.f_20510_);
    }

    /** Which limb this is, whatever the number says. */
    public Ragdoll.Part part() {
        Ragdoll.Part[] values = Ragdoll.Part.values();
        // `floorMod` wraps any stored number into range. For example, -1 maps to the last part,
        // and a value equal to the part count maps to the first, so bad NBT cannot throw.
        return values[Math.floorMod(f_19804_.m_135370_(PART), values.length)];
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs after `super.m_8119_()`, so the tick count is already current. Removal returns at
        // once so a discarded limb does no more movement.
        if (!m_9236_().f_46443_ && f_19797_ > LIFETIME) {
            m_146870_();
            return;
        }

        // After two seconds gravity is switched back on; a limb resting on
        // the ground with no speed left needs no further movement.
        if (!m_9236_().f_46443_ && f_19797_ > 40 && m_20068_()) {
            // Only the server clears the flag, and only once, since the condition also requires
            // the flag to still be set.
            m_20242_(false);
        }
        // A squared speed below 1.0E-6 means a speed under 0.001 blocks per tick.
        if (m_20096_() && m_20184_().m_82556_() < 1.0E-6D) {
            return;
        }

        Vec3 velocity = m_20184_();
        if (!m_20068_()) {
            // Gravity is added before the move, so a falling limb gains 0.04 downward per tick
            // before drag.
            velocity = velocity.m_82520_(0.0D, -0.04D, 0.0D);
        }
        m_6478_(MoverType.SELF, velocity);

        if (m_20096_()) {
            // Landing kills vertical speed and keeps 60% of the horizontal. With the drag below, a
            // ground speed of 0.5 becomes 0.5 × 0.6 × 0.98 = 0.294 on the next tick.
            velocity = new Vec3(velocity.f_82479_ * FRICTION, 0.0D, velocity.f_82481_ * FRICTION);
        }
        m_20256_(velocity.m_82490_(0.98D));
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // A missing key reads back as the tag's empty or zero default; `from()` and `part()` then
        // fall back or wrap.
        f_19804_.m_135381_(FROM, tag.m_128461_("From"));
        f_19804_.m_135381_(PART, tag.m_128451_("Part"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128359_("From", f_19804_.m_135370_(FROM));
        tag.m_128405_("Part", f_19804_.m_135370_(PART));
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawn packet, the usual way for a modded entity type to be created on
        // clients.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
