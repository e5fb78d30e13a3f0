/* Stand-in for Minecraft's Minecraft: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * The client: holds the level, the player, the open screen and the client's services. The host
 * creates one with {@link #Minecraft(File)}, which becomes the instance, and sets the rest
 * through the public fields and the setters marked as host hooks.
 */
public class Minecraft {
    private static Minecraft instance;

    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    public final Options f_91066_ = new Options();
    public final File f_91069_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public final Font f_91062_ = new Font();

    private final Thread thread = Thread.currentThread();
    private final Profiler profiler = new Profiler();
    private final TextureManager textures = new TextureManager();
    private final ModelManager models = new ModelManager();
    private final BlockRenderDispatcher blocks = new BlockRenderDispatcher(models);
    private final EntityRenderDispatcher entities = new EntityRenderDispatcher();
    private ItemRenderer items = new ItemRenderer(models);
    private final SoundManager sounds = new SoundManager();
    private final RenderTarget target = new RenderTarget(854, 480);
    private final Window window = new Window();
    private ResourceManager resources;
    private PackRepository packs;
    private IntegratedServer server;
    private ServerData serverData;
    private ClientPacketListener connection;
    private boolean paused;
    private float partialTick;
    private boolean running = true;
    private int guiWidth = 427;
    private int guiHeight = 240;

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public boolean m_91104_() {
        return paused;
    }

    public ProfilerFiller m_91307_() {
        return profiler;
    }

    public IntegratedServer m_91092_() {
        return server;
    }

    public ServerData m_91089_() {
        return serverData;
    }

    public ClientPacketListener m_91403_() {
        return connection;
    }

    public ModelManager m_91304_() {
        return models;
    }

    public BlockRenderDispatcher m_91289_() {
        return blocks;
    }

    public ResourceManager m_91098_() {
        return resources;
    }

    public PackRepository m_91099_() {
        return packs;
    }

    public TextureManager m_91097_() {
        return textures;
    }

    public EntityRenderDispatcher m_91290_() {
        return entities;
    }

    public ItemRenderer m_91291_() {
        return items;
    }

    /** The partial tick of the frame being drawn. */
    public float m_91296_() {
        return partialTick;
    }

    public SoundManager m_91106_() {
        return sounds;
    }

    public RenderTarget m_91385_() {
        return target;
    }

    /** Named as the dev scripts call it. */
    public Window getWindow() {
        return window;
    }

    /** Asks the game to stop; the host sees it through {@link #running()}. */
    public void m_91395_() {
        running = false;
    }

    /** Reloads the resources: the models are rebuilt. */
    public CompletableFuture<Void> m_91391_() {
        try {
            models.reload();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /** Whether the caller runs on the thread that created the client. */
    public boolean m_18695_() {
        return Thread.currentThread() == thread;
    }

    /** Opens a screen (null closes it), removing the old one and initialising the new one. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            screen.m_6575_(this, guiWidth, guiHeight);
        }
    }

    /** Host hook. */
    public void setResourceManager(ResourceManager resources) {
        this.resources = resources;
    }

    /** Host hook. */
    public void setPackRepository(PackRepository packs) {
        this.packs = packs;
    }

    /** Host hook: the integrated server, or null when playing on a remote server. */
    public void setSingleplayerServer(IntegratedServer server) {
        this.server = server;
    }

    /** Host hook: the connection to the server, or null when not connected. */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** Host hook. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** Host hook: the item renderer, made by the host. */
    public void setItemRenderer(ItemRenderer items) {
        this.items = items;
    }

    /** Host hook: false once the game was asked to stop. */
    public boolean running() {
        return running;
    }

    /** A profiler that only keeps the sections open. */
    public static final class Profiler implements ProfilerFiller {
        private final Deque<String> open = new ArrayDeque<>();

        @Override
        public void m_6180_(String name) {
            open.addLast(name);
        }

        @Override
        public void m_7238_() {
            if (open.isEmpty()) {
                throw new IllegalStateException("Tried to pop one too many profiler sections");
            }
            open.removeLast();
        }
    }
}
