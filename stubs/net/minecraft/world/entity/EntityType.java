/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): an entity type: its factory, size,
 * attributes and id. The vanilla types the mod names are listed here (the living ones with a
 * factory, so that /summon makes them); the mod's own come from the Forge registry.
 */
package net.minecraft.world.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.SmallFireball;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    private static final Map<ResourceLocation, EntityType<?>> VANILLA = new LinkedHashMap<>();
    private static final Map<TagKey<?>, Set<ResourceLocation>> TAGS = new HashMap<>();

    /**
     * Every type made by mob() is in the MONSTER category and has a movement speed of 0.25. In
     * Minecraft, pigs, villagers and other animals have their own categories, and speeds differ by
     * kind.
     */
    public static final EntityType<Mob> f_20510_ = mob("pig", Mob::new, 0.9f, 0.9f, 10);
    public static final EntityType<Monster> f_20501_ = mob("zombie", Monster::new, 0.6f, 1.95f, 20);
    public static final EntityType<Monster> f_20524_ = mob("skeleton", Monster::new, 0.6f, 1.99f, 20);
    public static final EntityType<Monster> f_20458_ = mob("husk", Monster::new, 0.6f, 1.95f, 20);
    public static final EntityType<Monster> f_20481_ = mob("stray", Monster::new, 0.6f, 1.99f, 20);
    public static final EntityType<Monster> f_20562_ = mob("drowned", Monster::new, 0.6f, 1.95f, 20);
    public static final EntityType<Monster> f_20530_ = mob("zombie_villager", Monster::new, 0.6f, 1.95f, 20);
    public static final EntityType<Monster> f_20558_ = mob("creeper", Monster::new, 0.6f, 1.7f, 20);
    public static final EntityType<Monster> f_20479_ = mob("spider", Monster::new, 1.4f, 0.9f, 16);
    public static final EntityType<Monster> f_20554_ = mob("cave_spider", Monster::new, 0.7f, 0.5f, 12);
    public static final EntityType<Monster> f_20566_ = mob("enderman", Monster::new, 0.6f, 2.9f, 40);
    public static final EntityType<Monster> f_20567_ = mob("endermite", Monster::new, 0.4f, 0.3f, 8);
    /**
     * No type here is marked fire-immune, though in Minecraft blazes, ghasts, magma cubes,
     * striders, withers and the ender dragon are.
     */
    public static final EntityType<Monster> f_20551_ = mob("blaze", Monster::new, 0.6f, 1.8f, 20);
    public static final EntityType<Monster> f_20526_ = mob("slime", Monster::new, 1.04f, 1.04f, 16);
    public static final EntityType<Monster> f_20468_ = mob("magma_cube", Monster::new, 1.04f, 1.04f, 16);
    public static final EntityType<Monster> f_20491_ = mob("vex", Monster::new, 0.4f, 0.8f, 14);
    public static final EntityType<Monster> f_20509_ = mob("phantom", Monster::new, 0.9f, 0.5f, 20);
    /**
     * Ghasts, phantoms, slimes, magma cubes, shulkers and the ender dragon are built as Monster
     * here, while in Minecraft they belong to other classes (FlyingMob, Mob, AbstractGolem). So
     * instanceof tests on them differ.
     */
    public static final EntityType<Monster> f_20453_ = mob("ghast", Monster::new, 4f, 4f, 10);
    public static final EntityType<Monster> f_20455_ = mob("guardian", Monster::new, 0.85f, 0.85f, 30);
    public static final EntityType<Monster> f_20563_ = mob("elder_guardian", Monster::new, 2f, 2f, 80);
    public static final EntityType<Monster> f_20521_ = mob("shulker", Monster::new, 1f, 1f, 30);
    public static final EntityType<Monster> f_20565_ = mob("ender_dragon", Monster::new, 16f, 8f, 200);
    public static final EntityType<WitherBoss> f_20496_ = mob("wither", WitherBoss::new, 0.9f, 3.5f, 300);
    public static final EntityType<Warden> f_217015_ = mob("warden", Warden::new, 0.9f, 2.9f, 500);
    public static final EntityType<Villager> VILLAGER = mob("villager", Villager::new, 0.6f, 1.95f, 20);
    public static final EntityType<IronGolem> IRON_GOLEM = mob("iron_golem", IronGolem::new, 1.4f, 2.7f, 100);
    public static final EntityType<Mob> f_20549_ = mob("bat", Mob::new, 0.5f, 0.9f, 6);
    public static final EntityType<Mob> f_20550_ = mob("bee", Mob::new, 0.7f, 0.6f, 10);
    public static final EntityType<Mob> f_20555_ = mob("chicken", Mob::new, 0.4f, 0.7f, 4);
    public static final EntityType<Mob> f_20559_ = mob("dolphin", Mob::new, 0.9f, 0.6f, 10);
    public static final EntityType<Mob> f_20480_ = mob("squid", Mob::new, 0.8f, 0.8f, 10);
    public static final EntityType<Mob> f_147034_ = mob("glow_squid", Mob::new, 0.8f, 0.8f, 10);
    public static final EntityType<Mob> f_147035_ = mob("goat", Mob::new, 0.9f, 1.3f, 10);
    public static final EntityType<Mob> f_147039_ = mob("axolotl", Mob::new, 0.75f, 0.42f, 14);
    public static final EntityType<Mob> f_20482_ = mob("strider", Mob::new, 0.9f, 1.7f, 20);
    public static final EntityType<Mob> f_20490_ = mob("turtle", Mob::new, 1.2f, 0.4f, 30);
    public static final EntityType<Mob> f_20508_ = mob("parrot", Mob::new, 0.5f, 0.9f, 6);
    public static final EntityType<Mob> f_20517_ = mob("rabbit", Mob::new, 0.4f, 0.5f, 3);
    public static final EntityType<Mob> f_20528_ = mob("snow_golem", Mob::new, 0.7f, 1.9f, 4);
    public static final EntityType<Mob> f_217012_ = mob("frog", Mob::new, 0.5f, 0.5f, 10);
    public static final EntityType<Mob> f_217014_ = mob("allay", Mob::new, 0.35f, 0.6f, 20);
    /**
     * With no factory, create() returns null for items and small fireballs here, unlike Minecraft,
     * which makes them.
     */
    public static final EntityType<ItemEntity> f_20461_ = vanilla("item", new Builder<ItemEntity>(null, MobCategory.MISC).m_20699_(0.25f, 0.25f));
    public static final EntityType<AbstractArrow> f_20548_ = vanilla("arrow", new Builder<>(AbstractArrow::new, MobCategory.MISC).m_20699_(0.5f, 0.5f));
    public static final EntityType<SmallFireball> f_20527_ = vanilla("small_fireball", new Builder<SmallFireball>(null, MobCategory.MISC).m_20699_(0.3125f, 0.3125f));
    public static final EntityType<Player> f_20532_ = vanilla("player", new Builder<Player>(null, MobCategory.MISC).m_20698_());

    static {
        f_20532_.attributes.put(Attributes.f_22279_, 0.1);
        f_20532_.attributes.put(Attributes.f_22281_, 1.0);
    }

    private final Builder<T> builder;
    private final Map<Attribute, Double> attributes = new HashMap<>();
    private ResourceLocation id;

    private EntityType(Builder<T> builder) {
        this.builder = builder;
    }

    private static <T extends Mob> EntityType<T> mob(String name, EntityFactory<T> factory, float w, float h, double health) {
        EntityType<T> type = vanilla(name, new Builder<>(factory, MobCategory.MONSTER).m_20699_(w, h));
        type.attributes.put(Attributes.f_22276_, health);
        type.attributes.put(Attributes.f_22279_, 0.25);
        return type;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(name);
        type.id = new ResourceLocation("minecraft", name);
        VANILLA.put(type.id, type);
        return type;
    }

    public EntityDimensions dimensions() { return builder.size; }

    public boolean fireImmune() { return builder.fireImmune; }

    /**
     * Here canSummon also needs a factory. Minecraft's answer depends only on the builder's
     * noSummon flag.
     */
    public boolean canSummon() { return builder.summonable && builder.factory != null; }

    public Map<Attribute, Double> attributes() { return attributes; }

    public float m_20678_() { return builder.size.f_20377_; }

    public float m_20679_() { return builder.size.f_20378_; }

    public String m_20675_() {
        ResourceLocation key = m_20613_(this);
        return "entity." + key.m_135827_() + "." + key.m_135815_();
    }

    /** create: a new entity of this type in the level, or null when the type has no factory. */
    public T m_20615_(Level level) {
        return builder.factory == null ? null : builder.factory.create(this, level);
    }

    public static ResourceLocation m_20613_(EntityType<?> type) {
        if (type.id == null) ForgeRegistries.entries(Registries.f_256939_).forEach((id, value) -> {
            if (value == type) type.id = id;
        });
        return type.id;
    }

    /** byString */
    public static Optional<EntityType<?>> m_20632_(String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null) return Optional.empty();
        EntityType<?> found = VANILLA.get(key);
        return Optional.ofNullable(found != null ? found : (EntityType<?>) ForgeRegistries.lookup(Registries.f_256939_, key));
    }

    /** is(TagKey): the tag's values come from data/<namespace>/tags/entity_types/<path>.json. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return TAGS.computeIfAbsent(tag, EntityType::load).contains(m_20613_(this));
    }

    private static Set<ResourceLocation> load(TagKey<?> tag) {
        Set<ResourceLocation> values = new HashSet<>();
        ResourceLocation file = new ResourceLocation(tag.location().m_135827_(), "tags/entity_types/" + tag.location().m_135815_() + ".json");
        Optional<Resource> found = ResourceManager.DATA.m_213713_(file);
        if (found.isEmpty()) return values;
        try (Reader in = new InputStreamReader(found.get().m_215507_(), StandardCharsets.UTF_8)) {
            // Each entry must be a plain id string. Unlike Minecraft, nested tag references and
            // object entries are not followed, and a tag is read once and then cached.
            for (JsonElement value : JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("values")) {
                values.add(new ResourceLocation(value.getAsString()));
            }
        } catch (IOException broken) {
            throw new UncheckedIOException(broken);
        }
        return values;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private EntityDimensions size = EntityDimensions.m_20395_(0.6f, 1.8f);
        private boolean fireImmune;
        private boolean summonable = true;

        /**
         * The category is dropped here. Minecraft keeps it on the type.
         */
        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            size = EntityDimensions.m_20395_(width, height);
            return this;
        }

        /** clientTrackingRange */
        public Builder<T> m_20702_(int chunks) { return this; }

        /** updateInterval */
        public Builder<T> m_20717_(int ticks) { return this; }

        /** noSummon */
        public Builder<T> m_20698_() {
            summonable = false;
            return this;
        }

        /** noSave */
        public Builder<T> m_20716_() { return this; }

        public Builder<T> m_20719_() {
            fireImmune = true;
            return this;
        }

        public EntityType<T> m_20712_(String name) { return new EntityType<>(this); }
    }
}
