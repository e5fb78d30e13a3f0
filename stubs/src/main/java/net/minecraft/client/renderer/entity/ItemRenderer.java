/* Stand-in for Minecraft's ItemRenderer: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Item models by item, as the host sets them (the missing model otherwise), drawn quad by quad
 * in white with their atlas UVs; no display transforms are applied.
 */
public class ItemRenderer {
    private static final ResourceLocation ATLAS = new ResourceLocation("minecraft", "textures/atlas/blocks.png");

    private final ModelManager models;
    private final Map<Item, BakedModel> byItem = new HashMap<>();
    private final RandomSource random = RandomSource.m_216327_();

    public ItemRenderer(ModelManager models) {
        this.models = models;
    }

    /** Host hook. */
    public void setModel(Item item, BakedModel model) {
        byItem.put(item, model);
    }

    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        BakedModel model = byItem.get(stack.m_41720_());
        return model != null ? model : models.m_119409_();
    }

    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                          PoseStack pose, MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
        if (!stack.m_41619_()) {
            m_115143_(stack, context, leftHand, pose, buffers, light, overlay, m_174264_(stack, level, entity, seed));
        }
    }

    public void m_115143_(ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay, BakedModel model) {
        if (stack.m_41619_() || model.m_7521_()) {
            return;
        }
        for (BakedModel pass : model.getRenderPasses(stack, true)) {
            renderModelLists(pass, stack, light, overlay, pose, buffers.m_6299_(RenderType.m_110458_(ATLAS)));
        }
    }

    /** Draws one model's quads, every side's and the sideless ones. */
    public void renderModelLists(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose,
                                 VertexConsumer out) {
        for (Direction side : Direction.values()) {
            random.m_188584_(42L);
            emit(model, side, pose, out, light, overlay);
        }
        random.m_188584_(42L);
        emit(model, null, pose, out, light, overlay);
    }

    /**
     * Host hook: an item model as the game generates one from an item's sprite, reduced to its
     * front and back faces over the unit square. The game's item textures are not here, so the
     * sprite (named as the game names it, on a 16 by 16 atlas of its own) is a blank opaque
     * stroke from the lower left to the upper right, the way a sword or a tool lies in its own.
     */
    public static BakedModel generated(ResourceLocation spriteName) {
        NativeImage image = new NativeImage(16, 16, false);
        for (int x = 0; x < 16; x++) {
            image.m_84988_(x, 15 - x, 0xFFFFFFFF);
            if (x < 15) {
                image.m_84988_(x, 14 - x, 0xFFFFFFFF);
            }
        }
        TextureAtlasSprite sprite = new TextureAtlasSprite(ATLAS, new SpriteContents(spriteName, image), 16, 16, 0, 0);
        List<BakedQuad> quads = List.of(face(sprite, 8.5F / 16, Direction.SOUTH), face(sprite, 7.5F / 16, Direction.NORTH));
        return new BakedModel() {
            @Override
            public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random) {
                return side == null ? quads : List.of();
            }

            @Override
            public boolean m_7521_() {
                return false;
            }

            @Override
            public TextureAtlasSprite m_6160_() {
                return sprite;
            }
        };
    }

    /** One face of a generated item at depth z: x and y run over 0..1, the sprite upright on it. */
    private static BakedQuad face(TextureAtlasSprite sprite, float z, Direction facing) {
        float[][] corners = {{0, 1}, {0, 0}, {1, 0}, {1, 1}};
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            // The back face runs round the other way, so it faces out too.
            float[] c = corners[facing == Direction.SOUTH ? i : 3 - i];
            data[i * 8] = Float.floatToRawIntBits(c[0]);
            data[i * 8 + 1] = Float.floatToRawIntBits(c[1]);
            data[i * 8 + 2] = Float.floatToRawIntBits(z);
            data[i * 8 + 3] = -1;
            data[i * 8 + 4] = Float.floatToRawIntBits(Mth.m_14179_(c[0], sprite.m_118409_(), sprite.m_118410_()));
            data[i * 8 + 5] = Float.floatToRawIntBits(Mth.m_14179_(1 - c[1], sprite.m_118411_(), sprite.m_118412_()));
        }
        return new BakedQuad(data, -1, facing, sprite, true);
    }

    private void emit(BakedModel model, Direction side, PoseStack pose, VertexConsumer out, int light, int overlay) {
        Matrix4f matrix = pose.m_85850_().m_252922_();
        Matrix3f normals = pose.m_85850_().m_252943_();
        Vector3f position = new Vector3f();
        Vector3f normal = new Vector3f();
        for (BakedQuad quad : model.m_213637_(null, side, random)) {
            int[] data = quad.m_111303_();
            Direction facing = quad.m_111306_();
            normal.set(facing.m_122429_(), facing.m_122430_(), facing.m_122431_()).mul(normals);
            for (int i = 0; i < 4; i++) {
                int at = i * 8;
                position.set(Float.intBitsToFloat(data[at]), Float.intBitsToFloat(data[at + 1]),
                        Float.intBitsToFloat(data[at + 2]));
                matrix.transformPosition(position);
                out.m_5954_(position.x, position.y, position.z, 1.0F, 1.0F, 1.0F, 1.0F,
                        Float.intBitsToFloat(data[at + 4]), Float.intBitsToFloat(data[at + 5]),
                        overlay, light, normal.x, normal.y, normal.z);
            }
        }
    }
}
