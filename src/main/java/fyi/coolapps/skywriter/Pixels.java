package fyi.coolapps.skywriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Turns a picture into a layout of blocks.
 */
final class Pixels {

    // the longest side a picture may have, in pixels.
    static final int MAX_SOURCE = 4096;

    private Pixels() {
    }

    // Read a picture, name the ways it can be wrong.
    static BufferedImage read(File file) throws IOException {
        BufferedImage img;
        try {
            img = ImageIO.read(file);
        } catch (RuntimeException | LinkageError e) {
            throw new IOException("the picture could not be read (" + e + ")");
        }
        if (img == null) throw new IOException("that file is not a PNG, JPEG or GIF picture");
        if (img.getWidth() > MAX_SOURCE || img.getHeight() > MAX_SOURCE) {
            throw new IOException("the picture is larger than " + MAX_SOURCE + " pixels a side");
        }
        return img;
    }

    // Render a picture onto blocks: width is in blocks, the height follows the
    // picture's own, each block set to the block from the list whose colour is
    // closest to the pixels it covers.
    static Layout.Result build(BufferedImage img, int width, int depth, boolean lit, List<String> blocks) {
        Layout.Result out = new Layout.Result();
        int w = Math.max(1, width);
        // The height keeps the picture's shape: 200×100 pixels at width 40 gives 20 rows. It is
        // never below 1.
        int h = Math.max(1, (int) Math.round((double) img.getHeight() * w / img.getWidth()));
        Map<Integer, String> memo = new HashMap<>();
        for (int bx = 0; bx < w; bx++) {
            for (int by = 0; by < h; by++) {
                int x0 = bx * img.getWidth() / w;
                // Each block covers at least one pixel, even with more blocks than pixels. With 10
                // pixels over 40 blocks, blocks 0 to 3 all read pixel 0.
                int x1 = Math.max(x0 + 1, (bx + 1) * img.getWidth() / w);
                int y0 = by * img.getHeight() / h;
                int y1 = Math.max(y0 + 1, (by + 1) * img.getHeight() / h);
                long r = 0;
                long g = 0;
                long b = 0;
                long a = 0;
                long n = 0;
                for (int x = x0; x < x1 && x < img.getWidth(); x++) {
                    for (int y = y0; y < y1 && y < img.getHeight(); y++) {
                        int argb = img.getRGB(x, y);
                        // weigh each pixel's colour by how solid it is, so a clear
                        // patch does not drag the block towards black.
                        int alpha = argb >>> 24;
                        a += alpha;
                        r += ((argb >> 16) & 0xff) * alpha;
                        g += ((argb >> 8) & 0xff) * alpha;
                        b += (argb & 0xff) * alpha;
                        n += 1;
                    }
                }
                // mostly clear: no block there.
                if (n == 0 || a / n < 128) continue;
                int rr = (int) (r / a);
                int gg = (int) (g / a);
                int bb = (int) (b / a);
                // the same colours recur across a picture; ask the palette once.
                int key = (rr >> 2) << 12 | (gg >> 2) << 6 | (bb >> 2);
                String block = memo.get(key);
                if (block == null) {
                    block = Blocks.nearest(rr, gg, bb, blocks);
                    memo.put(key, block);
                }
                if (block == null) continue;
                // Picture rows count down and block rows count up, so picture row 0 lands at the
                // top, v = h - 1.
                int v = h - 1 - by;
                for (int d = 0; d < Math.max(1, depth); d++) out.voxels.add(new Layout.Voxel(bx, v, d, block));
                // A light goes on every other column and row, at d = -1, outside the layers 0 to
                // depth - 1.
                if (lit && bx % 2 == 0 && by % 2 == 0) out.voxels.add(new Layout.Voxel(bx, v, -1, Layout.LIGHT));
            }
        }
        out.width = w;
        out.centre = w / 2;
        out.height = h;
        out.depth = Math.max(1, depth);
        return out;
    }
}
