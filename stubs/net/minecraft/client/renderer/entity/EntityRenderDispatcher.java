/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): finds the renderer of each entity: the ones
 * registered through Forge, the player renderers, and a humanoid renderer for any other living
 * entity.
 */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context = new EntityRendererProvider.Context();
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Map<String, EntityRenderer<? extends Player>> playerRenderers = new HashMap<>();

    public EntityRenderDispatcher() {
        playerRenderers.put("default", new PlayerRenderer(context, false));
        playerRenderers.put("slim", new PlayerRenderer(context, true));
    }

    // Host entry: each renderer registered through EntityRenderersEvent.RegisterRenderers.
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        renderers.put(type, provider.m_174009_(context));
    }

    /** getRenderer */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        // The stub always picks the "default" (wide) renderer, while the real dispatcher picks by
        // the player's model name, so slim players get the slim renderer there.
        if (entity instanceof AbstractClientPlayer) {
            return (EntityRenderer<? super T>) playerRenderers.get("default");
        }
        // The real dispatcher holds only registered renderers and gives null for any other type;
        // here one is made on first request and cached.
        return (EntityRenderer<? super T>) renderers.computeIfAbsent(entity.m_6095_(),
                type -> entity instanceof LivingEntity ? new Humanoid<>(context, type) : new Plain(context));
    }

    /** render */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick,
                                             PoseStack pose, MultiBufferSource buffers, int light) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        pose.m_85836_();
        // The real dispatcher also adds the renderer's render offset and draws shadow, fire and
        // hitboxes; the stub only translates and renders.
        pose.m_85837_(x, y, z);
        renderer.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        pose.m_85849_();
    }

    public Map<String, EntityRenderer<? extends Player>> getSkinMap() {
        return playerRenderers;
    }

    private static final class Humanoid<T extends LivingEntity> extends LivingEntityRenderer<T, HumanoidModel<T>> {
        private final ResourceLocation texture;

        Humanoid(EntityRendererProvider.Context context, EntityType<?> type) {
            super(context, new HumanoidModel<>(), 0.5f);
            ResourceLocation id = EntityType.m_20613_(type);
            String name = id == null ? "unknown" : id.m_135815_();
            texture = new ResourceLocation(id == null ? "minecraft" : id.m_135827_(),
                    "textures/entity/" + name + "/" + name + ".png");
        }

        @Override
        public ResourceLocation m_5478_(T entity) {
            return texture;
        }
    }

    private static final class Plain extends EntityRenderer<Entity> {
        Plain(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation m_5478_(Entity entity) {
            return new ResourceLocation("textures/misc/white.png");
        }
    }
}
