/*
 * Turns wet blood underfoot into trails of prints. Each tick scans the level's living entities
 * within render distance of the camera, and one that stands in a live pool, or moves over a large
 * enough wet splat, gets or refreshes a Walker keyed by its entity id. Walkers add up horizontal
 * distance between ticks, and at each full stride step() casts down at an alternating foot offset,
 * asks the Splatter to stamp a print and plays a squelch. The walkers map is the only state kept
 * across ticks; it is capped at MAX_WALKERS and emptied when footprints are disabled or clear() is
 * called.
 */
package com.brarira.cruor.client.sim;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.CruorSounds;
import com.brarira.cruor.client.decal.Stain;
import com.brarira.cruor.client.decal.StainSprites;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Parrot;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Blood footprints: a creature walking through a wet {@link Stain} leaves
 * tracks where its feet step, stamped from the matching {@code print_*}
 * sprite family.
 *
 * <p>Each soaked mob gets a walker with a short budget of steps stamped at its
 * stride, alternating feet; the walker is dropped once its steps run out or
 * its entity is gone.
 */
public final class Footprints {
  /**
   * Cap on tracked walkers. Once it is reached, a newly soaked mob gets no trail until an existing
   * walker runs out of steps or is pruned.
   */
  private static final int MAX_WALKERS = 64;
  /** Texel size passed to every footprint stamp. */
  private static final float SMOOTH_TEXEL = 1 / 64f;

  /** Minimum splat size probed for under the feet of a moving mob. */
  private static final float MIN_SPLAT = 0.2f;
  /**
   * Stain area that counts as "fully soaked" for print weight; smaller
   * splats print proportionally fainter and shorter trails.
   */
  private static final float FULL_SPLAT = 0.8f;

  /**
   * Per-entity trail state. Stride and gauge are fixed from the entity's size when the walker is
   * created. The field left counts the steps still to print out of total, and right flips after
   * every attempted step so the feet alternate.
   */
  private static final class Walker {
    final boolean upright;
    final String family;
    final float stride;
    final float gauge;
    double lastX, lastZ;
    float travelled;
    int left, total;
    /** Weight of the current trail (0 faint … 1 fully soaked). */
    float load;
    boolean right;
    /**
     * Copied from the pool on each reload and passed unchanged to every stamp.
     */
    int color, dried;

    Walker(LivingEntity entity) {
      float width = entity.m_20205_(), height = entity.m_20206_();
      String kind = family(entity);
      this.upright = kind.equals("print_shoe");
      this.family = kind;
      // Example: an upright walker of height 1.8 gets stride max(0.4, 0.576) = 0.576. A
      // non-upright one of width 0.9 gets max(0.28, 0.63) = 0.63.
      this.stride = upright ? Math.max(0.4f, height * 0.32f) : Math.max(0.28f, width * 0.7f);
      this.gauge = width * (upright ? 0.2f : 0.28f);
    }
  }

  /**
   * Keyed by entity id. An entry lives from the tick a pool loads it until its steps run out or,
   * on the periodic sweep, its id no longer resolves in the level.
   */
  private final Int2ObjectMap<Walker> walkers = new Int2ObjectOpenHashMap<>();

  public int count() {
    return walkers.size();
  }

