/*
 * Stand-in for Minecraft 1.20.1 (the host, not served): the client: its player, level, screen,
 * options and renderers, and the host's entry points that join a server, tick, draw a frame and
 * play (keys, mouse, looking, client commands); the client moves its own player.
 */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ClientCommandSourceStack;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoader;

import org.joml.Matrix4f;

public class Minecraft {
    /** ON_OSX */
    public static final boolean f_91002_ = false;
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public Screen f_91080_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public MultiPlayerGameMode f_91072_;
    public HitResult f_91077_;
    public final GameRenderer f_91063_;
    public final ParticleEngine f_91061_;
    private final Window window = new Window();
    private final EntityRenderDispatcher entityRenderers;
    private final ItemRenderer itemRenderer;
    private final RenderBuffers buffers;
    private final TextureManager textures;
    private final RenderTarget mainTarget;
    private final Set<String> clientCommands = new HashSet<>();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>() {
        @Override
        public LiteralCommandNode<CommandSourceStack> register(LiteralArgumentBuilder<CommandSourceStack> command) {
            LiteralCommandNode<CommandSourceStack> node = super.register(command);
            clientCommands.add(node.getName());
            return node;
        }
    };
    private final Set<Integer> heldKeys = new HashSet<>();
    private Connection connection;
    private double mouseX;
    private double mouseY;
    private int ticks;
    private float lastFrame;
    private float frameDelta;

    public Minecraft() {
        instance = this;
        f_91063_ = new GameRenderer();
        f_91061_ = new ParticleEngine();
        entityRenderers = new EntityRenderDispatcher();
        itemRenderer = new ItemRenderer();
        buffers = new RenderBuffers();
        textures = new TextureManager();
        mainTarget = new RenderTarget(window.m_85441_(), window.m_85442_());
    }

    /** getInstance */
    public static Minecraft m_91087_() { return instance; }

    /** getWindow, getEntityRenderDispatcher, getItemRenderer, renderBuffers, getMainRenderTarget, getTextureManager, getResourceManager */
    public Window m_91268_() { return window; }

    public EntityRenderDispatcher m_91290_() { return entityRenderers; }

    public ItemRenderer m_91291_() { return itemRenderer; }

    public RenderBuffers m_91269_() { return buffers; }

    public RenderTarget m_91385_() { return mainTarget; }

    public TextureManager m_91097_() { return textures; }

    public ResourceManager m_91098_() { return ResourceManager.ASSETS; }

    /** isPaused */
    public boolean m_91104_() { return false; }

    /** shouldEntityAppearGlowing */
    public boolean m_91314_(Entity entity) { return entity.m_142038_(); }

    /** getDeltaFrameTime: ticks since the last frame */
    public float m_91297_() { return frameDelta; }

