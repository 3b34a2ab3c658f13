/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): anything that lives in a level, with its
 * position, rotation, motion, box, collisions against the block grid, falling, flags, synched data
 * and Forge's persistent data.
 */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityEvent;

public abstract class Entity {
    private static int nextId = 1;

    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    public double f_19791_;
    public float f_19859_;
    public float f_19860_;
    public boolean f_19794_;
    public int f_19797_;
    public int f_19802_;
    public final SynchedEntityData f_19804_ = new SynchedEntityData();
    public boolean f_19812_;
    public boolean f_19862_;
    public boolean f_19863_;
    public boolean f_19864_;
    public float f_19789_;

    private int id = nextId++;
    private UUID uuid = UUID.randomUUID();
    private final EntityType<?> type;
    private Level level;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 motion = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private boolean onGround;
    private boolean removed;
    private boolean shiftKeyDown;
    private boolean sprinting;
    private boolean swimming;
    private boolean invisible;
    private boolean glowing;
    private boolean noGravity;
    private int fireTicks;
    private Pose pose = Pose.STANDING;
    protected EntityDimensions dimensions;
    private float eyeHeight;
    private AABB box;
    private Entity vehicle;
    private CompoundTag persistentData;
    protected final RandomSource random = RandomSource.m_216327_();

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.dimensions();
        this.eyeHeight = eyeFor(pose, dimensions);
        this.box = dimensions.m_20393_(0, 0, 0);
        m_8097_();
    }

    public int m_19879_() { return id; }

    /** The client's copy of an entity carries the server's id and UUID. */
    public void mirrorOf(Entity original) {
        id = original.id;
        uuid = original.uuid;
    }

    public UUID m_20148_() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public EntityType<?> m_6095_() { return type; }

    public Level m_9236_() { return level; }

    public void setLevel(Level level) { this.level = level; }

    public MinecraftServer m_20194_() { return level.m_7654_(); }

    public RandomSource m_217043_() { return random; }

    public DamageSources m_269291_() { return level.damageSources(); }

    public void setPersistentData(CompoundTag tag) { persistentData = tag; }

    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // -------- position and rotation --------

    public double m_20185_() { return position.f_82479_; }

    public double m_20186_() { return position.f_82480_; }

    public double m_20189_() { return position.f_82481_; }

    public Vec3 m_20182_() { return position; }

    public BlockPos m_20183_() { return BlockPos.m_274446_(position); }

    public ChunkPos m_146902_() { return new ChunkPos(m_20183_()); }

    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        box = dimensions.m_20393_(x, y, z);
    }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) {
        m_6034_(x, y, z);
        f_19854_ = x;
        f_19855_ = f_19791_ = y;
        f_19856_ = z;
    }

    /** Before each tick: the old position and rotation, as the level does. */
    public void setOldPosAndRot() {
        f_19854_ = m_20185_();
        f_19855_ = f_19791_ = m_20186_();
        f_19856_ = m_20189_();
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    public Vec3 m_20318_(float partial) {
        return new Vec3(Mth.m_14139_(partial, f_19854_, m_20185_()), Mth.m_14139_(partial, f_19855_, m_20186_()),
                Mth.m_14139_(partial, f_19856_, m_20189_()));
    }

    public float m_146908_() { return yRot; }

    public float m_146909_() { return xRot; }

    public void m_146922_(float yaw) { yRot = yaw; }

    /**
     * Pitch is clamped to -90..90 here, while Minecraft's setter stores it as given and clamps
     * only when turning.
     */
    public void m_146926_(float pitch) { xRot = Mth.m_14036_(pitch, -90f, 90f); }

    public void m_5616_(float yaw) {
    }

    public Vec3 m_20154_() { return viewOf(xRot, yRot); }

    public Vec3 m_20252_(float partial) {
        return viewOf(Mth.m_14179_(partial, f_19860_, xRot), Mth.m_14179_(partial, f_19859_, yRot));
    }

    protected static Vec3 viewOf(float pitch, float yaw) {
        float p = pitch * (float) (Math.PI / 180), y = -yaw * (float) (Math.PI / 180);
        float cp = Mth.m_14089_(p);
        return new Vec3(Mth.m_14031_(y) * cp, -Mth.m_14031_(p), Mth.m_14089_(y) * cp);
    }

    public float m_20192_() { return eyeHeight; }

    public double m_20188_() { return m_20186_() + eyeHeight; }

    public Vec3 m_146892_() { return position.m_82520_(0, eyeHeight, 0); }

    public Vec3 m_20299_(float partial) { return m_20318_(partial).m_82520_(0, eyeHeight, 0); }

    public double m_20280_(Entity other) { return position.m_82557_(other.position); }

    public double m_20238_(Vec3 at) { return position.m_82557_(at); }

    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }

    // -------- size --------

    public AABB m_20191_() { return box; }

    public float m_20205_() { return dimensions.f_20377_; }

    public float m_20206_() { return dimensions.f_20378_; }

    public Pose m_20089_() { return pose; }

    protected EntityDimensions dimensionsFor(Pose pose) { return type.dimensions(); }

    protected float eyeFor(Pose pose, EntityDimensions size) { return size.f_20378_ * 0.85f; }

    public void m_20124_(Pose pose) {
        this.pose = pose;
        m_6210_();
    }

    /** refreshDimensions: Forge's EntityEvent.Size may change the box and the eyes. */
    public void m_6210_() {
        EntityDimensions base = dimensionsFor(pose);
        EntityEvent.Size event = new EntityEvent.Size(this, base, eyeFor(pose, base));
        MinecraftForge.EVENT_BUS.post(event);
        dimensions = event.getNewSize();
        eyeHeight = event.getNewEyeHeight();
        m_6034_(m_20185_(), m_20186_(), m_20189_());
    }

    // -------- motion --------

    public Vec3 m_20184_() { return motion; }

    public void m_20256_(Vec3 v) { motion = v; }

    public void m_20334_(double x, double y, double z) { motion = new Vec3(x, y, z); }

    public void m_5997_(double x, double y, double z) { motion = motion.m_82520_(x, y, z); }

    public boolean m_20096_() { return onGround; }

    public void setOnGround(boolean onGround) { this.onGround = onGround; }

    public void m_183634_() { f_19789_ = 0; }

    /** move: slides the box along the block grid, axis by axis, and counts the fall. */
    public void m_6478_(MoverType type, Vec3 by) {
        if (f_19794_) {
            m_6034_(m_20185_() + by.f_82479_, m_20186_() + by.f_82480_, m_20189_() + by.f_82481_);
            return;
        }
        AABB moved = box;
        double dy = level.collide(moved, 1, by.f_82480_);
        moved = moved.m_82386_(0, dy, 0);
        double dx = level.collide(moved, 0, by.f_82479_);
        moved = moved.m_82386_(dx, 0, 0);
        double dz = level.collide(moved, 2, by.f_82481_);
        f_19862_ = dx != by.f_82479_ || dz != by.f_82481_;
        f_19863_ = dy != by.f_82480_;
        onGround = f_19863_ && by.f_82480_ < 0;
        m_6034_(m_20185_() + dx, m_20186_() + dy, m_20189_() + dz);
        if (onGround) {
            if (f_19789_ > 0) landed(f_19789_);
            f_19789_ = 0;
        } else if (dy < 0) {
            f_19789_ -= (float) dy;
        }
        if (f_19863_) motion = new Vec3(motion.f_82479_, 0, motion.f_82481_);
        if (dx != by.f_82479_) motion = new Vec3(0, motion.f_82480_, motion.f_82481_);
        if (dz != by.f_82481_) motion = new Vec3(motion.f_82479_, motion.f_82480_, 0);
    }

    /** Called when a fall ends; living entities take the fall's damage. */
    protected void landed(float distance) {
    }

    // -------- state and flags --------

    public boolean m_6144_() { return shiftKeyDown; }

    public void m_20260_(boolean down) {
        shiftKeyDown = down;
        // Here the pose changes at once. In Minecraft, setting the shift key only sets the flag,
        // and the crouching pose is chosen later when the pose is updated.
        if (!(pose == Pose.SWIMMING || pose == Pose.SLEEPING)) m_20124_(down ? Pose.CROUCHING : Pose.STANDING);
    }

    public boolean m_20142_() { return sprinting; }

    public void m_6858_(boolean on) { sprinting = on; }

    public boolean m_6069_() { return swimming; }

    public void m_20282_(boolean on) { swimming = on; }

    public void m_6842_(boolean on) { invisible = on; }

    public boolean isInvisible() { return invisible; }

    public void m_146915_(boolean on) { glowing = on; }

    public boolean m_142038_() { return glowing; }

    /**
     * Always white here, whereas Minecraft gives the colour of the entity's team when it has one.
     */
    public int m_19876_() { return 0xFFFFFF; }

    public boolean m_20068_() { return noGravity; }

    public void m_20242_(boolean on) { noGravity = on; }

    /**
     * Any non-empty fluid in the block at the entity's position counts here, lava included.
     * Minecraft counts only water touching the box.
     */
    public boolean m_20069_() { return level.m_8055_(m_20183_()).m_60819_().m_76152_() != net.minecraft.world.level.material.Fluids.f_76191_; }

    public boolean m_20070_() { return m_20069_(); }

    /**
     * Never in lava here, unlike Minecraft, which checks the box against lava.
     */
    public boolean m_20077_() { return false; }

    public void m_20254_(int seconds) { fireTicks = Math.max(fireTicks, seconds * 20); }

    public void m_20095_() { fireTicks = 0; }

    public boolean m_5825_() { return type.fireImmune(); }

    /** setAirSupply: the stand-in's entities do not run out of air, so the supply is not kept. */
    public void m_20301_(int air) { }

    public int m_6062_() { return 300; }

    public boolean m_5833_() { return false; }

    /**
     * True for every entity here, while Minecraft's base entity is not pickable and only some
     * kinds, such as living ones, are.
     */
    public boolean m_6087_() { return true; }

    public boolean m_6097_() { return false; }

    public boolean m_142391_() { return true; }

    /**
     * Never allied here. Minecraft compares the two entities' teams.
     */
    public boolean m_7307_(Entity other) { return false; }

    public Component m_5446_() {
        return Component.m_237115_(type.m_20675_());
    }

    // -------- riding --------

    public boolean m_20159_() { return vehicle != null; }

    public Entity m_20202_() { return vehicle; }

    // -------- life --------

    public boolean m_6084_() { return !removed; }

    public boolean m_213877_() { return removed; }

    public void m_146870_() { removed = true; }

    public void m_6074_() { m_146870_(); }

    public boolean m_6469_(DamageSource source, float amount) { return false; }

    // As in Minecraft, a burning body that fire can hurt takes 1 each second; a fire-immune one burns out four times as fast.
    public void m_8119_() {
        if (fireTicks > 0 && m_5825_()) fireTicks = Math.max(0, fireTicks - 4);
        else if (fireTicks > 0) {
            if (fireTicks % 20 == 0 && !level.f_46443_) m_6469_(m_269291_().onFire(), 1.0F);
            fireTicks--;
        }
        if (f_19802_ > 0) f_19802_--;
    }

    protected abstract void m_8097_();

    /** readAdditionalSaveData, addAdditionalSaveData: the stand-in saves no entities; the mod's fill these in. */
    protected void m_7378_(CompoundTag tag) { }

    protected void m_7380_(CompoundTag tag) { }

    public Packet<ClientGamePacketListener> m_5654_() {
        return null;
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "#%d %s %s", id, EntityType.m_20613_(type), position);
    }
}
