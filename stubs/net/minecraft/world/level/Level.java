/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): a level: an endless flat block grid (stone
 * up to y 59, dirt to 62, grass at 63, air above) with the changes made to it, the entities in it,
 * the clock, the game rules, rays through the blocks and explosions that hurt.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(new ResourceLocation("dimension"), new ResourceLocation("overworld"));

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected final Map<BlockPos, BlockState> changed = new HashMap<>();
    private final GameRules rules = new GameRules();
    private final RegistryAccess registries = new RegistryAccess();
    private final DamageSources damageSources;
    protected long gameTime;
    protected long dayTime = 1000;

    protected Level(boolean clientSide) {
        f_46443_ = clientSide;
        DamageTypes.bootstrap(registries.m_175515_(Registries.f_268580_));
        damageSources = new DamageSources(registries);
    }

    public boolean m_5776_() { return f_46443_; }

    public ResourceKey<Level> m_46472_() { return OVERWORLD; }

    public RegistryAccess m_9598_() { return registries; }

    public DamageSources damageSources() { return damageSources; }

    /**
     * Gives null on every level, where Minecraft's server level returns its server.
     */
    public MinecraftServer m_7654_() { return null; }

    public GameRules m_46469_() { return rules; }

    public long m_46467_() { return gameTime; }

    public long m_46468_() { return dayTime; }

    /**
     * Decided by day time alone, 1000 being day and 13000 night, not by how dark the sky is as in
     * Minecraft.
     */
    public boolean m_46461_() { return dayTime % 24000 < 13000; }

    public boolean m_46462_() { return !m_46461_(); }

    public boolean m_46471_() { return false; }

    // -------- blocks --------

    public BlockState m_8055_(BlockPos pos) {
        BlockState state = changed.get(pos);
        if (state != null) return state;
        int y = pos.m_123342_();
        return (y < 0 ? Blocks.BEDROCK : y < 60 ? Blocks.STONE : y < 63 ? Blocks.DIRT : y == 63 ? Blocks.GRASS_BLOCK : Blocks.AIR).m_49966_();
    }

    /** setBlockAndUpdate */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        // Sends no block updates or packets, unlike Minecraft, and always returns true.
        changed.put(pos.m_7918_(0, 0, 0), state);
        return true;
    }

    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    public boolean m_45527_(BlockPos pos) {
        for (int y = pos.m_123342_() + 1; y < 320; y++) {
            if (!m_8055_(new BlockPos(pos.m_123341_(), y, pos.m_123343_())).m_60795_()) return false;
        }
        return true;
    }

    /** How far a box can move along an axis (0 x, 1 y, 2 z) before a solid block stops it. */
    public double collide(AABB box, int axis, double by) {
        if (by == 0) return 0;
        double[] lo = {box.f_82288_, box.f_82289_, box.f_82290_}, hi = {box.f_82291_, box.f_82292_, box.f_82293_};
        double reach = by;
        int a = (axis + 1) % 3, b = (axis + 2) % 3;
        int from = by > 0 ? Mth.m_14107_(hi[axis] - 1e-7) + 1 : Mth.m_14107_(lo[axis] + 1e-7) - 1;
        int to = by > 0 ? Mth.m_14107_(hi[axis] + by) : Mth.m_14107_(lo[axis] + by);
        for (int i = from; by > 0 ? i <= to : i >= to; i += by > 0 ? 1 : -1) {
            for (int j = Mth.m_14107_(lo[a] + 1e-7); j <= Mth.m_14107_(hi[a] - 1e-7); j++) {
                for (int k = Mth.m_14107_(lo[b] + 1e-7); k <= Mth.m_14107_(hi[b] - 1e-7); k++) {
                    int[] c = new int[3];
                    c[axis] = i;
                    c[a] = j;
                    c[b] = k;
                    if (m_8055_(new BlockPos(c[0], c[1], c[2])).m_60812_(this, null).m_83281_()) continue;
                    return by > 0 ? Math.max(0, i - hi[axis]) : Math.min(0, i + 1 - lo[axis]);
                }
            }
        }
        return reach;
    }

    /** clip: steps the ray block by block and stops at the first solid one. */
    public BlockHitResult m_45547_(ClipContext ray) {
        // Ignores the ray's block mode and samples each sixteenth of a block, not each crossed
        // block as Minecraft does; a miss always faces UP.
        Vec3 from = ray.from(), to = ray.to(), d = to.m_82546_(from);
        double length = d.m_82553_();
        int steps = (int) Math.ceil(length * 16);
        BlockPos last = null;
        for (int s = 0; s <= steps; s++) {
            Vec3 at = steps == 0 ? from : from.m_165921_(to, (double) s / steps);
            BlockPos pos = BlockPos.m_274446_(at);
            if (pos.equals(last)) continue;
            BlockState state = m_8055_(pos);
            boolean stops = ray.fluid() == ClipContext.Fluid.ANY && !m_6425_(pos).m_76178_()
                    || !state.m_60812_(this, pos).m_83281_();
            if (stops) {
                Optional<Vec3> hit = new AABB(pos).m_82371_(from, to);
                Vec3 where = hit.orElse(at);
                return new BlockHitResult(where, faceOf(pos, where), pos, false);
            }
            last = pos;
        }
        return new BlockHitResult(to, Direction.UP, BlockPos.m_274446_(to), true);
    }

    private static Direction faceOf(BlockPos pos, Vec3 at) {
        double x = at.f_82479_ - pos.m_123341_(), y = at.f_82480_ - pos.m_123342_(), z = at.f_82481_ - pos.m_123343_();
        double[] dist = {y, 1 - y, z, 1 - z, x, 1 - x};
        int best = 0;
        for (int i = 1; i < 6; i++) if (dist[i] < dist[best]) best = i;
        return Direction.values()[best];
    }

    /** isUnobstructed: no entity stands where the block would go. */
    public boolean m_45752_(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.m_60812_(this, pos);
        if (shape.m_83281_()) return true;
        AABB box = shape.box().m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        return entities.values().stream().noneMatch(e -> !e.m_213877_() && e.m_6087_() && e.m_20191_().m_82381_(box));
    }

    /** noCollision: the box overlaps no solid block. */
    public boolean m_45756_(Entity entity, AABB box) {
        // Checks blocks only, with no entity collisions or world border, unlike Minecraft.
        for (BlockPos p : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_ - 1e-7, box.f_82292_ - 1e-7, box.f_82293_ - 1e-7))) {
            if (!m_8055_(p).m_60812_(this, p).m_83281_()) return false;
        }
        return true;
    }

    public boolean m_45786_(Entity entity) { return m_45756_(entity, entity.m_20191_()); }

    /** findFreePosition: the free spot nearest to the centre, searched upward and around it. */
    public Optional<Vec3> m_151418_(Entity entity, VoxelShape zone, Vec3 centre, double w, double h, double d) {
        // The zone is ignored; each height is searched two blocks sideways before the next, so a
        // spot two aside beats one just above.
        for (int up = 0; up <= 4; up++) {
            for (int r = 0; r <= 2; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        Vec3 at = centre.m_82520_(dx, up, dz);
                        if (m_45756_(entity, AABB.m_165882_(at, w, h, d))) return Optional.of(at);
                    }
                }
            }
        }
        return Optional.empty();
    }

    // -------- entities --------

    public boolean m_7967_(Entity entity) {
        // Posts no Forge join event and always returns true; an entity whose id is already present
        // replaces it.
        entity.setLevel(this);
        entities.put(entity.m_19879_(), entity);
        return true;
    }

    public Entity m_6815_(int id) { return entities.get(id); }

    public Iterable<Entity> all() { return new ArrayList<>(entities.values()); }

    public Player m_46003_(UUID id) {
        for (Entity e : entities.values()) if (e instanceof Player p && e.m_20148_().equals(id)) return p;
        return null;
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) players.add(p);
        return players;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> test) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (!e.m_213877_() && type.isInstance(e) && e.m_20191_().m_82381_(box) && test.test(type.cast(e))) {
                found.add(type.cast(e));
            }
        }
        return found;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> e.m_6084_()); }

    public List<Entity> m_45933_(Entity except, AABB box) { return m_6443_(Entity.class, box, e -> e != except); }

    // -------- effects --------

    /** playSound: the host prints the sound's id, as it prints chat. */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        System.out.println("[sound] " + sound.id());
    }

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        System.out.println("[sound] " + sound.id());
    }

    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** levelEvent */
    public void m_46796_(int type, BlockPos pos, int data) {
    }

    /** destroyBlockProgress */
    public void m_6801_(int breaker, BlockPos pos, int progress) {
    }

    /** explode: Forge's ExplosionEvent.Detonate, then harm to everything but the source within twice the radius. */
    public Explosion m_254849_(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        // Breaks no blocks, ignores the interaction and posts no ExplosionEvent.Start, unlike
        // Minecraft.
        Explosion blast = new Explosion(source, new Vec3(x, y, z));
        List<Entity> hit = m_45933_(source, new AABB(blast.getPosition(), blast.getPosition()).m_82400_(radius * 2));
        if (f_46443_) return blast;
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, blast));
        DamageSource damage = damageSources.m_269036_(source, source);
        for (Entity e : hit) {
            // Minecraft's damage formula with full exposure: radius 3, entity 3 away gives impact
            // 0.5 and (0.25+0.5)/2*7*6+1 = 16.75.
            double impact = 1 - Math.sqrt(e.m_20238_(blast.getPosition())) / (radius * 2);
            if (impact <= 0) continue;
            e.m_6469_(damage, (float) ((impact * impact + impact) / 2 * 7 * radius * 2 + 1));
        }
        return blast;
    }

    public enum ExplosionInteraction {
        NONE, BLOCK, MOB, TNT
    }
}
