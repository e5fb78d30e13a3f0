/*
 * The start: a short example that plays the host's part around Cruor on the stand-in (stubs/). It
 * does what the game and Forge's loader would: constructs the mod, registers its subscriber classes
 * on their buses, loads the configs, posts the setup and registration events, opens a hidden GL
 * window, builds a server and a client level over one set of blocks with a player and a zombie, and
 * links the network's two sides. Then each typed line is one of the game's actions.
 */
package cruor.start;

import com.brarira.cruor.Cruor;
import com.brarira.cruor.api.LensBlood;
import com.brarira.cruor.client.ClientBlood;
import com.brarira.cruor.client.body.ArmourWounds;
import com.brarira.cruor.client.body.CorpseSkins;
import com.brarira.cruor.client.body.LayerWounds;
import com.brarira.cruor.client.body.RagdollWounds;
import com.brarira.cruor.client.fallback.VanillaHitTracker;
import com.brarira.cruor.compat.ragdollified.Corpses;
import com.brarira.cruor.compat.ragdollified.Drags;
import com.brarira.cruor.hit.DamageCategory;
import com.brarira.ragdollified.RagdollPart;
import com.brarira.ragdollified.api.RagdollAmputationApi;
import com.brarira.ragdollified.api.RagdollifiedApi;
import com.brarira.ragdollified.client.ClientDetachedLimb;
import com.brarira.ragdollified.client.ClientDetachedLimbManager;
import com.brarira.ragdollified.client.ClientRagdoll;
import com.brarira.ragdollified.client.ClientRagdollManager;
import com.brarira.ragdollified.client.compat.VisualHealthCompat;
import com.brarira.ragdollifiedamp.client.ClientAmputationState;
import com.brarira.ragdollifiedmc.client.CorpseHands;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.tacz.guns.api.item.IGun;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockStore;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.CustomizeGuiOverlayEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.irisshaders.iris.api.v0.IrisApi;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class Start {
    public final Path dir;
    public final Minecraft mc;
    /** The single-player world's server, running inside the client. */
    public final IntegratedServer server = new IntegratedServer();
    public final ServerLevel serverLevel;
    public final ClientLevel clientLevel;
    public final ServerPlayer serverPlayer;
    public final LocalPlayer player;
    /** The zombie on the server and its copy on the client, under one id. */
    public final LivingEntity mob, clientMob;
    public final Map<Integer, Entity> twins = new HashMap<>();
    public final IEventBus modBus = new EventBus();
    public final CommandDispatcher<CommandSourceStack> serverCommands = new CommandDispatcher<>();
    public final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    public final List<IGuiOverlay> overlays = new ArrayList<>();
    private final StringBuilder out = new StringBuilder();

    public Start(Path dir) throws Exception {
        this.dir = dir;
        openWindow();
        FMLEnvironment.dist = Dist.CLIENT;
        ModList.get().setLoaded(Cruor.MODID, true);
        // The other mods the game started with (-Dcruor.mods=ragdollified,iris,...), known before setup.
        for (String id : System.getProperty("cruor.mods", "").split(","))
            if (!id.isBlank()) ModList.get().setLoaded(id.trim(), true);
        mc = new Minecraft(dir.toFile());
        server.setWorldPath(dir.resolve("saves").resolve("world"));
        mc.setSingleplayerServer(server);
        grassModel();
        ClasspathResourceManager resources = new ClasspathResourceManager(Start.class.getClassLoader());
        mc.setResourceManager(resources);
        mc.setPackRepository(new PackRepository(List.of("vanilla", "mod_resources")));

        // Forge's loader: the mod's context and bus, the mod, its subscriber classes and configs.
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(Cruor.MODID, modBus);
        ModLoadingContext.setCurrent(context);
        new Cruor();
        for (Class<?> type : subscribers()) {
            Mod.EventBusSubscriber s = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (List.of(s.value()).contains(Dist.CLIENT))
                (s.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
        }
        for (ModConfig config : context.getConfigs()) config.load(dir.resolve("config"));

        FMLCommonSetupEvent common = new FMLCommonSetupEvent();
        modBus.post(common);
        common.runEnqueuedWork();
        FMLClientSetupEvent client = new FMLClientSetupEvent();
        modBus.post(client);
        client.runEnqueuedWork();
        RegisterClientReloadListenersEvent reload = new RegisterClientReloadListenersEvent();
        modBus.post(reload);
        for (PreparableReloadListener listener : reload.getListeners())
            if (listener instanceof ResourceManagerReloadListener r) r.m_6213_(resources);
        modBus.post(new RegisterShadersEvent(resources));
        // The item renderer with ItemRendererMixin's calls, and the sword's model as the game makes it.
        mc.setItemRenderer(new HookedItems(mc.m_91304_()));
        mc.m_91291_().setModel(Items.DIAMOND_SWORD, ItemRenderer.generated(new ResourceLocation("minecraft", "item/diamond_sword")));
        // The game's renderers exist before mods add layers to them: the zombie's, a humanoid model.
        mc.m_91290_().renderers.put(EntityType.ZOMBIE, humanoid("textures/entity/zombie/zombie.png"));
        mc.m_91290_().renderers.put(EntityType.DROWNED, drowned());
        modBus.post(new EntityRenderersEvent.AddLayers(mc.m_91290_().renderers, mc.m_91290_().playerRenderers));
        RegisterGuiOverlaysEvent gui = new RegisterGuiOverlaysEvent();
        modBus.post(gui);
        for (IGuiOverlay overlay : gui.getOverlays().values()) if (overlay != null) overlays.add(overlay);
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(serverCommands));
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));

        // One set of blocks under both levels, with a floor of stone at y = 63.
        BlockStore blocks = new BlockStore();
        serverLevel = new ServerLevel(blocks);
        clientLevel = new ClientLevel(blocks);
        for (int x = -16; x <= 16; x++)
            for (int z = -16; z <= 16; z++) blocks.set(new BlockPos(x, 63, z), Blocks.STONE.m_49966_());

        serverPlayer = new ServerPlayer(serverLevel, "Dev");
        player = new LocalPlayer(clientLevel, "Dev");
        twin(serverPlayer, player, 0, 64, 0);
        // The player looks at the zombie, a little down.
        for (Entity p : List.of(serverPlayer, player)) {
            p.m_146922_(-90);
            p.m_146926_(15);
        }
        serverPlayer.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
        server.m_6846_().add(serverPlayer);
        mob = EntityType.ZOMBIE.m_20615_(serverLevel);
        clientMob = EntityType.ZOMBIE.m_20615_(clientLevel);
        twin(mob, clientMob, 2, 64, 0);

        // The loopback between the channel's two sides.
        Connection serverEnd = new Connection(LogicalSide.SERVER), clientEnd = new Connection(LogicalSide.CLIENT);
        Connection.link(serverEnd, clientEnd);
        serverPlayer.f_8906_ = new ServerGamePacketListenerImpl(serverEnd);
        player.f_108617_ = new ClientPacketListener(clientEnd);
        player.f_108617_.setCommandHandler(this::serverCommand);
        // -Dcruor.server=vanilla: a server without Cruor, which has no channel and sends no hits.
        NetworkRegistry.handshake(serverEnd, clientEnd, !"vanilla".equals(System.getProperty("cruor.server")), true);
        mc.setConnection(player.f_108617_);
        mc.f_91073_ = clientLevel;
        mc.f_91074_ = player;
        // The first tick in the level is the join: the client's blood arrives in this world.
        tick();
    }

    /** The server's entity and its client copy, under one id at one place. */
    private void twin(Entity onServer, Entity onClient, double x, double y, double z) {
        onClient.m_20234_(onServer.m_19879_());
        onServer.m_6034_(x, y, z);
        onClient.m_6034_(x, y, z);
        onServer.setOnGround(true);
        onClient.setOnGround(true);
        serverLevel.addEntity(onServer);
        clientLevel.addEntity(onClient);
        twins.put(onServer.m_19879_(), onClient);
    }

    /** Grass's model: two crossed quads of an opaque 16 by 16 sprite, whose texels take plant marks. */
    private void grassModel() {
        NativeImage image = new NativeImage(16, 16, false);
        image.m_84997_(0, 0, 16, 16, 0xFF30A040);
        TextureAtlasSprite sprite = new TextureAtlasSprite(new ResourceLocation("minecraft", "textures/atlas/blocks.png"),
                new SpriteContents(new ResourceLocation("minecraft", "block/grass"), image), 16, 16, 0, 0);
        List<BakedQuad> quads = new ArrayList<>();
        for (int side = 0; side < 2; side++) {
            int[] v = new int[32];
            float[][] corners = {{0, 1, side, 0, 0}, {0, 0, side, 0, 1}, {1, 0, 1 - side, 1, 1}, {1, 1, 1 - side, 1, 0}};
            for (int i = 0; i < 4; i++) {
                for (int k = 0; k < 3; k++) v[i * 8 + k] = Float.floatToIntBits(corners[i][k]);
                v[i * 8 + 3] = -1;
                v[i * 8 + 4] = Float.floatToIntBits(corners[i][3]);
                v[i * 8 + 5] = Float.floatToIntBits(corners[i][4]);
            }
            quads.add(new BakedQuad(v, 0, side == 0 ? Direction.NORTH : Direction.EAST, sprite, true));
        }
        mc.m_91289_().setModel(Blocks.GRASS.m_49966_(), new BakedModel() {
            public List<BakedQuad> m_213637_(BlockState state, Direction face, RandomSource random) {
                return face == null ? quads : List.of();
            }

            public boolean m_7521_() {
                return false;
            }

            public TextureAtlasSprite m_6160_() {
                return sprite;
            }
        });
    }

    /** The game window: a hidden GLFW window whose GL context is current, as the render paths need. */
    private static void openWindow() {
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (is there a display?)");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long window = GLFW.glfwCreateWindow(854, 480, "Cruor", 0, 0);
        if (window == 0) throw new IllegalStateException("no GL window");
        GLFW.glfwMakeContextCurrent(window);
        GL.createCapabilities();
    }

    /** The mod's classes that carry @Mod.EventBusSubscriber, found as Forge finds them. */
    private static List<Class<?>> subscribers() throws IOException, URISyntaxException, ClassNotFoundException {
        Path root = Path.of(Cruor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                files.map(p -> root.relativize(p).toString()).forEach(names::add);
            }
        } else {
            try (JarFile jar = new JarFile(root.toFile())) {
                jar.stream().forEach(e -> names.add(e.getName()));
            }
        }
        List<Class<?>> found = new ArrayList<>();
        for (String name : names) {
            if (!name.endsWith(".class")) continue;
            Class<?> type = Class.forName(name.replace('/', '.').replace('\\', '.')
                    .substring(0, name.length() - 6), false, Start.class.getClassLoader());
            if (type.isAnnotationPresent(Mod.EventBusSubscriber.class)) found.add(type);
        }
        return found;
    }

    /** Runs one typed line and returns what came back. */
    public String run(String line) throws Exception {
        out.setLength(0);
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "damage" -> damage(Float.parseFloat(w[1]), w.length > 2 ? w[2] : "sword",
                    w.length > 3 && w[3].equals("me") ? serverPlayer : w.length > 3 && w[3].equals("drowned")
                    ? (LivingEntity) serverLevel.entities().stream().filter(e -> e instanceof Drowned).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no drowned: /summon drowned <x> <y> <z>")) : mob, null);
            case "tick" -> {
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0 && mc.running(); i--) tick();
                if (!mc.running()) say("the game stopped");
            }
            case "frame" -> frame();
            case "drop" -> drop();
            case "pickup" -> pickup();
            case "hotbar" -> hotbar();
            case "armour" -> armour();
            case "block" -> block(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])), w[4]);
            case "config" -> {
                ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class)
                        .ifPresent(factory -> mc.m_91152_(factory.screenFunction().apply(mc, null)));
                gui();
            }
            case "click", "done" -> {
                AbstractWidget widget = widget(w[0].equals("done") ? "done" : line.trim().substring(6));
                if (!widget.m_6375_(widget.m_252754_() + 1, widget.m_252907_() + 1, 0)) say("can't press it");
                gui();
            }
            case "type" -> {
                EditBox box = (EditBox) widget(line.trim().substring(5, line.trim().lastIndexOf(' ')));
                box.m_93692_(true);
                while (!box.m_94155_().isEmpty()) box.m_7933_(259, 0, 0);
                for (char c : w[w.length - 1].toCharArray()) box.m_5534_(c, 0);
                gui();
            }
            case "debug" -> debug();
            case "lens" -> lens(w[1], w.length > 3 ? Double.parseDouble(w[2]) : 0, w.length > 3 ? Double.parseDouble(w[3]) : 0);
            case "leave" -> leave();
            case "join" -> join();
            case "walk" -> walk(Double.parseDouble(w[1]), Double.parseDouble(w[2]), w.length > 3 ? Integer.parseInt(w[3]) : 20);
            case "stats" -> ClientBlood.stats().forEach(this::say);
            case "sever", "cut" -> sever(RagdollPart.valueOf(w[1].toUpperCase(Locale.ROOT)), w[0].equals("cut"));
            case "drag" -> drag(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
            case "age" -> age(Integer.parseInt(w[1]));
            case "pack" -> pack(w.length < 2 || w[1].equals("on"));
            case "gun" -> gun();
            case "hit", "blade" -> strike(w[0].equals("blade"), w.length > 1 && w[1].equals("limb"));
            case "" -> { }
            default -> {
                if (!line.startsWith("/")) say("unknown action: " + w[0]);
                else command(line.substring(1));
            }
        }
        return out.toString();
    }

    private void say(String text) {
        out.append(text).append('\n');
    }

    /**
     * Hurts a mob or the player as the game would: the damage event first, then the health. The
     * other one strikes, or else an arrow (no owner) hits.
     */
    private void damage(float amount, String kind, LivingEntity target, Entity arrow) {
        ResourceKey<DamageType> type = switch (kind) {
            case "sword" -> DamageTypes.PLAYER_ATTACK;
            case "arrow" -> DamageTypes.ARROW;
            case "fall" -> DamageTypes.FALL;
            case "explosion" -> DamageTypes.EXPLOSION;
            case "fire" -> DamageTypes.IN_FIRE;
            default -> throw new IllegalArgumentException("kind: sword, arrow, fall, explosion or fire");
        };
        Entity attacker = arrow == null && (kind.equals("sword") || kind.equals("arrow")) ? target == serverPlayer ? mob : serverPlayer : null;
        DamageSource source = new DamageSource(type, arrow == null ? attacker : arrow, attacker, null);
        LivingDamageEvent event = new LivingDamageEvent(target, source, amount);
        MinecraftForge.EVENT_BUS.post(event);
        target.hurt(source, event.getAmount());
        // The client hears of the hurt as a damage event on its copy, where LivingEntityMixin
        // hands it to the hit tracker.
        Entity clientAttacker = attacker == null ? null : twins.get(attacker.m_19879_());
        VanillaHitTracker.onDamageEvent((LivingEntity) twins.get(target.m_19879_()),
                new DamageSource(type, arrow == null ? clientAttacker : twins.get(arrow.m_19879_()), clientAttacker, null));
        say(String.format("%s hit by %s for %.1f: health %.1f", EntityType.m_20613_(target.m_6095_()).m_135815_(),
                kind, event.getAmount(), target.m_21223_()));
    }

    /** One game tick: the server's entities move, their client copies follow, then the client ticks. */
    private void tick() {
        serverLevel.advanceTime();
        clientLevel.advanceTime();
        for (Entity entity : serverLevel.entities()) {
            entity.m_8119_();
            Entity copy = twins.get(entity.m_19879_());
            if (copy == null) continue;
            copy.m_8119_();
            copy.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
            copy.m_146922_(entity.getYRot());
            if (entity instanceof LivingEntity living && copy instanceof LivingEntity livingCopy) {
                boolean alive = livingCopy.m_6084_();
                livingCopy.m_21153_(living.m_21223_());
                if (alive && !livingCopy.m_6084_() && ModList.get().isLoaded("ragdollified")) {
                    ClientRagdollManager.spawn(livingCopy);
                    say("the " + copy.m_6095_() + " falls as a ragdoll");
                }
            }
        }
        if (ModList.get().isLoaded("ragdollified")) ClientRagdollManager.tick(1);
        mc.setPaused(mc.f_91080_ != null && mc.f_91080_.m_7043_());
        if (mc.f_91080_ != null) mc.f_91080_.m_86600_();
        // The frames between ticks keep the camera at the player's eyes.
        if (mc.f_91074_ != null) mc.f_91063_.m_109153_().m_90584_(mc.f_91074_.m_146892_());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        NetworkEvent.runQueuedWork(LogicalSide.CLIENT);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * One frame: every level stage seen through the player's eyes, with the draws each stage made
     * through the vertex buffers, then the GUI overlays and what they drew.
     */
    private void frame() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0.5f));
        Camera camera = mc.f_91063_.m_109153_();
        camera.m_90584_(player.m_146892_());
        camera.m_90572_(player.getYRot(), player.getXRot());
        Quaternionf view = new Quaternionf().rotateX((float) Math.toRadians(player.getXRot()))
                .rotateY((float) Math.toRadians(player.getYRot() + 180));
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70), 854 / 480f, 0.05f, 256);
        Frustum frustum = new Frustum(new Matrix4f().rotation(view), projection);
        frustum.m_113002_(camera.m_90583_().f_82479_, camera.m_90583_().f_82480_, camera.m_90583_().f_82481_);
        StringBuilder drawn = new StringBuilder();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES && ModList.get().isLoaded("ragdollified")) drawRagdolls();
            long calls = VertexBuffer.drawCalls(), vertices = VertexBuffer.drawnVertices();
            PoseStack pose = new PoseStack();
            pose.m_252781_(view);
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, projection, 0.5f, camera, frustum));
            if (VertexBuffer.drawCalls() > calls) drawn.append(String.format(", %s %d draws of %d vertices", stage,
                    VertexBuffer.drawCalls() - calls, VertexBuffer.drawnVertices() - vertices));
        }
        // The entities, placed from the camera as the level renderer does: each living one through its
        // renderer, dropped items as their renderer draws them; the player, seen in first person,
        // draws no body but the item in hand.
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        Vec3 eye = camera.m_90583_();
        for (Entity entity : clientLevel.entities()) {
            if (entity == player) continue;
            PoseStack pose = new PoseStack();
            pose.m_85837_(entity.m_20185_() - eye.f_82479_, entity.m_20186_() - eye.f_82480_,
                    entity.m_20189_() - eye.f_82481_);
            if (entity instanceof ItemEntity item) dropped(item, pose, buffers);
            else if (entity instanceof LivingEntity living)
                mc.m_91290_().m_114382_(living).m_7392_(living, entity.getYRot(), mc.m_91296_(), pose, buffers, LIGHT);
        }
        held(buffers);
        drawn(buffers);
        GuiGraphics graphics = new GuiGraphics();
        for (IGuiOverlay overlay : overlays) overlay.render(new ForgeGui(), graphics, 0.5f, 854, 480);
        IrisApi.getInstance().loadMaps();
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 0.5f));
        say("frame drawn: " + RenderLevelStageEvent.Stage.values().length + " stages" + drawn);
        say(overlays.size() + " overlays, " + graphics.drawn().size() + " GUI draws" + graphics.drawn().stream()
                .map(d -> "\n  " + d).collect(Collectors.joining()));
    }

    /**
     * A typed command: the client's own commands first (with their errors), the rest, which the
     * client's commands don't know, goes to the server.
     */
    private void command(String text) {
        CommandSourceStack source = new CommandSourceStack(null, player, 0);
        ParseResults<CommandSourceStack> parse = clientCommands.parse(text, source);
        if (parse.getReader().canRead() && parse.getExceptions().isEmpty() || parse.getContext().getNodes().isEmpty()) {
            player.f_108617_.m_246623_(text);
            return;
        }
        int played = mc.m_91106_().played().size();
        execute(clientCommands, text, source);
        mc.m_91106_().played().stream().skip(played).forEach(sound -> say("played " + sound));
    }

    /**
     * What the server does with a command a player sent: runs it as that player, an operator. Of
     * the vanilla commands, it applies those the dev scripts rest on: summon, kill and damage of
     * mobs picked by type, and tp of the player to a spot and a view.
     */
    private void serverCommand(String text) {
        String[] w = text.split(" ");
        if (text.startsWith("summon ")) summon(w);
        else if (text.startsWith("kill @e[")) selected(w[1]).forEach(e -> e.m_21153_(0));
        else if (text.startsWith("damage @e[")) selected(w[1]).forEach(e -> damage(Float.parseFloat(w[2]), w[3].substring(10), e, null));
        else if (text.startsWith("tp @s ") && w.length == 7) for (Entity p : List.of(serverPlayer, player)) {
            p.m_6034_(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            p.m_146922_(Float.parseFloat(w[5]));
            p.m_146926_(Float.parseFloat(w[6]));
        }
        // The game's own commands are not run here, only recorded; the mod's run for real.
        else if (serverCommands.getRoot().getChild(w[0]) == null) say("the server records /" + text);
        else execute(serverCommands, text, new CommandSourceStack(server, serverPlayer, 2));
        NetworkEvent.runQueuedWork(LogicalSide.CLIENT);
    }

    /**
     * The vanilla command the dev scripts' mobs and arrows come from: summon <type> <x> <y> <z>
     * [{Motion:[..],damage:..}], on both sides.
     */
    private void summon(String[] w) {
        EntityType<?> type = EntityType.m_20632_(w[1]).orElse(null);
        Entity onServer = type == null ? null : type.m_20615_(serverLevel);
        if (onServer == null) {
            say("cannot summon " + w[1]);
            return;
        }
        twin(onServer, type.m_20615_(clientLevel), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                Double.parseDouble(w[4]));
        say("summoned " + onServer);
        Matcher m = ARROW.matcher(w[w.length - 1]);
        if (onServer instanceof Projectile && m.find()) fly(onServer, new Vec3(Double.parseDouble(m.group(1)),
                Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3))), Double.parseDouble(m.group(4)));
    }

    private void execute(CommandDispatcher<CommandSourceStack> dispatcher, String text, CommandSourceStack source) {
        try {
            dispatcher.execute(text, source);
        } catch (CommandSyntaxException e) {
            say(e.getMessage());
        }
        source.getFeedback().forEach(f -> say(f.message().getString()));
    }

    /** Full brightness, as packed light. */
    private static final int LIGHT = 15728880;
    /** The mod's render types in a frame's counts: name and texture. */
    private static final Pattern CRUOR_TYPE = Pattern.compile("RenderType\\[(cruor_\\w+):.*Optional\\[([^\\]]+)\\]");

    /**
     * A renderer for a body-shaped mob with a 64 by 64 skin, and its armour layer, which calls
     * what HumanoidArmorLayerMixin adds at the end of each piece.
     */
    private static <T extends LivingEntity> LivingEntityRenderer<T, HumanoidModel<T>> humanoid(String texture) {
        LivingEntityRenderer<T, HumanoidModel<T>> renderer = new LivingEntityRenderer<>(
                new HumanoidModel<>(HumanoidModel.mesh(0, 64, 64)), new ResourceLocation("minecraft", texture));
        renderer.addLayer(new HumanoidArmorLayer<>(renderer, new HumanoidModel<T>(HumanoidModel.mesh(0.5F, 64, 32)),
                new HumanoidModel<T>(HumanoidModel.mesh(1.0F, 64, 32))) {
            @Override
            protected void renderArmorPiece(PoseStack pose, MultiBufferSource buffers, T entity, EquipmentSlot slot,
                                            int light, HumanoidModel<T> model) {
                super.renderArmorPiece(pose, buffers, entity, slot, light, model);
                ArmourWounds.render(this, pose, buffers, entity, slot, light, model);
            }
        });
        return renderer;
    }

    /**
     * A drowned's renderer: the humanoid one and its outer clothing, a slightly larger body drawn
     * through RenderLayer's coloured cutout helper, then what RenderLayerMixin adds at its end.
     */
    private static LivingEntityRenderer<Drowned, HumanoidModel<Drowned>> drowned() {
        LivingEntityRenderer<Drowned, HumanoidModel<Drowned>> renderer = humanoid("textures/entity/zombie/drowned.png");
        HumanoidModel<Drowned> outer = new HumanoidModel<>(HumanoidModel.mesh(0.25F, 64, 64));
        ResourceLocation texture = new ResourceLocation("minecraft", "textures/entity/zombie/drowned_outer_layer.png");
        renderer.addLayer(new RenderLayer<>(renderer) {
            @Override
            public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, Drowned entity, float limbSwing,
                                float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
                renderColoredCutoutModel(outer, texture, pose, buffers, light, entity, 1.0F, 1.0F, 1.0F);
                LayerWounds.render(outer, texture, pose, buffers, entity, light, false);
            }
        });
        return renderer;
    }

    /** Iron armour on the zombie, on both sides. */
    private void armour() {
        Item[] iron = {Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS};
        for (Item piece : iron)
            for (LivingEntity zombie : List.of(mob, clientMob))
                zombie.setItemSlot(((ArmorItem) piece).m_40402_(), new ItemStack(piece));
        say("zombie wears iron armour");
    }

    /** Ends a batch of buffers and says what went into the mod's render types. */
    private void drawn(MultiBufferSource.BufferSource buffers) {
        buffers.m_109911_();
        buffers.drawn().forEach((type, count) -> {
            Matcher m = CRUOR_TYPE.matcher(type.toString());
            if (m.find()) say(m.group(1) + " " + m.group(2) + ": " + count + " vertices, "
                    + texels(ResourceLocation.m_135820_(m.group(2))) + " texels painted");
        });
    }

    /**
     * The player's main-hand item in first person, as the game's ItemInHandRenderer.renderItem
     * draws it, with ItemInHandRendererMixin's calls at its start and end.
     */
    private void held(MultiBufferSource buffers) {
        ItemStack stack = player.m_21205_();
        if (stack.m_41619_()) return;
        ItemDisplayContext context = ItemDisplayContext.FIRST_PERSON_RIGHT_HAND;
        PoseStack pose = new PoseStack();
        ClientBlood.GEAR.heldStart();
        mc.m_91291_().m_269491_(player, stack, context, false, pose, buffers, clientLevel, LIGHT,
                OverlayTexture.f_118083_, player.m_19879_() + context.ordinal());
        ClientBlood.GEAR.heldEnd(player, stack, context, false, pose, buffers, LIGHT);
    }

    /** A dropped item, as the game's ItemEntityRenderer draws it, then ItemEntityRendererMixin's call. */
    private void dropped(ItemEntity item, PoseStack pose, MultiBufferSource buffers) {
        BakedModel model = mc.m_91291_().m_174264_(item.m_32055_(), clientLevel, null, item.m_19879_());
        mc.m_91291_().m_115143_(item.m_32055_(), ItemDisplayContext.GROUND, false, pose, buffers, LIGHT,
                OverlayTexture.f_118083_, model);
        ClientBlood.GEAR.renderDropped(item, model, pose, buffers, LIGHT);
    }

    /** The player drops the held stack: the hand empties and the stack lies a block ahead as an item. */
    private void drop() {
        ItemStack stack = serverPlayer.m_21205_();
        serverPlayer.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        twin(new ItemEntity(serverLevel, 0, 0, 0, stack),
                new ItemEntity(clientLevel, 0, 0, 0, new ItemStack(stack.m_41720_(), stack.getCount())),
                player.m_20185_(), player.m_20186_(), player.m_20189_() + 1);
        say("dropped " + stack);
    }

    /** The player picks up the dropped items: they leave both levels, and the first goes into an empty hand. */
    private void pickup() {
        for (Entity entity : serverLevel.entities()) {
            if (!(entity instanceof ItemEntity item)) continue;
            serverLevel.removeEntity(item.m_19879_());
            clientLevel.removeEntity(item.m_19879_());
            if (!serverPlayer.m_21205_().m_41619_()) continue;
            serverPlayer.setItemSlot(EquipmentSlot.MAINHAND, item.m_32055_());
            player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item.m_32055_().m_41720_(), item.m_32055_().getCount()));
            say("picked up " + item.m_32055_());
        }
    }

    /**
     * The hotbar slot of the held stack, as the game's Gui.renderSlot and GuiGraphics.renderItem
     * draw it, with GuiMixin's calls at the slot's start and end and GuiGraphicsMixin's right
     * after the item.
     */
    private void hotbar() {
        GuiGraphics graphics = new GuiGraphics();
        PoseStack pose = graphics.m_280168_();
        ItemStack stack = player.m_21205_();
        ClientBlood.GEAR.hotbarSlot(true);
        if (!stack.m_41619_()) {
            BakedModel model = mc.m_91291_().m_174264_(stack, clientLevel, player, 1);
            pose.m_85836_();
            pose.m_85837_(127 + 8, 240 - 19 + 8, 150);
            pose.m_85841_(16, -16, 16);
            mc.m_91291_().m_115143_(stack, ItemDisplayContext.GUI, false, pose, graphics.m_280091_(), LIGHT,
                    OverlayTexture.f_118083_, model);
            ClientBlood.GEAR.renderSlot(player, clientLevel, stack, 1, pose, graphics.m_280091_());
            pose.m_85849_();
        }
        ClientBlood.GEAR.hotbarSlot(false);
        say("hotbar slot: " + stack);
        drawn(graphics.m_280091_());
    }

    /** How many texels of a texture held in memory are not clear. */
    public int texels(ResourceLocation location) {
        int n = 0;
        if (mc.m_91097_().m_118506_(location) instanceof DynamicTexture texture && texture.m_117991_() != null) {
            NativeImage image = texture.m_117991_();
            for (int y = 0; y < image.m_85084_(); y++)
                for (int x = 0; x < image.m_84982_(); x++) if (image.m_84985_(x, y) >>> 24 != 0) n++;
        }
        return n;
    }

    /**
     * The game's item renderer with the calls ItemRendererMixin adds: GearBlood's coat capture at
     * the start of render and renderModelLists, its coat draw at the end of renderStatic.
     */
    private static final class HookedItems extends ItemRenderer {
        HookedItems(ModelManager models) {
            super(models);
        }

        @Override
        public void m_269491_(LivingEntity holder, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                              PoseStack pose, MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
            super.m_269491_(holder, stack, context, leftHand, pose, buffers, level, light, overlay, seed);
            if (holder != null) ClientBlood.GEAR.render(holder, stack, context, leftHand, pose, buffers, level, light, overlay, seed);
        }

        @Override
        public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                              MultiBufferSource buffers, int light, int overlay, BakedModel model) {
            if (!ClientBlood.GEAR.coatRender(stack, context, model, pose))
                super.m_115143_(stack, context, leftHand, pose, buffers, light, overlay, model);
        }

        @Override
        public void renderModelLists(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose,
                                     VertexConsumer out) {
            if (!ClientBlood.GEAR.coatModel(model, pose)) super.renderModelLists(model, stack, light, overlay, pose, out);
        }
    }

    /** A part comes off the zombie's ragdoll, or (cut) off the living zombie by the amputation add-on. */
    private void sever(RagdollPart part, boolean alive) {
        int id = clientMob.m_19879_();
        if (alive && ModList.get().isLoaded("ragdollifiedamp") && clientMob.m_6084_()) {
            ClientAmputationState.sever(id, part);
        } else if (alive || RagdollAmputationApi.severPart(id, part, new Vec3(0, 0.3, 0), 2400) == null) {
            say(alive ? "cutting needs ragdollifiedamp loaded and the zombie alive" : "no ragdoll with a " + part);
            return;
        }
        tick();
        say(part + " off: " + ClientBlood.DROPLETS.count() + " droplets");
    }

    /** Drags the zombie's ragdoll by its torso across the floor, a tenth of a block a tick. */
    private void drag(double dx, double dz) {
        ClientRagdoll ragdoll = ClientRagdollManager.get(clientMob.m_19879_());
        if (ragdoll == null) {
            say("no ragdoll to drag");
            return;
        }
        Vector3f torso = ragdoll.pose()[0].position;
        Vec3 from = new Vec3(torso.x, torso.y, torso.z);
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / 0.1), laid = Drags.laid;
        try (var drag = RagdollifiedApi.beginDrag(clientMob.m_19879_(), RagdollPart.TORSO, from).orElseThrow()) {
            for (int i = 1; i <= steps; i++) {
                drag.moveTo(from.m_82520_(dx * i / steps, 0, dz * i / steps));
                tick();
            }
        }
        say("dragged the corpse for " + steps + " ticks: " + (Drags.laid - laid) + " smears");
    }

    /** The ragdolls grow older by that many ticks at once; then 100 game ticks pass. */
    private void age(int ticks) {
        ClientRagdollManager.tick(ticks);
        for (int i = 0; i < 100; i++) tick();
        say(ClientBlood.FLIES.stats());
    }

    /** Iris's shader switch, flipped as its settings would, and a frame drawn through the pack. */
    private void pack(boolean on) {
        if (!ModList.get().isLoaded("iris")) {
            say("iris is not loaded");
            return;
        }
        IrisApi iris = IrisApi.getInstance();
        iris.getConfig().setShadersEnabledAndApply(on);
        if (on) frame();
        int glossy = 0;
        for (AbstractTexture map : iris.specularMaps.values()) {
            NativeImage pixels = ((DynamicTexture) map).m_117991_();
            for (int y = 0; y < pixels.m_85084_(); y++)
                for (int x = 0; x < pixels.m_84982_(); x++) if (pixels.m_84985_(x, y) != 0) glossy++;
        }
        say("shader pack " + (on ? "on" : "off") + ": " + iris.specularMaps.size() + " specular maps, "
                + glossy + " glossy texels");
    }

    /**
     * The player strikes the zombie's ragdoll at the top of its torso (or its newest loose limb),
     * or draws a blade across it with ragdollifiedmc; the start calls what the compat mixins add at
     * the head of the method that takes the blow.
     */
    private void strike(boolean blade, boolean limb) {
        int id = clientMob.m_19879_();
        ClientRagdoll ragdoll = ClientRagdollManager.get(id);
        List<ClientDetachedLimb> limbs = List.copyOf(ClientDetachedLimbManager.getAll());
        if (ragdoll == null || ragdoll.pose()[0] == null || limb && limbs.isEmpty()
                || blade && !ModList.get().isLoaded("ragdollifiedmc")) {
            say("nothing to strike");
            return;
        }
        ClientDetachedLimb loose = limb ? limbs.get(limbs.size() - 1) : null;
        Vector3f at = limb ? loose.getSnapshot().position
                : new Vector3f(ragdoll.pose()[0].position).add(0, ragdoll.pose()[0].halfExtents.y, 0);
        Vec3 eye = player.m_146892_();
        Vec3 push = new Vec3(at.x, at.y, at.z).m_82546_(eye).m_82541_().m_82490_(10);
        int before = ClientBlood.DROPLETS.count();
        if (blade) {
            Corpses.bladeCut(id, eye.f_82479_, eye.f_82480_, eye.f_82481_, push.f_82479_, push.f_82480_, push.f_82481_);
            CorpseHands.bladeCut(id, eye.f_82479_, eye.f_82480_, eye.f_82481_, push.f_82479_, push.f_82480_, push.f_82481_);
        } else {
            MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(0, 1));
            float x = (float) push.f_82479_, y = (float) push.f_82480_, z = (float) push.f_82481_;
            if (limb) {
                Corpses.struckLimb(loose.getLimbId(), x, y, z, at.x, at.y, at.z);
                ClientDetachedLimbManager.enqueueImpulse(loose.getLimbId(), x, y, z, at.x, at.y, at.z);
            } else {
                Corpses.struck(id, x, y, z, true, at.x, at.y, at.z);
                ClientRagdollManager.enqueueImpulse(id, 0, x, y, z, 0, true, at.x, at.y, at.z);
            }
        }
        say((blade ? "cut" : "hit") + " the " + (limb ? "limb" : "corpse") + ": "
                + (ClientBlood.DROPLETS.count() - before) + " droplets");
    }

    /**
     * Ragdollified draws its ragdolls with the entities; the start calls what the compat mixins add
     * to that: the wounded skin over the one VisualHealthCompat picks, the buffer the renderer asks
     * for, and the end of the body.
     */
    private void drawRagdolls() {
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        for (int id : RagdollifiedApi.getRagdollIds()) {
            Entity body = clientLevel.m_6815_(id);
            if (body == null) continue;
            ResourceLocation skin = mc.m_91290_().m_114382_(body).m_5478_(body);
            ResourceLocation drawn = VisualHealthCompat.texture(id, skin);
            ResourceLocation wounded = CorpseSkins.texture(id, drawn);
            if (wounded != null) drawn = wounded;
            RagdollWounds.drawing(id, skin, drawn);
            RagdollWounds.buffer(buffers, RenderType.m_110458_(drawn));
            RagdollWounds.finish();
        }
        buffers.m_109911_();
    }

    /** A TacZ gun in the player's hand. */
    private void gun() {
        if (!ModList.get().isLoaded("tacz")) {
            say("tacz is not loaded");
            return;
        }
        ItemStack gun = new ItemStack(new Gun());
        player.setItemSlot(EquipmentSlot.MAINHAND, gun);
        serverPlayer.setItemSlot(EquipmentSlot.MAINHAND, gun);
        say("holding a gun: " + (DamageCategory.isGun(gun) ? "counts as a gun" : "not a gun"));
    }

    private static final class Gun extends Item implements IGun {
        Gun() {
            super("tacz:modern_kinetic_gun");
        }
    }

    /**
     * The zombie walks along the floor by dx, dz, evenly over the ticks, facing where it goes. Its
     * feet that stepped in wet blood leave prints.
     */
    private void walk(double dx, double dz, int ticks) {
        int stains = ClientBlood.STAINS.count(), feet = 0;
        mob.m_146922_((float) Math.toDegrees(Math.atan2(-dx, dz)));
        mob.f_20883_ = clientMob.f_20883_ = mob.getYRot();
        for (int i = 0; i < ticks; i++) {
            mob.m_6034_(mob.m_20185_() + dx / ticks, mob.m_20186_(), mob.m_20189_() + dz / ticks);
            tick();
            feet = Math.max(feet, ClientBlood.FOOTPRINTS.count());
        }
        say(String.format("zombie walked to %.1f %.1f %.1f: %d bloody feet, %+d stains", mob.m_20185_(),
                mob.m_20186_(), mob.m_20189_(), feet, ClientBlood.STAINS.count() - stains));
    }

    /** A block changes in the world (a name such as stone, air, grass or water); the client gets the update. */
    private void block(BlockPos pos, String name) {
        String id = name.contains(":") ? name : "minecraft:" + name;
        BlockState state = Blocks.AIR.m_49966_();
        for (int i = 1; !id.equals(state.m_60734_().id()); i++) {
            state = Block.m_49803_(i);
            if (state == Blocks.AIR.m_49966_()) throw new IllegalArgumentException("no block " + id);
        }
        BlockState old = serverLevel.setBlock(pos, state);
        // What ClientLevelMixin does as the client level takes the block update.
        ClientBlood.blockChanged(pos, old, state);
        say("block at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + ": "
                + old.m_60734_().id() + " -> " + id);
    }

    /**
     * A tick, then what the open screen shows: its title, a line for each row (its label, then
     * its controls) and its own buttons. [a button], (off) when it can't be pressed, {a text box},
     * (red) when its text is not accepted.
     */
    private void gui() {
        tick();
        Screen screen = mc.f_91080_;
        if (screen == null) {
            say("no screen open");
            return;
        }
        say(screen.m_96636_().getString());
        StringBuilder buttons = new StringBuilder();
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof AbstractWidget widget) buttons.append(' ').append(describe(widget));
            if (!(child instanceof ContainerObjectSelectionList<?> list)) continue;
            for (ContainerObjectSelectionList.Entry<?> row : list.m_6702_()) {
                String label = label(row);
                StringBuilder shown = new StringBuilder(label == null ? " " : "  " + label + ":");
                for (GuiEventListener control : row.m_6702_()) shown.append(' ').append(describe((AbstractWidget) control));
                say(shown.toString());
            }
        }
        say(buttons.toString());
    }

    private static String describe(AbstractWidget widget) {
        if (widget instanceof EditBox box) return "{" + box.m_94155_() + "}" + (box.textColor() == 0xE0E0E0 ? "" : "(red)");
        return "[" + widget.m_6035_().getString() + "]" + (widget.f_93623_ ? "" : "(off)");
    }

    /** A row's label: the text it draws before its controls, if it draws more than they do. */
    private static String label(ContainerObjectSelectionList.Entry<?> row) {
        GuiGraphics graphics = new GuiGraphics();
        row.m_6311_(graphics, 0, 0, 0, 340, 20, -1, -1, false, 0);
        List<String> drawn = graphics.drawn();
        return drawn.size() > row.m_6702_().size() ? drawn.get(0).substring(5) : null;
    }

    /** The control a label names on the open screen: a button by its text, or the first control of a row by its label. */
    private AbstractWidget widget(String label) {
        String name = label.trim().replace('_', ' ');
        for (GuiEventListener child : mc.f_91080_.m_6702_()) {
            if (child instanceof AbstractWidget widget && widget.m_6035_().getString().equalsIgnoreCase(name)) return widget;
            if (child instanceof ContainerObjectSelectionList<?> list) for (ContainerObjectSelectionList.Entry<?> row : list.m_6702_()) {
                List<? extends GuiEventListener> controls = row.m_6702_();
                if (name.equalsIgnoreCase(label(row))) return (AbstractWidget) controls.get(0);
                for (GuiEventListener control : controls)
                    if (((AbstractWidget) control).m_6035_().getString().equalsIgnoreCase(name)) return (AbstractWidget) control;
            }
        }
        throw new IllegalArgumentException("nothing called " + name + " on the screen");
    }

    /** Opens or closes the debug screen; open, it shows the game's left lines as listeners left them. */
    private void debug() {
        mc.f_91066_.f_92063_ = !mc.f_91066_.f_92063_;
        if (!mc.f_91066_.f_92063_) {
            say("debug screen closed");
            return;
        }
        int entities = clientLevel.entities().size();
        List<String> left = new ArrayList<>(List.of("Minecraft 1.20.1 (start)", "Integrated server",
                "E: " + entities + "/" + entities + ", B: 0, SD: 12", "P: 0. T: " + entities,
                String.format("XYZ: %.3f / %.5f / %.3f", player.m_20185_(), player.m_20186_(), player.m_20189_())));
        MinecraftForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.DebugText(left));
        left.forEach(this::say);
    }

    /**
     * Another mod's lens over the player's view: cover it for a moment, send a drop at the player's
     * eye (right and up of the view centre, in blocks), or take the splats that landed on it.
     */
    private void lens(String what, double right, double up) {
        switch (what) {
            case "cover" -> LensBlood.cover();
            case "drop" -> {
                Vec3 look = player.m_20252_(1), side = look.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                Vec3 at = player.m_146892_().m_82549_(look.m_82490_(0.2)).m_82549_(side.m_82490_(right))
                        .m_82549_(side.m_82537_(look).m_82541_().m_82490_(up));
                say(LensBlood.drop(player, at, look.m_82490_(-0.3), 0.05f, 0x8A0303, 0x3A0A0A) ? "the drop hit the lens" : "the drop missed");
            }
            default -> {
                List<float[]> splats = LensBlood.take();
                if (splats.isEmpty()) say("no splats on the lens");
                splats.forEach(s -> say(String.format("splat at %.2f %.2f, size %.2f, amount %.2f",
                        s[LensBlood.X], s[LensBlood.Y], s[LensBlood.SIZE], s[LensBlood.AMOUNT])));
            }
        }
    }

    /** The player leaves the world: Forge's logging-out event, then the client has no level. */
    private void leave() throws IOException {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.m_6846_().remove(serverPlayer);
        mc.f_91073_ = null;
        mc.f_91074_ = null;
        mc.setConnection(null);
        tick();
        say("left the world");
        if (Files.isDirectory(dir.resolve("cruor"))) try (Stream<Path> files = Files.walk(dir.resolve("cruor"))) {
            files.filter(Files::isRegularFile).forEach(f -> say("saved " + dir.relativize(f) + " (" + f.toFile().length() + " bytes)"));
        }
    }

    /** The player joins the world again; the first tick in it brings back its blood. */
    private void join() {
        server.m_6846_().add(serverPlayer);
        mc.setConnection(player.f_108617_);
        mc.f_91073_ = clientLevel;
        mc.f_91074_ = player;
        tick();
        say("joined the world: " + ClientBlood.STAINS.count() + " stains");
    }

    private static final Pattern ARROW = Pattern.compile("Motion:\\[([-\\d.]+)d,([-\\d.]+)d,([-\\d.]+)d\\],damage:([\\d.]+)d");

    /**
     * An arrow's first tick in a straight line: a living body it crosses takes its damage times its
     * speed, rounded up, as the game's arrows deal.
     */
    private void fly(Entity arrow, Vec3 motion, double damage) {
        arrow.setDeltaMovement(motion);
        twins.get(arrow.m_19879_()).setDeltaMovement(motion);
        Vec3 from = arrow.m_20182_(), to = from.m_82549_(motion);
        for (Entity e : serverLevel.entities()) {
            if (e instanceof LivingEntity body && body != serverPlayer && body.m_6084_() && e.m_20191_().m_82371_(from, to).isPresent()) {
                damage((float) Math.ceil(motion.m_82553_() * damage), "arrow", body, arrow);
                return;
            }
        }
    }

    /** The living entities an @e[type=...] selector picks on the server (! for all but that type), nearest first. */
    private List<LivingEntity> selected(String selector) {
        Matcher m = Pattern.compile("type=(!?)([\\w:]+)").matcher(selector);
        m.find();
        return serverLevel.entities().stream().filter(e -> e instanceof LivingEntity l && l.m_6084_()
                        && EntityType.m_20613_(e.m_6095_()).toString().equals(m.group(2)) != m.group(1).equals("!"))
                .map(e -> (LivingEntity) e).sorted(Comparator.comparingDouble(e -> e.m_20280_(serverPlayer)))
                .limit(selector.contains("limit=1") ? 1 : Long.MAX_VALUE).toList();
    }

    public static void main(String[] args) throws Exception {
        Start start = new Start(Path.of(System.getProperty("cruor.dir", "run")));
        System.out.println("Cruor started. Actions: damage <amount> [sword|arrow|fall|explosion|fire] [me|drowned], "
                + "tick [n], frame, stats, walk <dx> <dz> [ticks], block <x> <y> <z> <block>, leave, join, config, "
                + "click <label>, type <label> <text>, done, debug, lens cover|drop [right up]|take, armour, drop, pickup, hotbar, "
                + "sever|cut <part>, drag <dx> <dz>, age <ticks>, pack [on|off], gun, hit [limb], "
                + "blade, /<command>, quit. Other mods from the launch: -Dcruor.mods=<id>,...");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; start.mc.running() && (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            try {
                System.out.print(start.run(line));
            } catch (RuntimeException e) {
                System.out.println("error: " + e);
            }
        }
    }
}