  public void tick(ClientLevel level, VoxelCollider collider,
                   Splatter splatter, long now, Vec3 camera) {
    // Disabling footprints drops every trail at once, so re-enabling starts fresh.
    if (!CruorClientConfig.FOOTPRINTS.get()) {
      walkers.clear();
      return;
    }
    List<Stain> pools = splatter.wetPools();
    double range = CruorClientConfig.RENDER_DISTANCE.get();

    for (Entity entity : level.m_104735_()) {
      if (!(entity instanceof LivingEntity living)) continue;
      // Distance is compared squared against the configured render distance, which avoids a square
      // root per entity.
      if (living.m_5833_() || !living.m_6084_()
          || entity.m_20238_(camera) > range * range) continue;
      // A null family (slimes) means the entity never prints and never gets a walker.
      if (family(living) == null) continue;

      Walker walker = walkers.get(entity.m_19879_());
      // Only a grounded mob looks for a pool, and the pool scan is skipped entirely when there are
      // no wet pools.
      Stain pool = pools.isEmpty() || !living.m_20096_() ? null : poolUnder(pools, living, now);
      /* Without a pool underfoot, a moving mob on the ground probes for a
       * wet splat; its area scales how strongly the trail loads. */
      float load = 1f;
      if (pool == null && living.m_20096_() && moved(living)) {
        pool = splatter.wetSplat(living.m_20185_(), living.m_20186_(), living.m_20189_(),
            living.m_20205_() * 0.3, MIN_SPLAT);
        if (pool != null) load = Math.min(1f, pool.area() / FULL_SPLAT);
      }
      if (pool != null) {
        if (walker == null) {
          if (walkers.size() >= MAX_WALKERS) continue;
          walker = new Walker(living);
          walkers.put(entity.m_19879_(), walker);
        }
        // Example: with prints and FOOTPRINT_STEPS both 1, an upright walker gets total 8. A load
        // of 0.5 then seeds round(8 * 0.5) = 4 steps, and both counts are floored at 2.
        int total = Math.max(2,
            Math.round((walker.upright ? 8 : 10) * CruorClientConfig.preset().prints
                * CruorClientConfig.FOOTPRINT_STEPS.get().floatValue()));
        /* A lighter load seeds proportionally fewer steps. */
        int steps = Math.max(2, Math.round(total * load));
        // A touch reloads the trail only when fully loaded or when it would add steps. Otherwise a
        // walker that already has more steps falls through to the stride logic below. A reloading
        // tick prints nothing because of the continue.
        if (load >= 1f || steps > walker.left) {
          /* A heavier step reloads the trail. */
          walker.load = walker.left > 0 ? Math.max(walker.load, load) : load;
          /* Splash only on a fresh trail, not a mid-trail reload. */
          if (load >= 1f && (walker.left < walker.total / 2 || walker.total == 0)) {
            splash(level, living);
          }
          // Never shortens a trail already in progress. Total is reset to the new count, so the
          // fade fraction in step() restarts at 1.
          walker.left = walker.total = Math.max(walker.left, steps);
          walker.color = pool.color;
          walker.dried = pool.dried;
          // Resetting the last position keeps distance from being counted across the reload.
          walker.lastX = living.m_20185_();
          walker.lastZ = living.m_20189_();
          /* Start at least half a stride into the step so the first print lands soon. */
          walker.travelled = Math.max(walker.travelled, walker.stride * 0.5f);
          continue;
        }
      }

      if (walker == null) continue;
      double dx = living.m_20185_() - walker.lastX;
      double dz = living.m_20189_() - walker.lastZ;
      walker.lastX = living.m_20185_();
      walker.lastZ = living.m_20189_();
      double moved = Math.sqrt(dx * dx + dz * dz);
      // The last position is updated before this check, so after a jump in position the next tick
      // measures from the new spot.
      if (moved > 2.0) continue; // teleport, leave no trail across the map
      if (!living.m_20096_()) continue; // jumps and falls leave no prints
      walker.travelled += moved;
      if (walker.travelled < walker.stride) continue;
      // Subtracting rather than zeroing carries leftover distance into the next stride. Still, at
      // most one print is made per tick, even if the move covered several strides.
      walker.travelled -= walker.stride;

      step(level, collider, splatter, living, walker);
      // The step counts even when step() found no floor, so a trail over gaps ends sooner.
      if (--walker.left <= 0) walkers.remove(entity.m_19879_());
    }

    // When now is a multiple of 40, walkers whose entity id no longer resolves are dropped. The
    // loop above never visits those entities, so they would otherwise stay until clear().
    if (now % 40L == 0L) {
      walkers.int2ObjectEntrySet().removeIf(entry -> level.m_6815_(entry.getIntKey()) == null);
    }
  }

