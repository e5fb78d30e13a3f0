/* Stand-in for Minecraft's VoxelShape: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/** A block-local shape held as a list of non-overlapping boxes; made by {@link Shapes}. */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    /** The shape's boxes. */
    public List<AABB> m_83299_() {
        return boxes;
    }

    /** The same volume with its boxes merged into as few as the greedy merge finds. */
    public VoxelShape m_83296_() {
        return Shapes.m_83148_(this, Shapes.m_83040_(), Shapes.FIRST);
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
