/*
 * Models an invisible hand that belongs to a player, stores only the owner's UUID as synced data,
 * and is posed by GeckoLib from the unsynced `drawnState`. Static helpers build the owner's body
 * frame from a base point and body yaw. They place numbered slots around the shoulders or in front
 * of the belly, and give each slot a flat outward direction. The two-argument overloads read the
 * owner's live position and body yaw. On the server, a hand removes itself as soon as
 * `Hands.isCanvas` rejects it. Nothing is written to NBT, so a reloaded hand starts with no owner
 * and `drawnState` 1.
 */
package com.alvevo.sloth.entity;

import com.alvevo.sloth.Hands;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * An invisible hand belonging to a player. The only synced data is the
 * owner's id; the pose is held on the instance in {@link #drawnState}.
 */
public class UnseenHandEntity extends Entity implements GeoEntity {

    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.m_135353_(UnseenHandEntity.class, EntityDataSerializers.f_135041_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * What this hand is doing, set straight on the instance (not synced data).
     * The animation controller picks its clip from this every frame.
     */
    public int drawnState = 1;

    public UnseenHandEntity(EntityType<? extends UnseenHandEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        // Starts ownerless, so `ownerId()` returns null until `describe` is called.
        f_19804_.m_135372_(OWNER, Optional.empty());
    }

    /** Point this hand at its owner. */
    public void describe(Player owner) {
        f_19804_.m_135381_(OWNER, Optional.of(owner.m_20148_()));
    }

    /** Who these hands belong to. */
    public UUID ownerId() {
        return f_19804_.m_135370_(OWNER).orElse(null);
    }

    /** The owner, if they are loaded on this side. */
    public Player owner() {
        UUID id = ownerId();
        // Null both when no owner is set and when that UUID is not a player in this level.
        return id == null ? null : m_9236_().m_46003_(id);
    }

    /**
     * Where slot `slot` sits by the owner's shoulders: even slots on one side,
     * odd slots on the other, each pair one row further out, back and up.
     * A pure function of the slot index and the owner's live position and
     * body yaw.
     */
    public static Vec3 shoulderOf(Player owner, int slot) {
        return shoulderOf(owner, slot, owner.m_20182_(), owner.f_20883_);
    }

    /**
     * A point in front of the owner's belly: 0.16 forward along the body yaw,
     * at 0.55 of the owner's eye height.
     */
    public static Vec3 bellyOf(Player owner, Vec3 base, float bodyYaw) {
        float yaw = bodyYaw * (float) (Math.PI / 180.0D);
        // Same forward vector as `shoulderOf`: yaw 0 gives (0, 0, 1).
        Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw));
        return base.m_82549_(forward.m_82490_(0.16D))
                .m_82520_(0.0D, owner.m_20192_() * 0.55D, 0.0D);
    }

    /** As {@link #shoulderOf(Player, int)}, for an owner at another place and turn. */
    public static Vec3 shoulderOf(Player owner, int slot, Vec3 base, float bodyYaw) {
        float yaw = bodyYaw * (float) (Math.PI / 180.0D);
        // The body's own frame: unit forward along the yaw, unit right across it.
        Vec3 forward = new Vec3(-Mth.m_14031_(yaw), 0.0D, Mth.m_14089_(yaw));
        // Forward rotated a quarter turn in the horizontal plane. For yaw 0 this is (-1, 0, 0).
        Vec3 right = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_);
        // Slots wrap every 10. For slot 7 the step is 3, and slot 12 behaves like slot 2 with step
        // 1. The maths assumes non-negative slots.
        int step = (slot % 10) / 2; // row 0..4 on each side

        // Worked example: slot 0 on a body of width 3 sits 0.25 to the right, 0.30 back, and 0.15
        // above the full body height.
        if (owner.m_20205_() >= 2.69F) {
            // Very wide bodies: the hands sit wider, further back and above the head.
            double side = (slot % 2 == 0 ? 1 : -1) * (0.25 + step * 0.22);
            double drop = 0.30 + step * 0.20; // back from the body's centre
            double up = owner.m_20206_() + 0.15 + step * 0.12;
            return base.m_82549_(right.m_82490_(side)).m_82546_(forward.m_82490_(drop)).m_82520_(0.0D, up, 0.0D);
        }
        // Normal bodies, worked example: slot 3 gives step 1, side -0.26 (left), 0.25 back, and up
        // at 0.7 of eye height plus 0.18.
        double side = (slot % 2 == 0 ? 1 : -1) * (0.14 + step * 0.12);
        double up = owner.m_20192_() * 0.7 + 0.08 + step * 0.10;
        return base.m_82549_(right.m_82490_(side)).m_82546_(forward.m_82490_(0.20 + step * 0.05)).m_82520_(0.0D, up, 0.0D);
    }

    /**
     * The horizontal direction a slot's hand reaches out in: away from the
     * body's centre line, with the vertical part dropped so every hand goes
     * out to its own side rather than down.
     */
    public static Vec3 outwardOf(Player owner, int slot) {
        return outwardOf(owner, slot, owner.m_20182_(), owner.f_20883_);
    }

    /** As {@link #outwardOf(Player, int)}, for an owner at another place and turn. */
    public static Vec3 outwardOf(Player owner, int slot, Vec3 base, float bodyYaw) {
        // Measured from a point on the spine at 0.7 of the eye height.
        Vec3 centre = base.m_82520_(0.0D, owner.m_20192_() * 0.7D, 0.0D);
        // This flat offset runs from the spine to the slot's shoulder point, so it points away
        // from the body on that slot's side.
        Vec3 out = shoulderOf(owner, slot, base, bodyYaw).m_82546_(centre);
        // Dropping y before normalising keeps the result horizontal and of unit length.
        out = new Vec3(out.f_82479_, 0.0D, out.f_82481_);
        if (out.m_82556_() < 1.0E-6D) {
            // Overlapping the centre line: fall back to the side the slot
            // belongs to, taken across the owner's horizontal look direction.
            Vec3 look = owner.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
            Vec3 perpendicular = new Vec3(-look.f_82481_, 0.0D, look.f_82479_);
            // Uses the same even and odd rule as `shoulderOf`: even slots go to the
            // perpendicular's positive side, odd slots to its negative side.
            out = perpendicular.m_82490_(slot % 2 == 0 ? 1.0D : -1.0D);
        }
        // Always unit length except in the degenerate look case, where the flattened look vector
        // is itself zero.
        return out.m_82541_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // On the server, a hand that Hands no longer counts as a canvas removes itself.
        if (!m_9236_().m_5776_() && !Hands.isCanvas(this)) {
            m_146870_();
        }
    }

    // GeckoLib: one animation controller, posed from drawnState.

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The 6-tick blend given here is overridden to 0 each time `pose` runs, so clip changes
        // snap.
        controllers.add(new AnimationController<>(this, "hand", 6, this::pose));
    }

    /** The clip for the current {@link #drawnState}. */
    private PlayState pose(AnimationState<UnseenHandEntity> animation) {
        // Set on every call, so any other transition length on this controller never takes effect.
        animation.getController().transitionLength(0);
        RawAnimation wanted;
        // Looped clips repeat while the state holds, and play-and-hold clips freeze on their last
        // frame. Several states share a clip: 5, 6 and 28 use flat; 3 and 26 use edge; 2 and 29
        // use grab.
        switch (drawnState) {
            case 1 -> wanted = RawAnimation.begin().thenLoop("animation.unseen_hand.reach");
            case 2 -> wanted = RawAnimation.begin().thenLoop("animation.unseen_hand.grab");
            case 3 -> wanted = RawAnimation.begin().thenPlayAndHold("animation.unseen_hand.edge");
            case 4 -> wanted = RawAnimation.begin().thenPlayAndHold("animation.unseen_hand.punch");
            case 5, 6 -> wanted = RawAnimation.begin().thenPlayAndHold("animation.unseen_hand.flat");
            case 7 -> wanted = RawAnimation.begin().thenPlayAndHold("animation.unseen_hand.grip");
            case 8 -> wanted = RawAnimation.begin().thenLoop("animation.unseen_hand.claw");
            case 11 -> wanted = RawAnimation.begin().thenLoop("animation.unseen_hand.walk");
            case 14 -> wanted = RawAnimation.begin().thenLoop("animation.unseen_hand.taunt");
            // State 18 plays the landing once, then loops the standing clip.
            case 18 -> wanted = RawAnimation.begin().thenPlay("animation.unseen_hand.mass_land")
                    .thenLoop("animation.unseen_hand.mass_stand");
            case 19 -> wanted = RawAnimation.begin().thenLoop("animation.unseen_hand.mass_air");
            case 20 -> wanted = RawAnimation.begin().thenLoop("animation.unseen_hand.maul");
            case 21 -> wanted = RawAnimation.begin().thenLoop("animation.unseen_hand.dissect_open");
            case 22 -> wanted = RawAnimation.begin().thenLoop("animation.unseen_hand.dissect_grip");
            case 23 -> wanted = RawAnimation.begin().thenPlayAndHold("animation.unseen_hand.dissect_brace");
            case 24 -> wanted = RawAnimation.begin().thenLoop("animation.unseen_hand.dissect_recoil");
            case 25 -> wanted = RawAnimation.begin().thenLoop("animation.unseen_hand.palm_carry");
            case 26 -> wanted = RawAnimation.begin().thenPlayAndHold("animation.unseen_hand.edge");
            case 27 -> wanted = RawAnimation.begin().thenPlayAndHold("animation.unseen_hand.post");
            case 28 -> wanted = RawAnimation.begin().thenPlayAndHold("animation.unseen_hand.flat");
            case 29 -> wanted = RawAnimation.begin().thenLoop("animation.unseen_hand.grab");
            // Any unlisted state, including 0, falls back to the looping idle clip.
            default -> wanted = RawAnimation.begin().thenLoop("animation.unseen_hand.idle");
        }
        // `setAndContinue` sets the clip and keeps the controller playing, so a hand is never
        // paused.
        return animation.setAndContinue(wanted);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Client-side test for whether a hand glows; by default none do.
     */
    public static Predicate<UnseenHandEntity> GLOWS = canvas -> false;

    @Override
    public boolean m_142038_() {
        // Always false on the server. On the client it defers to the replaceable `GLOWS`
        // predicate.
        return m_9236_().m_5776_() && GLOWS.test(this);
    }

    /** The glow outline colour, a violet. */
    public static final int RIM_COLOUR = 0x9A3CFF;

    @Override
    public int m_19876_() {
        return RIM_COLOUR;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    /**
     * Always true, so the base class never applies gravity to a hand.
     */
    @Override
    public boolean m_20068_() {
        return true;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }

    /**
     * Empty on purpose: neither the owner nor `drawnState` survives a save and reload.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }
}
