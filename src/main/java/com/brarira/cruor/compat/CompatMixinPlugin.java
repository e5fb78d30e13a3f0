/*
 * Decides whether each compat mixin applies, going by the mixin's class name alone. For a name
 * under com.brarira.cruor.compat., the text up to the next dot is taken as a mod id and looked up
 * in the loading mod list. A missing mod, or an empty segment, skips the mixin. The legacy
 * Ragdollified limb mixin is also checked by reading its target's bytecode for renderDetachedLimb
 * with one exact descriptor. The other callbacks are empty or return null, so the plugin adds no
 * mixins and does nothing around applying them.
 */
package com.brarira.cruor.compat;

import java.util.List;
import java.util.Set;

import net.minecraftforge.fml.loading.LoadingModList;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * Applies a compat mixin only when the mod named by the first package segment
 * after {@code compat.} is loaded; the legacy limb mixin also needs its target
 * method to exist.
 */
public final class CompatMixinPlugin implements IMixinConfigPlugin {

    private static final String PACKAGE = "com.brarira.cruor.compat.";

    private static final String LEGACY_LIMBS = PACKAGE + "ragdollified.mixin.ClientRagdollRendererLegacyMixin";
    private static final String LEGACY_LIMB_DESC = "(Lcom/brarira/ragdollified/client/ClientDetachedLimb;Lcom/brarira/ragdollified/RagdollTransform;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V";

    @Override
    public void onLoad(String mixinPackage) {}

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        if (!mixinClassName.startsWith(PACKAGE)) return false;
        // For example, ...compat.ragdollified.mixin.X leaves ragdollified.mixin.X here, and the id
        // becomes ragdollified.
        var rest = mixinClassName.substring(PACKAGE.length());
        var end = rest.indexOf('.');
        // end is -1 when no dot follows and 0 when the segment is empty. Both cases reject the
        // mixin before the mod list is asked.
        if (end <= 0 || LoadingModList.get().getModFileById(rest.substring(0, end)) == null) return false;
        // The legacy limb mixin needs renderDetachedLimb with exactly this signature.
        if (mixinClassName.equals(LEGACY_LIMBS)) return hasMethod(targetClassName, "renderDetachedLimb", LEGACY_LIMB_DESC);
        return true;
    }

    private static boolean hasMethod(String className, String name, String desc) {
        try {
            ClassNode node = MixinService.getService().getBytecodeProvider().getClassNode(className, false);
            for (MethodNode method : node.methods) {
                // Name and descriptor must both match, so an overload with other parameters does
                // not count.
                if (method.name.equals(name) && method.desc.equals(desc)) return true;
            }
            return false;
        } catch (Exception e) {
            // Unreadable means not there.
            return false;
        }
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {}

    @Override
    public List<String> getMixins() {
        // Returning null adds no mixins beyond those the config declares.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {}
}