    /** setScreen: the old screen is removed, the new one sized and initialised; key bindings are let go. */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && old != screen) {
            old.m_7861_();
            System.out.println("[screen] close " + old.getClass().getSimpleName());
        }
        f_91080_ = screen;
        if (screen == null) return;
        for (KeyMapping key : f_91066_.keys) if (key.m_90857_()) key.press(false);
        System.out.println("[screen] open " + screen.getClass().getSimpleName());
        screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    // Whether the host holds this keyboard key (GLFW code) down.
    public boolean held(int keyCode) { return heldKeys.contains(keyCode); }

    private static boolean post(Event event) { return MinecraftForge.EVENT_BUS.post(event); }

    // -------- the host: start, join, leave --------

    // Mods register their key bindings and entity renderers (mod buses) and client commands (game bus).
    public void registerClient() {
        ModLoader.postModBusEvent(new RegisterKeyMappingsEvent(f_91066_));
        ModLoader.postModBusEvent(new EntityRenderersEvent.RegisterRenderers(entityRenderers));
        post(new RegisterClientCommandsEvent(commands));
    }

    // The client joins through connection as the server player self, seen here as the local player.
    public void join(Connection connection, ServerPlayer self) {
        this.connection = connection;
        Connection.clientSide = connection;
        connection.client = new ClientPacketListener(this);
        f_91072_ = new MultiPlayerGameMode(connection);
        f_91073_ = new ClientLevel(self.m_9236_());
        f_91074_ = new LocalPlayer(f_91073_, self.m_36316_());
        f_91073_.mirror(self.m_9236_(), self, f_91074_);
        post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    public void leave() {
        post(new ClientPlayerNetworkEvent.LoggingOut());
        if (f_91080_ != null) m_91152_(null);
        connection.client = null;
        Connection.clientSide = null;
        connection = null;
        f_91072_ = null;
        f_91073_ = null;
        f_91074_ = null;
        f_91077_ = null;
    }

    // -------- the host: a client tick and a frame --------

    public void tick() {
        Util.millis += 50;
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (connection != null) connection.deliverToClient();
        ServerPlayer self = connection == null ? null : connection.player;
        if (f_91074_ != null && self != null) {
            f_91073_.mirror(self.m_9236_(), self, f_91074_);
            f_91072_.mode = self.f_8941_.m_9290_();
            f_91077_ = pick(f_91074_, f_91073_, f_91072_.m_105286_());
            moveInput();
            for (Entity e : f_91073_.all()) {
                if (e instanceof AbstractClientPlayer p) PlayerAnimationAccess.getPlayerAssociatedData(p).tick();
            }
            f_91061_.tick();
        }
        if (f_91080_ != null) f_91080_.m_86600_();
        ticks++;
        post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    // What the player looks at in its level: the nearest entity within reach before any block, else the block, else a miss.
    public static HitResult pick(Player self, Level level, double reach) {
        Vec3 eye = self.m_146892_(), to = eye.m_82549_(self.m_20154_().m_82490_(reach));
        HitResult hit = level.m_45547_(new ClipContext(eye, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, self));
        double best = hit.m_6662_() == HitResult.Type.MISS ? reach * reach : eye.m_82557_(hit.m_82450_());
        for (Entity e : level.all()) {
            if (e == self || !e.m_6087_() || e.m_213877_()) continue;
            AABB box = e.m_20191_();
            Optional<Vec3> at = box.m_82390_(eye) ? Optional.of(eye) : box.m_82371_(eye, to);
            if (at.isPresent() && eye.m_82557_(at.get()) < best) {
                best = eye.m_82557_(at.get());
                hit = new EntityHitResult(e, at.get());
            }
        }
        return hit;
    }

    // The movement keys become the player's input, mods may change it, and the player moves by it.
    private void moveInput() {
        Options o = f_91066_;
        Input in = f_91074_.f_108618_;
        in.f_108568_ = o.f_92085_.m_90857_();
        in.f_108569_ = o.f_92087_.m_90857_();
        in.f_108570_ = o.f_92086_.m_90857_();
        in.f_108571_ = o.f_92088_.m_90857_();
        in.f_108572_ = o.f_92089_.m_90857_();
        in.f_108573_ = o.f_92090_.m_90857_();
        float slow = in.f_108573_ ? 0.3F : 1F;
        in.f_108567_ = (in.f_108568_ == in.f_108569_ ? 0 : in.f_108568_ ? 1 : -1) * slow;
        in.f_108566_ = (in.f_108570_ == in.f_108571_ ? 0 : in.f_108570_ ? 1 : -1) * slow;
        post(new MovementInputUpdateEvent(f_91074_, in));
        LocalPlayer me = f_91074_;
        me.f_20900_ = in.f_108566_;
        me.f_20902_ = in.f_108567_;
        me.f_20899_ = in.f_108572_;
        boolean shift = in.f_108573_;
        if (me.m_6144_() != shift) me.m_20260_(shift);
        // As in Minecraft, the client moves its own player and tells the server where it went.
        me.setOldPosAndRot();
        me.m_8119_();
        double x = me.m_20185_(), y = me.m_20186_(), z = me.m_20189_();
        boolean ground = me.m_20096_();
        f_91072_.toServer(p -> {
            if (p.m_6144_() != shift) p.m_20260_(shift);
            p.clientMoved(x, y, z, ground);
        });
    }

    // A frame: camera, level stages, entities, particles, the GUI, the open screen, then the game renderer.
    public void frame(float partial) {
        frameDelta = Math.max(0, ticks + partial - lastFrame);
        lastFrame = ticks + partial;
        GuiGraphics graphics = new GuiGraphics(buffers.m_110104_());
        if (f_91074_ != null) {
            Camera camera = f_91063_.m_109153_();
            camera.setup(f_91074_, partial, f_91066_.m_92176_());
            post(new ViewportEvent.ComputeCameraAngles(camera, partial));
            post(new ViewportEvent.ComputeFov(camera, partial, 70, true));
            renderEntities(camera, partial);
            f_91061_.render(camera, partial);
            post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(), partial, camera));
            if (!f_91066_.f_92062_ && !post(new RenderGuiEvent.Pre(window, graphics, partial))) {
                post(new RenderGuiEvent.Post(window, graphics, partial));
            }
        }
        if (f_91080_ != null) {
            f_91080_.nextTooltip = null;
            f_91080_.m_88315_(graphics, (int) mouseX, (int) mouseY, partial);
        }
        buffers.m_110104_().m_109911_();
        f_91063_.render(partial, System.nanoTime(), true);
    }

    // Each entity the camera sees goes to its renderer, after Forge's player render event and between the living ones.
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderEntities(Camera camera, float partial) {
        Vec3 at = camera.m_90583_();
        MultiBufferSource source = buffers.m_110104_();
        Frustum frustum = new Frustum(new Matrix4f(), new Matrix4f());
        for (Entity e : f_91073_.m_104735_()) {
            if (e == f_91074_ && f_91066_.m_92176_().m_90612_()) continue;
            EntityRenderer renderer = entityRenderers.m_114382_(e);
            if (!renderer.m_5523_(e, frustum, at.f_82479_, at.f_82480_, at.f_82481_)) continue;
            PoseStack pose = new PoseStack();
            int light = 0xF000F0;
            boolean player = e instanceof Player && renderer instanceof PlayerRenderer;
            boolean living = e instanceof LivingEntity && renderer instanceof LivingEntityRenderer;
            if (player && post(new RenderPlayerEvent.Pre((Player) e, (PlayerRenderer) renderer, partial, pose, source, light))) continue;
            if (!living || !post(new RenderLivingEvent.Pre((LivingEntity) e, (LivingEntityRenderer) renderer))) {
                renderer.m_7392_(e, Mth.m_14179_(partial, e.f_19859_, e.m_146908_()), partial, pose, source, light);
                if (living) post(new RenderLivingEvent.Post((LivingEntity) e, (LivingEntityRenderer) renderer));
            }
        }
    }

    // -------- the host: playing --------

    // Presses or releases a key binding by name ("key.jump", "key.attack", a mod's key), or "key.escape".
    public void key(String name, boolean down) {
        KeyMapping mapping = f_91066_.find(name);
        if (mapping == null && !name.equals("key.escape")) throw new IllegalArgumentException("No key binding " + name);
        InputConstants.Key key = mapping == null ? InputConstants.m_84827_(256, 0) : mapping.getKey();
        if (key.type() == InputConstants.Type.MOUSE) {
            click(key.m_84873_(), down);
            return;
        }
        int code = key.m_84873_();
        if (down) heldKeys.add(code);
        else heldKeys.remove(code);
        if (down && f_91080_ != null && f_91080_.m_7933_(code, 0, 0)) return;
        bind(key, down);
        post(new InputEvent.Key(code, down ? 1 : 0));
    }

    // The mouse, in GUI-scaled coordinates.
    public void mouseMove(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (f_91080_ != null) f_91080_.m_94757_(x, y);
    }

    // A mouse button (0 left, 1 right, 2 middle): Forge's MouseButton.Pre (cancelable), then to the open screen, else to
    // the bindings on it (attack, use, pick).
    public void click(int button, boolean down) {
        if (post(new InputEvent.MouseButton.Pre(button, down ? 1 : 0))) return;
        if (f_91080_ == null) bind(new InputConstants.Key(InputConstants.Type.MOUSE, button), down);
        else if (down) f_91080_.m_6375_(mouseX, mouseY, button);
        else f_91080_.m_6348_(mouseX, mouseY, button);
    }

    // Scrolling: to the open screen, else (unless a mod cancels it) through the hotbar.
    public void scroll(double delta) {
        if (f_91080_ != null) {
            f_91080_.m_6050_(mouseX, mouseY, delta);
            return;
        }
        if (f_91074_ == null || post(new InputEvent.MouseScrollingEvent(delta))) return;
        Inventory inventory = f_91074_.m_150109_();
        int slot = Math.floorMod(inventory.f_35977_ - (int) Math.signum(delta), 9);
        inventory.f_35977_ = slot;
        f_91072_.toServer(p -> p.m_150109_().f_35977_ = slot);
    }

    // Turns the player, here and on the server.
    public void look(float yaw, float pitch) {
        turn(f_91074_, yaw, pitch);
        f_91072_.toServer(p -> turn(p, yaw, pitch));
    }

    public static void turn(Player player, float yaw, float pitch) {
        player.m_146922_(yaw);
        player.m_146926_(pitch);
        player.m_5616_(yaw);
    }

    // Runs the line as a client command if its first word is one (then true); else the host sends it to the server.
    public boolean command(String line) {
        String text = line.startsWith("/") ? line.substring(1) : line;
        if (f_91074_ == null || !clientCommands.contains(text.split(" ", 2)[0])) return false;
        try {
            commands.execute(text, new ClientCommandSourceStack(f_91074_));
        } catch (CommandSyntaxException e) {
            System.out.println("[chat] " + e.getMessage());
        }
        return true;
    }

    // The bindings on the key go down (with no screen open) or up; with no screen, a press may attack, use, pick or turn the camera.
    private void bind(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : f_91066_.keys) {
            if (mapping.getKey().equals(key) && (!down || f_91080_ == null)) mapping.press(down);
        }
        if (!down || f_91080_ != null || f_91074_ == null) return;
        Options o = f_91066_;
        if (o.f_92098_.getKey().equals(key)) o.cameraType = o.cameraType.m_90614_();
        if (o.f_92096_.getKey().equals(key)) attack();
        if (o.f_92095_.getKey().equals(key)) use();
        if (o.f_92097_.getKey().equals(key)) post(new InputEvent.InteractionKeyMappingTriggered(2));
    }

    // Attack: hit the entity looked at, or punch the block (breaking it in creative).
    private void attack() {
        if (post(new InputEvent.InteractionKeyMappingTriggered(0))) return;
        if (f_91077_ instanceof BlockHitResult block && block.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos pos = block.m_82425_();
            f_91072_.toServer(p -> {
                if (!post(new PlayerInteractEvent.LeftClickBlock(p, pos)) && p.m_7500_()) p.f_8941_.m_9280_(pos);
            });
            return;
        }
        f_91074_.m_36334_();
        if (!(f_91077_ instanceof EntityHitResult hit)) return;
        int id = hit.m_82443_().m_19879_();
        f_91072_.toServer(p -> attack(p, id));
    }

    // On the server: the player attacks the entity of that id.
    public static void attack(ServerPlayer p, int id) {
        Entity target = p.m_9236_().m_6815_(id);
        if (target == null || post(new AttackEntityEvent(p))) return;
        target.m_6469_(p.m_269291_().m_269075_(p), (float) p.m_21133_(Attributes.f_22281_));
        p.m_36334_();
    }

    // On the server: the player uses the hand on the entity of that id.
    public static void interact(ServerPlayer p, InteractionHand hand, int id) {
        Entity target = p.m_9236_().m_6815_(id);
        if (target != null) post(new PlayerInteractEvent.EntityInteract(p, hand, target));
    }

    // Use: on the entity looked at, else on the block, else the held item.
    private void use() {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        if (post(new InputEvent.InteractionKeyMappingTriggered(1))) return;
        if (f_91077_ instanceof EntityHitResult hit) {
            int id = hit.m_82443_().m_19879_();
            f_91072_.toServer(p -> interact(p, hand, id));
        } else if (f_91077_ instanceof BlockHitResult block && block.m_6662_() == HitResult.Type.BLOCK) {
            BlockPos pos = block.m_82425_();
            f_91072_.toServer(p -> post(new PlayerInteractEvent.RightClickBlock(p, hand, pos)));
        } else {
            f_91072_.toServer(p -> post(new PlayerInteractEvent.RightClickItem(p, hand)));
        }
    }
}
