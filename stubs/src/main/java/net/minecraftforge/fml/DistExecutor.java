/* Stand-in for Forge's DistExecutor: a plain replacement with only what Cruor calls; not Forge's code. */
package net.minecraftforge.fml;

import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class DistExecutor {
    private DistExecutor() {
    }

    /** Runs the supplied runnable only on the given physical side ({@link FMLEnvironment#dist}). */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (FMLEnvironment.dist == dist) {
            toRun.get().run();
        }
    }
}
