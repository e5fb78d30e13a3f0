/*
 * Computes how much blood mist a bullet hit throws and spawns it as mist parcels. strength() maps
 * round speed and damage to a budget, and exits() uses the same inputs to decide whether a body of
 * a given depth is passed through. emit() multiplies the strength by config and blood-type factors
 * and splits one parcel budget between a back cone at the entry and, if an exit point is given, a
 * forward cone. throwCone() draws each parcel's direction, size, speed and drift at random and
 * hands it to Droplets; the class keeps no state.
 */
package com.brarira.cruor.client.sim;

import com.brarira.cruor.CruorClientConfig;
import com.brarira.cruor.client.blood.BloodType;

import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Gunshot mist: emits the spray a bullet throws out of a body, scaled by the
 * round's speed and damage and by the {@link BloodType}.
 *
 * <p>Two mist fans: a short back-spray from the entry against the bullet's
 * direction, and, when there is an exit wound, a wider forward fan along the
 * bullet's path. Like {@link SprayEmitter} it spawns mist parcels through
 * {@link Droplets}.
 */
public final class GunshotMist {
   /**
    * Speed band (blocks/tick) that scales the mist budget. At or below SLOW a
    * bullet gives no mist; the budget ramps to full at FAST (and clamps).
    */
   public static final float SLOW = 4f, FAST = 11f;
   /** Cap on mist parcels per emit. */
   private static final int MAX_PARCELS = 160;

   /**
    * Static helpers only; never instantiated.
    */
   private GunshotMist() {}

   /**
    * Mist strength for a round: a smoothstep over the speed band scaled by the
    * square root of the damage. Zero at or below SLOW.
    */
   public static float strength(float speed, float damage) {
      // Example: speed 7.5 gives t = 0.5 and band 0.5, and damage 4 adds a factor of sqrt(4) = 2,
      // so strength is 1.0. Negative damage counts as zero.
      float t = Mth.m_14036_((speed - SLOW) / (FAST - SLOW), 0f, 1f);
      float band = t * t * (3f - 2f * t); // smoothstep: soft onset, soft full
      return band * Mth.m_14116_(Math.max(damage, 0f));
   }

   /**
    * Whether a round passes through a body of the given depth: it must be at
    * least SLOW and its speed times the square root of its damage, scaled,
    * must exceed {@code bodyDepth}.
    */
   public static boolean exits(float speed, float damage, double bodyDepth) {
      // Example: speed 8 and damage 9 give 8 * 3 * 0.12 = 2.88, so depths below that are passed
      // through. Below SLOW a round never exits, whatever its damage.
      return speed >= SLOW && speed * Mth.m_14116_(Math.max(damage, 0f)) * 0.12f > bodyDepth;
   }

   /**
    * Emit the gunshot spray: a short back-spray from {@code entry} plus, when
    * {@code exit} is not {@code null}, a wider forward fan from {@code exit}.
    * {@code dir} is the bullet travel direction (need not be normalized);
    * {@code speed}/{@code damage} size the budget and droplet speed;
    * {@code blood} colors and scales it.
    */
   public static void emit(Droplets droplets, Vec3 entry, Vec3 exit, Vec3 dir,
                            float speed, float damage, BloodType blood, RandomSource random) {
      float strength = strength(speed, damage) * CruorClientConfig.AMOUNT.get().floatValue()
          * blood.amount() * CruorClientConfig.preset().spray;
      // A zero or negative budget, or mist turned off in the config, emits nothing.
      if (strength <= 0f || !CruorClientConfig.MIST.get()) return;
      // A near-zero direction falls back to +Z, so normalizing never divides by zero.
      Vec3 flight = dir.m_82556_() > 1.0e-6 ? dir.m_82541_() : new Vec3(0, 0, 1);
      /* Faster rounds throw their mist harder. */
      float push = Mth.m_14036_(speed / FAST, 0.6f, 1.6f);

      /* Small back-spray out the entry. */
      int backwards = Mth.m_14045_(Math.round(10 * strength), 0, MAX_PARCELS / 3);
      // Back parcels are capped at MAX_PARCELS / 3 = 53; at strength 1 there are 10. Speeds range
      // from 0.4 to 0.8 times push.
      throwCone(droplets, entry, flight.m_82490_(-1), 0.9f, backwards, 70f,
          0.4f * push, 0.8f * push, flight.m_82490_(-0.02), blood, random);

      /* Forward mist fan out the exit wound, with more drift. */
      if (exit != null) {
         // Forward parcels are capped at whatever the back-spray left of MAX_PARCELS, so one emit
         // never exceeds 160; at strength 1 there are 26.
         int forwards = Mth.m_14045_(Math.round(26 * strength), 0, MAX_PARCELS - backwards);
         throwCone(droplets, exit, flight, 0.45f, forwards, 110f,
             0.8f * push, 1.8f * push, flight.m_82490_(0.04 + 0.03 * push), blood, random);
      }
   }

   /**
    * Throw {@code count} mist parcels in a cone about {@code axis} from {@code from}.
    * Sizes are log-normal around {@code meanMicrons} and droplet speeds span
    * [{@code minSpeed}, {@code maxSpeed}]. {@code air} adds a jittered drift.
    */
   private static void throwCone(Droplets droplets, Vec3 from, Vec3 axis, float openingAngle,
                                  int count, float meanMicrons, float minSpeed, float maxSpeed,
                                  Vec3 air, BloodType blood, RandomSource random) {
      for (int i = 0; i < count; i++) {
         // The angle is openingAngle scaled by the square root of a uniform draw. It never exceeds
         // openingAngle and favours larger angles more than a plain uniform draw would.
         Vec3 direction = SprayEmitter.cone(random, axis, openingAngle * Mth.m_14116_(random.m_188501_()));
         // A Gaussian exponent with spread 0.6 makes sizes log-normal around meanMicrons, clamped
         // to 15 to 400.
         float diameter = Mth.m_14036_(meanMicrons * (float) Math.exp(random.m_188583_() * 0.6),
             15f, 400f);
         // Speed is uniform between minSpeed and maxSpeed.
         float velocity = Mth.m_14179_(random.m_188501_(), minSpeed, maxSpeed);
         float drift = 0.7f + random.m_188501_() * 0.6f;
         boolean stains = diameter >= 50f; // only larger droplets leave marks
         // The air drift is scaled per parcel by 0.7 to 1.3, and the last argument ranges from 20
         // to 39.
         droplets.mist(
             from.f_82479_, from.f_82480_, from.f_82481_,
             (float) direction.f_82479_ * velocity, (float) direction.f_82480_ * velocity,
             (float) direction.f_82481_ * velocity, diameter,
             (float) air.f_82479_ * drift, (float) air.f_82480_ * drift, (float) air.f_82481_ * drift,
             blood.color(), blood.dried(), stains, 0.85f + random.m_188501_() * 0.3f,
             20 + random.m_188503_(20));
      }
   }
}
