package game.engine.res;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image and a frame table from a bundle entry (see MapLoader). Frames are grouped in actions;
 * drawFrame places a frame by its offsets, the draw forms place a frame of action 0 by an anchor.
 */
public class DigitSprite {
    /**
     * When set, every draw first sets the clip to the viewport.
     */
    public static boolean useClip = true;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private Image image;
    // [action][frame] = {source x, source y, width, height, offset x, offset y}
    private short[][][] frames;

    public DigitSprite(MapLoader bundle, int index) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bundle.getData(index)));
            frames = new short[in.readByte()][][];
            for (int a = 0; a < frames.length; a++) {
                frames[a] = new short[in.readByte()][6];
                for (int f = 0; f < frames[a].length; f++) {
                    for (int i = 0; i < 6; i++) {
                        frames[a][f][i] = in.readShort();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the named bundle and takes its sprite: the frame table of entry 0 and the image of
     * entry 6.
     */
    public static DigitSprite load(MapLoader bundle, String name) {
        bundle.open(name);
        DigitSprite sprite = new DigitSprite(bundle, 0);
        sprite.setImage(bundle.getImage(6));
        bundle.close();
        return sprite;
    }

    public static void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public int getFrameCount(int action) {
        return frames[action].length;
    }

    /**
     * Draws a frame with its top-left at (x, y) plus its offsets; flags bit 1 mirrors it about x.
     */
    public void drawFrame(int x, int y, int action, int frame, int flags, Graphics g) {
        short[] f = frames[action][frame];
        if ((flags & 1) != 0) {
            blit(g, f, Sprite.TRANS_MIRROR, x - f[4] - f[2], y + f[5], 1);
        } else {
            blit(g, f, Sprite.TRANS_NONE, x + f[4], y + f[5], 1);
        }
    }

    /**
     * Draws frame number frame of action 0, placed by a Graphics anchor, enlarged scale times when
     * scale is above 1.
     */
    public void draw(int x, int y, int frame, int anchor, int scale, Graphics g) {
        short[] f = frames[0][frame];
        int size = scale > 1 ? scale : 1;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= f[2] * size / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= f[2] * size;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f[3] * size / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f[3] * size;
        }
        blit(g, f, Sprite.TRANS_NONE, x, y, size);
    }

    /**
     * Draws frame number frame of action 0 with its top-left at (x, y); flags bit 1 mirrors it.
     */
    public void draw(int x, int y, int frame, int flags, Graphics g) {
        short[] f = frames[0][frame];
        blit(g, f, (flags & 1) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, 1);
    }

    private void blit(Graphics g, short[] f, int transform, int x, int y, int size) {
        if (useClip) {
            g.setClip(viewX, viewY, viewWidth, viewHeight);
        }
        if (size == 1) {
            g.drawRegion(image, f[0], f[1], f[2], f[3], transform, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int[] pixels = new int[f[2] * f[3]];
        image.getRGB(pixels, 0, f[2], f[0], f[1], f[2], f[3]);
        int[] scaled = new int[pixels.length * size * size];
        for (int i = 0; i < scaled.length; i++) {
            scaled[i] = pixels[(i / (f[2] * size)) / size * f[2] + (i % (f[2] * size)) / size];
        }
        g.drawRGB(scaled, 0, f[2] * size, x, y, f[2] * size, f[3] * size, true);
    }
}
