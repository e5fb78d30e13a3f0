/*
 * Binds Ragdollified's public ragdoll api by reflection, once, through find, and turns each call
 * into a plain Java method that never throws. The constructor resolves every class, method handle
 * and field up front, so a missing or changed api fails in find and not during play; only the
 * client manager lookup and the newer lifetime and box half-size members may fail quietly. Queries call the static api handles with an entity id,
 * then read values off the returned objects through getters adapted to take Object receivers. At
 * most one collision listener is held at a time, built as a dynamic proxy and swapped by listen.
 */
package com.brarira.cruor.compat.ragdollified;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Resolved, failure-safe handles into Ragdollified's public ragdoll api. Every query
    swallows errors and answers with an empty or zero result. */
public final class Ragdolls {
    private final MethodHandle ids, severed, state, age, settled, pose, has;
    private final MethodHandle addListener, removeListener, hitId, hitPosition, hitNormal, hitSpeed;
    /** {@code ClientRagdollManager.get} and the mob type getter of the ragdoll it returns.
        Null when the client classes can't be resolved; only {@link #mobType} is lost then. */
    private final MethodHandle body, mobType;
    /** {@code RagdollState.lifetimeTicks} and the half-size field of RagdollTransform, newer
        members; null when missing, and only {@link #lifetime} and {@link #boxes} are lost then. */
    private final MethodHandle lifetime;
    private final Field half;

    private final Class<?> listenerType;

    /** The position and rotation fields of RagdollTransform, and the float components of
        their vector and quaternion types. */
    private final Field position, rotation;
    private final Field px, py, pz, rx, ry, rz, rw;

    /**
     * Throws on the first class, method or field a public lookup can't find, except inside the
     * client block below. Each handle is adapted with asType so the later invokeExact calls can
     * pass Object receivers and cast results to the exact declared return type.
     */
    private Ragdolls(MethodHandles.Lookup lookup) throws ReflectiveOperationException {
        var api = Class.forName("com.brarira.ragdollified.api.RagdollifiedApi");
        var amputation = Class.forName("com.brarira.ragdollified.api.RagdollAmputationApi");
        var state = Class.forName("com.brarira.ragdollified.api.RagdollState");
        var collision = Class.forName("com.brarira.ragdollified.api.RagdollCollision");
        var transform = Class.forName("com.brarira.ragdollified.RagdollTransform");
        listenerType = Class.forName("com.brarira.ragdollified.api.RagdollCollisionListener");
        var byId = MethodType.methodType(Optional.class, int.class);
        ids = lookup.findStatic(api, "getRagdollIds", MethodType.methodType(Set.class));
        severed = lookup.findStatic(amputation, "getSeveredParts",
            MethodType.methodType(Set.class, int.class));
        this.state = lookup.findStatic(api, "getState", byId);
        age = getter(lookup, state, "ageTicks", int.class);
        settled = getter(lookup, state, "settled", boolean.class);
        pose = lookup.findStatic(api, "worldPose", byId);
        has = lookup.findStatic(api, "hasRagdoll",
            MethodType.methodType(boolean.class, int.class));
        // The listener parameter is widened to Object so the proxy, whose static type is Object,
        // can be passed to invokeExact as it is.
        addListener = lookup.findStatic(api, "addCollisionListener",
            MethodType.methodType(void.class, listenerType, double.class))
            .asType(MethodType.methodType(void.class, Object.class, double.class));
        removeListener = lookup.findStatic(api, "removeCollisionListener",
            MethodType.methodType(boolean.class, listenerType))
            .asType(MethodType.methodType(boolean.class, Object.class));
        hitId = getter(lookup, collision, "entityId", int.class);
        hitPosition = getter(lookup, collision, "position", Vec3.class);
        hitNormal = getter(lookup, collision, "normal", Vec3.class);
        hitSpeed = getter(lookup, collision, "impactSpeed", double.class);
        position = transform.getField("position");
        rotation = transform.getField("rotation");
        // The vector and quaternion classes come from the declared field types, so x, y, z and w
        // must be public fields on those types or the constructor fails.
        var vector = position.getType();
        var quaternion = rotation.getType();
        px = vector.getField("x"); py = vector.getField("y"); pz = vector.getField("z");
        rx = quaternion.getField("x"); ry = quaternion.getField("y");
        rz = quaternion.getField("z"); rw = quaternion.getField("w");
        // Client-only classes: if they can't be resolved, only the mob type is unavailable.
        MethodHandle body = null, mobType = null;
        try {
            var manager = Class.forName("com.brarira.ragdollified.client.ClientRagdollManager");
            var ragdoll = Class.forName("com.brarira.ragdollified.client.ClientRagdoll");
            body = lookup.findStatic(manager, "get", MethodType.methodType(ragdoll, int.class))
                .asType(MethodType.methodType(Object.class, int.class));
            mobType = getter(lookup, ragdoll, "getMobType", String.class);
        } catch (ReflectiveOperationException ignored) {
            // mobType's lookup can fail after body was already assigned; clearing body here keeps
            // the pair all-or-nothing, so the one null check in mobType covers both.
            body = null;
        }
        this.body = body;
        this.mobType = mobType;
        MethodHandle lifetime = null;
        Field half = null;
        try {
            lifetime = getter(lookup, state, "lifetimeTicks", int.class);
            half = transform.getField("halfExtents");
        } catch (ReflectiveOperationException ignored) {
            lifetime = null;
        }
        this.lifetime = lifetime;
        this.half = half;
    }

