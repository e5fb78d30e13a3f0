/* Stand-in for Minecraft's NativeImage: a plain replacement with only what Cruor calls; not the game's code. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * An image held in memory as one int per pixel in ABGR order (alpha in the top byte, red in the
 * low byte), as the game's RGBA images read when taken as little-endian ints.
 */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean clear) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        }
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    /** Reads a PNG (or any format javax.imageio knows) from the stream. */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) {
            throw new IOException("Could not read image: unknown format");
        }
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = read.getRGB(x, y);
                image.pixels[y * image.width + x] = (argb & 0xFF00FF00)
                        | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
            }
        }
        return image;
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    private int index(int x, int y) {
        check();
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException(String.format(
                    "(%s, %s) outside of image bounds (%s, %s)", x, y, width, height));
        }
        return y * width + x;
    }

    private void check() {
        if (pixels == null) {
            throw new IllegalStateException("Image is not allocated.");
        }
    }

    /** The pixel at x, y as ABGR. */
    public int m_84985_(int x, int y) {
        return pixels[index(x, y)];
    }

    /** Sets the pixel at x, y from ABGR. */
    public void m_84988_(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    /** Fills the rectangle at x, y of the given size with one ABGR value. */
    public void m_84997_(int x, int y, int w, int h, int abgr) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                m_84988_(i, j, abgr);
            }
        }
    }

    /** Fills this image from the texture bound in the stand-in GL state (level 0 only). */
    public void m_85045_(int level, boolean opaque) {
        check();
        Arrays.fill(pixels, 0);
        NativeImage bound = GlStateManager.boundImage();
        if (bound == null || bound.pixels == null) {
            return;
        }
        int w = Math.min(width, bound.width);
        int h = Math.min(height, bound.height);
        for (int y = 0; y < h; y++) {
            System.arraycopy(bound.pixels, y * bound.width, pixels, y * width, w);
        }
        if (opaque) {
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] |= 0xFF000000;
            }
        }
    }

    /**
     * Uploads the given area of this image into the bound texture of the stand-in GL state:
     * the area starting at skipX, skipY here lands at x, y there.
     */
    public void m_85003_(int level, int x, int y, int skipX, int skipY, int w, int h,
                         boolean blur, boolean clamp) {
        check();
        if (level == 0) {
            GlStateManager.upload(this, x, y, skipX, skipY, w, h);
        }
    }

    /** Uploads the whole image at 0, 0 of the bound texture. */
    public void m_85040_(int level, int x, int y, boolean close) {
        m_85003_(level, x, y, 0, 0, width, height, false, false);
        if (close) {
            close();
        }
    }

    /** Writes the image as a PNG (named as the dev scripts call it). */
    public void writeToFile(Path path) throws IOException {
        check();
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int abgr = pixels[y * width + x];
                out.setRGB(x, y, (abgr & 0xFF00FF00) | ((abgr >> 16) & 0xFF) | ((abgr & 0xFF) << 16));
            }
        }
        ImageIO.write(out, "png", path.toFile());
    }

    int[] pixels() {
        return pixels;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