  /**
   * Places one print at the current foot. It offsets sideways by gauge, perpendicular to the
   * facing, then sweeps from 0.25 above to 0.4 below the feet. It stamps only on a sweep result of
   * 1 that hit an upward face; on a miss the foot still flips.
   */
  private void step(Level level, VoxelCollider collider, Splatter splatter,
                    LivingEntity living, Walker walker) {
    // Converts the facing from degrees to radians; (fx, fz) is the forward vector used for the
    // print angle.
    float yaw = living.f_20883_ * 0.017453292f;
    float fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
    float side = walker.right ? 1f : -1f;
    // (cos, sin) is perpendicular to the forward vector (-sin, cos), and side flips its sign, so
    // the two feet land on opposite sides of the body, gauge away from its centre.
    double x = living.m_20185_() - Mth.m_14089_(yaw) * walker.gauge * side;
    double z = living.m_20189_() - Mth.m_14031_(yaw) * walker.gauge * side;
    if (collider.sweep(level, x, living.m_20186_() + 0.25, z, x, living.m_20186_() - 0.4, z) != 1
        || collider.hitFace != Direction.UP) {
      walker.right = !walker.right;
      return;
    }
    StainSprites.Set sprites = StainSprites.current();
    if (sprites == null) return;
    /* Pixel sprites snap the print angle to quarter turns. */
    float angle = (float) Math.atan2(fx, -fz);
    // 1.5707964 is π/2, so the angle is rounded to the nearest multiple of 90 degrees.
    if (sprites.pixel) angle = Math.round(angle / 1.5707964f) * 1.5707964f;
    /* Prints fade over the trail: the last steps sit thinner. */
    float left = (float) walker.left / walker.total;
    // Prints use detail 3 while more than 30% of the trail remains, then 2.
    int detail = left > 0.3f ? 3 : 2;
    /* Upright walkers use a separate sprite per foot. */
    String family = walker.upright
        ? walker.family + (walker.right ? "_r" : "_l") : walker.family;
    /* Wide creatures stamp the bigger hoof print. */
    if ((family.equals("print_hoof") || family.equals("print_paw"))
        && living.m_20205_() >= 1.1f) family = "print_hoof_big";
    // Applied after the per-foot and big-hoof choices, so square() sees the final family name.
    if (CruorClientConfig.FOOTPRINT_SHAPE.get() == CruorClientConfig.PrintShape.SQUARE) {
      family = square(family);
    }
    /* Opacity follows the trail's load and how far along the trail is. */
    splatter.footprint(level, collider, x, collider.hitY, z, angle, family,
        detail, SMOOTH_TEXEL, walker.color, walker.dried,
        0.95f * (0.35f + 0.65f * walker.load) * (0.45f + 0.55f * left));
    // Example: load 0.5 with half the trail left gives alpha 0.95 * 0.675 * 0.725 ≈ 0.465 and a
    // squelch wetness of 0.5 * 0.7 = 0.35.
    squelch(level, living, x, collider.hitY, z, walker.load * (0.4f + 0.6f * left));
    walker.right = !walker.right;
  }

  /**
   * Compares against f_19854_/f_19856_. The 1.0e-4 threshold is on the squared distance, so the
   * mob must have shifted more than 0.01 blocks horizontally.
   */
  private static boolean moved(LivingEntity living) {
    double dx = living.m_20185_() - living.f_19854_;
    double dz = living.m_20189_() - living.f_19856_;
    return dx * dx + dz * dz > 1.0e-4;
  }