    /** A no-argument instance method of {@code owner}, adapted to take its receiver as Object. */
    private static MethodHandle getter(MethodHandles.Lookup lookup, Class<?> owner,
            String name, Class<?> type) throws ReflectiveOperationException {
        return lookup.findVirtual(owner, name, MethodType.methodType(type))
            .asType(MethodType.methodType(type, Object.class));
    }

    /** Resolves the api, or throws the reflection error when it isn't there. */
    public static Ragdolls find() throws ReflectiveOperationException {
        return new Ragdolls(MethodHandles.publicLookup());
    }

    public Set<Integer> ids() {
        // invokeExact needs the call site to match the handle type exactly, which the cast to Set
        // supplies; any throwable from the call gives an empty set.
        try { return (Set<Integer>) ids.invokeExact(); }
        catch (Throwable t) { return Set.of(); }
    }

    /** The mob type of the client ragdoll for this entity, or null when there is none or
        the client classes couldn't be resolved. */
    public String mobType(int entityId) {
        if (body == null) return null;
        try {
            var ragdoll = (Object) body.invokeExact(entityId);
            return ragdoll == null ? null : (String) mobType.invokeExact(ragdoll);
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean has(int entityId) {
        try { return (boolean) has.invokeExact(entityId); }
        catch (Throwable t) { return false; }
    }

    /** Which of the body's parts are severed, as {@link Part} bits. */
    @SuppressWarnings("unchecked")
    public int severedMask(int entityId) {
        int mask = 0;
        try {
            // Parts that Part.of doesn't recognise are skipped. A failure partway through the set
            // throws away the bits already gathered and answers 0.
            for (var part : (Set<Object>) severed.invokeExact(entityId)) {
                var known = Part.of(part);
                if (known != null) mask |= known.bit();
            }
            return mask;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /** The ragdoll's age in ticks, or 0 when it has no state. */
    public int age(int entityId) {
        try {
            var found = (Optional<?>) state.invokeExact(entityId);
            return found.isPresent() ? (int) age.invokeExact(found.get()) : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Ticks the ragdoll lasts before it despawns, or 0 when that isn't known. */
    public int lifetime(int entityId) {
        if (lifetime == null) return 0;
        try {
            var found = (Optional<?>) state.invokeExact(entityId);
            return found.isPresent() ? (int) lifetime.invokeExact(found.get()) : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    public boolean settled(int entityId) {
        try {
            var found = (Optional<?>) state.invokeExact(entityId);
            return found.isPresent() && (boolean) settled.invokeExact(found.get());
        } catch (Throwable t) {
            return false;
        }
    }

    /** Writes the torso's centre and rotation; false when the pose has no torso. */
    public boolean torso(int entityId, Vector3f centre, Quaternionf rotation) {
        // Each buffer holds exactly the parts up to and including the torso's index, so pose stops
        // there. If that index is k, that is 3(k+1) position floats and 4(k+1) rotation floats.
        var positions = new float[3 * (Part.TORSO.index + 1)];
        var rotations = new float[4 * (Part.TORSO.index + 1)];
        // A count at or below the torso's index means the pose ended before the torso; a NaN first
        // component is pose's marker for a null torso entry.
        if (pose(entityId, positions, rotations) <= Part.TORSO.index
            || Float.isNaN(positions[Part.TORSO.index * 3])) return false;
        var p = Part.TORSO.index * 3;
        var r = Part.TORSO.index * 4;
        centre.set(positions[p], positions[p + 1], positions[p + 2]);
        rotation.set(rotations[r], rotations[r + 1], rotations[r + 2], rotations[r + 3]);
        return true;
    }

    /** Every part's centre (three floats) and rotation (four floats), indexed by
        {@link Part#index}; a missing part comes back as NaN in its first position.
        Fills as many parts as the buffers hold and returns how many it filled. */
    public int pose(int entityId, float[] positions, float[] rotations) {
        return pose(entityId, positions, rotations, null);
    }

    /** As {@link #pose}, with each part's box half-size (three floats) in {@code halves}; 0 when
        the api has no box sizes. */
    public int boxes(int entityId, float[] positions, float[] rotations, float[] halves) {
        return half == null ? 0 : pose(entityId, positions, rotations, halves);
    }

    @SuppressWarnings("unchecked")
    private int pose(int entityId, float[] positions, float[] rotations, float[] halves) {
        try {
            var found = (Optional<?>) pose.invokeExact(entityId);
            // Anything other than an Object array inside the Optional is treated like no pose.
            if (found.isEmpty() || !(found.get() instanceof Object[] parts)) return 0;
            // Bounded by both buffers. For example, 6 parts with a 12-float position buffer and a
            // 28-float rotation buffer fill only 4 parts.
            int count = Math.min(parts.length, Math.min(positions.length / 3, rotations.length / 4));
            if (halves != null) count = Math.min(count, halves.length / 3);
            for (int i = 0; i < count; i++) {
                var part = parts[i];
                // A null part gets only a NaN in its x slot; its other position floats and all
                // four rotation floats keep whatever the caller left there.
                if (part == null) {
                    positions[i * 3] = Float.NaN;
                    continue;
                }
                var at = position.get(part);
                var turn = rotation.get(part);
                positions[i * 3] = px.getFloat(at);
                positions[i * 3 + 1] = py.getFloat(at);
                positions[i * 3 + 2] = pz.getFloat(at);
                rotations[i * 4] = rx.getFloat(turn);
                rotations[i * 4 + 1] = ry.getFloat(turn);
                rotations[i * 4 + 2] = rz.getFloat(turn);
                rotations[i * 4 + 3] = rw.getFloat(turn);
                if (halves == null) continue;
                var size = half.get(part);
                halves[i * 3] = px.getFloat(size);
                halves[i * 3 + 1] = py.getFloat(size);
                halves[i * 3 + 2] = pz.getFloat(size);
            }
            return count;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** A ragdoll collision, copied out of the api's {@code RagdollCollision}. */
    public record Impact(int id, Vec3 position, Vec3 normal, double speed) {}

    /** Holds one listener at a time, replacing the last; a null consumer only removes it. */
    public void listen(Consumer<Impact> heard, double minSpeed) {
        try {
            // The field is cleared before removal, so if the removal call throws, listening() no
            // longer reports true.
            if (listener != null) {
                var old = listener;
                listener = null;
                boolean removed = (boolean) removeListener.invokeExact(old);
            }
            if (heard == null) return;
            var made = Proxy.newProxyInstance(listenerType.getClassLoader(),
                new Class<?>[] {listenerType}, (proxy, method, args) -> {
                    // A proxy also routes toString, hashCode and equals through this handler.
                    // Returning null for the two with primitive return types would throw, so they
                    // get identity-based answers.
                    switch (method.getName()) {
                        case "onRagdollCollision" -> {
                            var hit = args[0];
                            heard.accept(new Impact(
                                (int) hitId.invokeExact(hit),
                                (Vec3) hitPosition.invokeExact(hit),
                                (Vec3) hitNormal.invokeExact(hit),
                                (double) hitSpeed.invokeExact(hit)));
                        }
                        case "toString" -> { return "Cruor ragdoll impacts"; }
                        case "hashCode" -> { return System.identityHashCode(proxy); }
                        case "equals" -> { return proxy == args[0]; }
                        default -> { }
                    }
                    return null;
                });
            addListener.invokeExact(made, minSpeed);
            // Recorded only after the api accepted it, so a failed add leaves listening() false.
            listener = made;
        } catch (Throwable ignored) {
            listener = null;
        }
    }

    /**
     * The proxy currently registered with the api, or null; only listen writes it.
     */
    private Object listener;

    public boolean listening() {
        return listener != null;
    }
}
