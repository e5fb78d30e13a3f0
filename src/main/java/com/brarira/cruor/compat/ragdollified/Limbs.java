package com.brarira.cruor.compat.ragdollified;

import com.brarira.cruor.Cruor;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Nullable;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Ragdollified's loose limbs.
 *
 * <p>The limb manager lives in Ragdollified's {@code client} package, so it is reached by name
 * through method handles and fields rather than linked against.
 */
public final class Limbs {
    private final MethodHandle all;
    private final MethodHandle snapshot;
    private final MethodHandle source;
    private final MethodHandle part;
    private final MethodHandle id;
    private final MethodHandle destroyed;
    private final Field position, rotation;
    private final Field px, py, pz, rx, ry, rz, rw;

    /**
     * Every Ragdollified class, handle and field is resolved here. Any missing name or changed
     * signature throws a ReflectiveOperationException, which find() turns into a null result.
     */
    private Limbs(MethodHandles.Lookup lookup) throws ReflectiveOperationException {
        Class<?> manager = Class.forName("com.brarira.ragdollified.client.ClientDetachedLimbManager");
        Class<?> limb = Class.forName("com.brarira.ragdollified.client.ClientDetachedLimb");
        Class<?> snap = Class.forName("com.brarira.ragdollified.client.ClientDetachedLimb$Snapshot");
        this.all = lookup.findStatic(manager, "getAll", MethodType.methodType(Collection.class));
        // The snapshot and part handles are widened to Object in and out, so invokeExact can be
        // called on an untyped limb without linking Ragdollified's classes.
        this.snapshot = getter(lookup, limb, "getSnapshot", snap).asType(MethodType.methodType(Object.class, Object.class));
        this.source = getter(lookup, limb, "getSourceEntityId", int.class);
        this.part = getter(lookup, limb, "getPart", Class.forName("com.brarira.ragdollified.RagdollPart"))
                .asType(MethodType.methodType(Object.class, Object.class));
        this.id = getter(lookup, limb, "getLimbId", int.class);
        this.destroyed = getter(lookup, limb, "isDestroyed", boolean.class);
        this.position = snap.getField("position");
        this.rotation = snap.getField("rotation");
        // The vector and quaternion classes are taken from the declared field types, so px through
        // rw must be public fields that getFloat can read.
        Class<?> vector = position.getType();
        Class<?> quaternion = rotation.getType();
        this.px = vector.getField("x");
        this.py = vector.getField("y");
        this.pz = vector.getField("z");
        this.rx = quaternion.getField("x");
        this.ry = quaternion.getField("y");
        this.rz = quaternion.getField("z");
        this.rw = quaternion.getField("w");
    }

    /**
     * Adapts a no-argument instance getter so that its receiver is typed Object. For example,
     * getLimbId becomes (Object)int, which matches the (int) casts at the invokeExact sites.
     */
    private static MethodHandle getter(MethodHandles.Lookup lookup, Class<?> owner, String name, Class<?> type)
            throws ReflectiveOperationException {
        return lookup.findVirtual(owner, name, MethodType.methodType(type))
                .asType(MethodType.methodType(type, Object.class));
    }

    /**
     * Holds the last instance that find() built successfully. The static sourceOf(Object) relies
     * on it and yields -1 until it is set.
     */
    @Nullable private static Limbs found;

    @Nullable
    public static Limbs find() {
        try {
            // A public lookup only reaches public members, so a non-public getter or field in
            // Ragdollified also lands in the catch.
            return found = new Limbs(MethodHandles.publicLookup());
        } catch (ReflectiveOperationException | LinkageError e) {
            Cruor.LOGGER.warn(
                    "Ragdollified's loose limbs aren't where Cruor expects them; they won't bleed: {}", e.toString());
            return null;
        }
    }

    /**
     * The live limb with this id or, when {@code limbId} is 0, the last one from this entity and part
     * not already taken. Writes its position and rotation and returns its id, or 0 when none is found.
     */
    public int find(int limbId, int entityId, Part part, int[] taken, Vector3f centre, Quaternionf turn) {
        try {
            int found = 0;
            Object best = null;
            for (Object limb : (Collection<?>) all.invokeExact()) {
                if ((boolean) destroyed.invokeExact(limb)) continue;
                int candidate = (int) this.id.invokeExact(limb);
                // With an explicit id, the first live limb carrying that id wins and the search
                // stops.
                if (limbId != 0) {
                    if (candidate != limbId) continue;
                    found = candidate;
                    best = limb;
                    break;
                }
                // Without an id, each live limb that matches the entity and part and is not taken
                // overwrites the pick, so the last one in iteration order wins. For example, with
                // taken = {4} and matching limbs 4 then 7, the result is 7.
                if ((int) source.invokeExact(limb) != entityId
                        || Part.of(this.part.invokeExact(limb)) != part || contains(taken, candidate)) continue;
                found = candidate;
                best = limb;
            }
            if (best == null) return 0;
            Object snap = snapshot.invokeExact(best);
            // With no snapshot, 0 is returned and centre and turn are left unwritten.
            if (snap == null) return 0;
            Object p = position.get(snap);
            Object r = rotation.get(snap);
            centre.set(px.getFloat(p), py.getFloat(p), pz.getFloat(p));
            turn.set(rx.getFloat(r), ry.getFloat(r), rz.getFloat(r), rw.getFloat(r));
            return found;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** The entity that lost this live limb, with its part written to {@code part[0]}, or -1 when none is found. */
    public int sourceOf(int limbId, Part[] part) {
        try {
            for (Object limb : (Collection<?>) all.invokeExact()) {
                // Destroyed limbs are skipped, and the first live limb with the id decides the
                // result.
                if ((int) id.invokeExact(limb) != limbId || (boolean) destroyed.invokeExact(limb)) continue;
                // part[0] is written before the source id is returned. It is null when
                // Ragdollified's part name has no matching Part constant.
                part[0] = Part.of(this.part.invokeExact(limb));
                return (int) source.invokeExact(limb);
            }
            return -1;
        } catch (Throwable e) {
            return -1;
        }
    }

    /** The entity that lost this limb, or -1. */
    public static int sourceOf(Object limb) {
        if (found == null || limb == null) return -1;
        try {
            // A limb of the wrong class makes invokeExact throw, and this reports -1.
            return (int) found.source.invokeExact(limb);
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * A linear scan of the ids, so an empty taken array excludes nothing.
     */
    private static boolean contains(int[] ids, int id) {
        for (int i : ids) if (i == id) return true;
        return false;
    }
}
