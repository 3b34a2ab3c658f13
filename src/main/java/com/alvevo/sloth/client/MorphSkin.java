package com.alvevo.sloth.client;

import com.alvevo.authcore.client.AnimationPass;
import com.alvevo.authcore.sonar.SonarView;
import com.alvevo.sloth.SlothMod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Dresses whoever wears a shape in a living stand-in the vanilla renderer already knows, and draws *that*. */
@Mod.EventBusSubscriber(modid = "reauthsloth", value = Dist.CLIENT)
public final class MorphSkin {

    private static final Map<UUID, LivingEntity> STAND_INS = new HashMap<>();

    private static final Map<UUID, Integer> WALKED = new HashMap<>();

    private static final Set<EntityType<?>> BROKEN = new HashSet<>();

    private MorphSkin() {
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // In first person the wearer is drawn as themselves.
        if (AnimationPass.firstPerson()) {
            return;
        }
        Player player = event.getEntity();
        ClientMorphs.Shape shape = ClientMorphs.of(player.m_20148_());
        // Returning without cancelling leaves the normal player rendering in place.
        if (shape == null || BROKEN.contains(shape.type())) {
            return;
        }
        LivingEntity standIn = standIn(player, shape);
        if (standIn == null) {
            return;
        }

        // Draw the stand-in in place of the player; a renderer that fails is never tried again.
        event.setCanceled(true);
        dress(standIn, player);
        try {
            Minecraft.m_91087_().m_91290_().m_114384_(
                    standIn, 0.0D, 0.0D, 0.0D, standIn.m_146908_(), event.getPartialTick(),
                    event.getPoseStack(), event.getMultiBufferSource(), event.getPackedLight());
        } catch (Throwable broken) {
            // Catching Throwable means any failure, errors included, retires the whole type, not
            // just this wearer.
            BROKEN.add(shape.type());
            STAND_INS.remove(player.m_20148_());
            SlothMod.LOGGER.warn("Cannot wear {} - its renderer refused a stand-in, "
                    + "so its wearer will be drawn as themselves", shape.type(), broken);
        }
    }

    /** Reuses the wearer's stand-in while the shape stays the same, otherwise creates a new one. */
    private static LivingEntity standIn(Player player, ClientMorphs.Shape shape) {
        LivingEntity kept = STAND_INS.get(player.m_20148_());
        if (kept != null && kept.m_6095_() == shape.type()) {
            return kept;
        }
        Entity made = shape.type().m_20615_(player.m_9236_());
        if (made instanceof LivingEntity living) {
            living.m_6842_(false);
            STAND_INS.put(player.m_20148_(), living);
            return living;
        }
        return null;
    }

    /** Copies the wearer's position, rotation and pose onto the stand-in. */
    private static void dress(LivingEntity standIn, Player player) {
        standIn.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        standIn.f_19854_ = player.f_19854_;
        standIn.f_19855_ = player.f_19855_;
        standIn.f_19856_ = player.f_19856_;
        standIn.m_146922_(player.m_146908_());
        standIn.f_19859_ = player.f_19859_;
        standIn.m_146926_(player.m_146909_());
        standIn.f_19860_ = player.f_19860_;
        standIn.f_20883_ = player.f_20883_;
        standIn.f_20884_ = player.f_20884_;
        standIn.f_20885_ = player.f_20885_;
        standIn.f_20886_ = player.f_20886_;
        standIn.f_19797_ = player.f_19797_;
        standIn.f_20916_ = player.f_20916_;
        standIn.m_20260_(player.m_6144_());
        standIn.m_6858_(player.m_20142_());
        standIn.m_20124_(player.m_20089_());
        standIn.m_20282_(player.m_6069_());

        // The walk animation is advanced once per tick, not once per frame.
        Integer walked = WALKED.get(player.m_20148_());
        // Several frames can share one f_19797_ value. For example, the first frame at 100 stores
        // 100 and advances, and the others at 100 skip until the value becomes 101.
        if (walked == null || walked != player.f_19797_) {
            WALKED.put(player.m_20148_(), player.f_19797_);
            standIn.f_267362_.m_267566_(player.f_267362_.m_267731_(), 1.0F);
        }
    }

    @SubscribeEvent
    public static void onSize(EntityEvent.Size event) {
        // Returns unless the entity's level has f_46443_ set. The rest only runs for that case.
        if (!event.getEntity().m_9236_().f_46443_) {
            return;
        }
        // The legless are shrunk to a short hitbox with a low eye height.
        if (ClientLimbs.legless(event.getEntity().m_19879_())) {
            float width = Math.max(event.getEntity().m_6095_().m_20678_(), 0.6F);
            event.setNewSize(EntityDimensions.m_20395_(width, 0.6F));
            // 0.48 is 80% of the 0.6 height.
            event.setNewEyeHeight(0.48F);
            return;
        }
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        ClientMorphs.Shape shape = ClientMorphs.of(player.m_20148_());
        // A shape with a zero or negative dimension keeps the size the event already carries.
        if (shape == null || shape.width() <= 0.0F || shape.height() <= 0.0F) {
            return;
        }
        event.setNewSize(EntityDimensions.m_20395_(shape.width(), shape.height()));
        event.setNewEyeHeight(shape.eye());
    }

    // ---- and when the world goes ----

    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        // Leaving the world wipes every client cache, so the next world starts empty. Clearing
        // BROKEN lets failed types be tried again.
        ClientMorphs.forget();
        ClientHands.forget();
        SonarView.forget();
        ProvidenceView.forget();
        ClientDigs.forget();
        ArmCurve.forget();
        ClientDissection.forget();
        ClientLimbs.forget();
        LimbEntityRenderer.forget();
        ClientMeter.forget();
        STAND_INS.clear();
        WALKED.clear();
        BROKEN.clear();
    }
}
