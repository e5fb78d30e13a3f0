package com.brarira.cruor.client.sim;

/**
 * Euclidean distance field around a blood print's cells: for every cell of a padded grid, how far
 * away the nearest edge cell of the print is.
 */
final class PrintOutline {
    final int pad, across, down;
    private final float[] distance;

    /**
     * Distances are measured to edge ink cells only, so an empty cell next to the print reads 1
     * and a diagonal neighbour reads about 1.41.
     */
    PrintOutline(boolean[] mask, int w, int h, int pad) {
        this.pad = pad;
        across = w + pad * 2;
        down = h + pad * 2;
        // Holds x,y pairs; w*h*2 fits the case where every cell is an edge.
        int[] inked = new int[w * h * 2];
        int n = 0;
        for (int ty = 0; ty < h; ty++)
            for (int tx = 0; tx < w; tx++) {
                if (!in(mask, w, h, tx, ty)) continue;
                // An ink cell is an edge when any four-connected neighbour is empty or off the
                // grid, so ink along the grid border always counts.
                if (!in(mask, w, h, tx - 1, ty) || !in(mask, w, h, tx + 1, ty)
                        || !in(mask, w, h, tx, ty - 1) || !in(mask, w, h, tx, ty + 1)) {
                    inked[n * 2] = tx;
                    inked[n * 2 + 1] = ty;
                    n++;
                }
            }
        distance = new float[across * down];
        for (int j = 0; j < down; j++)
            for (int i = 0; i < across; i++) {
                int tx = i - pad, ty = j - pad;
                if (in(mask, w, h, tx, ty)) continue; // ink sits at distance 0
                // With no ink at all, n is 0 and every cell ends near 1.8e19, beyond any band
                // width.
                float best = Float.MAX_VALUE;
                for (int k = 0; k < n; k++) {
                    float dx = tx - inked[k * 2], dy = ty - inked[k * 2 + 1];
                    best = Math.min(best, dx * dx + dy * dy);
                }
                distance[j * across + i] = (float) Math.sqrt(best);
            }
    }

    private static boolean in(boolean[] mask, int w, int h, int tx, int ty) {
        return tx >= 0 && ty >= 0 && tx < w && ty < h && mask[ty * w + tx];
    }

    /** Distance to the nearest ink, in cells; 0 on ink itself. */
    float at(int i, int j) {
        // Off-grid cells read as infinitely far, so a band cell on the grid border always counts
        // as a ring cell.
        if (i < 0 || j < 0 || i >= across || j >= down) return Float.MAX_VALUE;
        return distance[j * across + i];
    }

    /**
     * Is padded cell (i, j) on the outer edge of the band within the given distance of the ink?
     * It must lie inside the band and have a four-connected neighbour outside it.
     */
    boolean ring(int i, int j, int width) {
        if (at(i, j) > width) return false;
        return at(i - 1, j) > width || at(i + 1, j) > width
                || at(i, j - 1) > width || at(i, j + 1) > width;
    }
}