  /**
   * The live wet pool under the mob's feet: within 0.2 blocks vertically and
   * inside the pool's level-scaled reach, or {@code null}.
   */
  private static Stain poolUnder(List<Stain> pools, LivingEntity living, long now) {
    // Returns the first match in list order, even if a later pool is closer.
    for (Stain pool : pools) {
      if (pool.isDead() || Math.abs(pool.y - living.m_20186_()) > 0.2) continue;
      /* Reach shrinks with the pool's level; a nearly gone pool leaves no prints. */
      float reach = pool.level(now) * 0.8f;
      // Example: a pool at level 0.1 gives reach 0.08, which is below 0.12 and so is skipped.
      if (reach < 0.12f) continue;
      double dx = pool.x - living.m_20185_(), dz = pool.z - living.m_20189_();
      if (dx * dx + dz * dz < reach * reach) return pool;
    }
    return null;
  }

  /** The splash of a foot stepping into a fresh pool. */
  private static void splash(Level level, LivingEntity living) {
    float volume = 0.18f * CruorClientConfig.volume(CruorClientConfig.STEP_VOLUME);
    // Written as !(volume > 0f), so a NaN volume is rejected too.
    if (!(volume > 0f)) return;
    // A null pick plays nothing.
    SoundEvent sound = CruorSounds.Kind.STEP.pick(living.m_217043_());
    if (sound == null) return;
    level.m_7785_(living.m_20185_(), living.m_20186_(), living.m_20189_(), sound,
        SoundSource.NEUTRAL, volume,
        0.75f + living.m_217043_().m_188501_() * 0.15f, false);
  }

  /** Squared-off variant of a foot-print family; other families are unchanged. */
  private static String square(String family) {
    // Prefix matching also catches the _l/_r shoe variants and print_hoof_big.
    if (family.startsWith("print_shoe") || family.startsWith("print_hoof")) return "print_square";
    if (family.equals("print_paw")) return "print_square_small";
    return family;
  }

  /**
   * A wet squelch per printed step: volume follows the step's wetness, pitch
   * drops with the creature's width.
   */
  private static void squelch(Level level, LivingEntity living,
                              double x, double y, double z, float wetness) {
    float volume = 0.16f * wetness * CruorClientConfig.volume(CruorClientConfig.STEP_VOLUME);
    // Very faint steps, at or below 0.01 volume, play nothing rather than an inaudible sound.
    if (volume <= 0.01f) return;
    SoundEvent sound = CruorSounds.Kind.SQUELCH.pick(living.m_217043_());
    if (sound == null) return;
    // Example: width 0.6 gives 1.25 - 0.21 = 1.04, which lies inside the [0.75, 1.3] clamp, plus
    // up to 0.15 of random pitch.
    float pitch = Mth.m_14036_(1.25f - living.m_20205_() * 0.35f, 0.75f, 1.3f)
        + living.m_217043_().m_188501_() * 0.15f;
    level.m_7785_(x, y, z, sound, SoundSource.NEUTRAL,
        volume, pitch, false);
  }

  /**
   * The print family for a mob: a few kinds are keyed explicitly, the rest by
   * body shape (tall bipeds get shoes, small critters paws, the rest hooves).
   * Slimes leave none.
   */
  static String family(LivingEntity entity) {
    // The null return is what tick() uses to skip the entity altogether.
    if (entity instanceof Slime) return null;
    if (entity instanceof Spider
        || entity instanceof Silverfish
        || entity instanceof Endermite) return "print_dot";
    if (entity instanceof Chicken
        || entity instanceof Parrot) return "print_claw";
    /* Creepers would fall into shoes by shape; they get hooves instead. */
    if (entity instanceof Creeper) return "print_hoof";
    float width = entity.m_20205_(), height = entity.m_20206_();
    // Example: width 0.6 and height 1.8 gives 1.8 >= 1.32, so the entity gets shoes.
    if (height >= width * 2.2f) return "print_shoe"; // tall biped
    if (width < 0.7f) return "print_paw";            // small critter
    return "print_hoof";                             // everything else
  }

  /**
   * Forgets every trail immediately, with no cleanup of prints already stamped.
   */
  public void clear() {
    walkers.clear();
  }
}
