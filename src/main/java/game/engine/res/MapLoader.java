package game.engine.res;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads one bundle resource of indexed entries. The resource holds, in DataInputStream order:
 * an int count, then count entries, each an int length followed by that many bytes (length 0
 * for an unused index). An entry is one of:
 * <ul>
 * <li>an image: the bytes of a PNG file (getImage);</li>
 * <li>a sprite frame table (read by DigitSprite): a byte action count; for each action a byte
 * frame count; for each frame six shorts: source x, y, width, height in the image, then the x and
 * y offsets of its top-left corner from the drawing point;</li>
 * <li>a grid (getGrid): a short row count, a short column count, then rows * columns bytes, row by
 * row.</li>
 * </ul>
 */
public class MapLoader {
    private byte[][] entries;

    public void open(String name) {
        entries = null;
        try {
            InputStream is = getClass().getResourceAsStream(name);
            DataInputStream in = new DataInputStream(is);
            entries = new byte[in.readInt()][];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new byte[in.readInt()];
                in.readFully(entries[i]);
            }
            in.close();
        } catch (Exception e) {
            System.out.println("MapLoader.open " + name + ": " + e);
        }
    }

    public byte[] getData(int index) {
        return entries[index];
    }

    public Image getImage(int index) {
        return Image.createImage(entries[index], 0, entries[index].length);
    }

    public byte[][] getGrid(int index) {
        byte[] data = entries[index];
        int rows = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
        int cols = ((data[2] & 0xff) << 8) | (data[3] & 0xff);
        byte[][] grid = new byte[rows][cols];
        for (int r = 0; r < rows; r++) {
            System.arraycopy(data, 4 + r * cols, grid[r], 0, cols);
        }
        return grid;
    }

    public void close() {
        entries = null;
    }
}
