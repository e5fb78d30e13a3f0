/* Stand-in for Minecraft's Direction: a plain replacement with only what Cruor calls; not the game's code. */
package net.minecraft.core;

/** The six block faces, in the order DOWN, UP, NORTH, SOUTH, WEST, EAST (their 3D data values). */
public enum Direction {
    DOWN(1, 0, -1, 0, Axis.Y, AxisDirection.NEGATIVE),
    UP(0, 0, 1, 0, Axis.Y, AxisDirection.POSITIVE),
    NORTH(3, 0, 0, -1, Axis.Z, AxisDirection.NEGATIVE),
    SOUTH(2, 0, 0, 1, Axis.Z, AxisDirection.POSITIVE),
    WEST(5, -1, 0, 0, Axis.X, AxisDirection.NEGATIVE),
    EAST(4, 1, 0, 0, Axis.X, AxisDirection.POSITIVE);

    private static final Direction[] BY_3D = values();
    private static final Direction[] BY_2D = {SOUTH, WEST, NORTH, EAST};

    private final int opposite;
    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;
    private final AxisDirection axisDirection;

    Direction(int opposite, int stepX, int stepY, int stepZ, Axis axis, AxisDirection axisDirection) {
        this.opposite = opposite;
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
        this.axisDirection = axisDirection;
    }

    public Axis m_122434_() { return axis; }
    public AxisDirection m_122421_() { return axisDirection; }
    public Direction m_122424_() { return BY_3D[opposite]; }
    public int m_122429_() { return stepX; }
    public int m_122430_() { return stepY; }
    public int m_122431_() { return stepZ; }

    /** Index 0-5 in DOWN, UP, NORTH, SOUTH, WEST, EAST order. */
    public int m_122411_() { return ordinal(); }

    /** The direction for a 3D data value (the absolute remainder by 6). */
    public static Direction m_122376_(int value) {
        return BY_3D[Math.abs(value % BY_3D.length)];
    }

    /** The horizontal direction for a 2D data value (SOUTH, WEST, NORTH, EAST; the absolute remainder by 4). */
    public static Direction m_122407_(int value) {
        return BY_2D[Math.abs(value % BY_2D.length)];
    }

    public static Direction m_122387_(Axis axis, AxisDirection direction) {
        return switch (axis) {
            case X -> direction == AxisDirection.POSITIVE ? EAST : WEST;
            case Y -> direction == AxisDirection.POSITIVE ? UP : DOWN;
            case Z -> direction == AxisDirection.POSITIVE ? SOUTH : NORTH;
        };
    }

    /** The three axes. */
    public enum Axis {
        X, Y, Z
    }

    /** The sign of a direction along its axis. */
    public enum AxisDirection {
        POSITIVE(1),
        NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) {
            this.step = step;
        }

        public int m_122540_() { return step; }
    }
}
