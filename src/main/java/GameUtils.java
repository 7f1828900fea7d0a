/*
 * Static helpers shared across the game: they serialize player and map state into RMS save slots,
 * drive a single active sound Player, draw digit sprites, wrapped text, framed boxes and menus
 * with LCDUI Graphics, and supply random numbers, console logging and a grid-square screen
 * transition. A save goes from saveGameSlot through saveState into a byte array that becomes
 * record 1 of a per-slot record store, and a load reverses this through loadGameSlot and
 * loadState, so the two stream methods must keep the same field order. Sound state (volume,
 * currentSound, soundEnabled, currentPlayer) is shared by playSound and stopSound and is also
 * written into every save. The transition runs while effectActive is set, with updateEffect called
 * once per frame until it clears the flag.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import game.engine.res.DigitSprite;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameUtils {
    
    /**
     * playSound passes volume * 20 to VolumeControl, so the default 2 gives level 40, and a value
     * of 0 makes playSound skip playback entirely.
     */
    private static byte volume = 2;	//音量
    /**
     * -1 means no track has been requested; playSound stores the requested id here even when it
     * then plays nothing.
     */
    public static byte currentSound = -1;//当前播放音乐
    private static String defaultSoundFormat = "mid";
    /**
     * Only "mid" and "wav" are recognized by loadSound and loadAllSounds; any other value creates
     * no player.
     */
    private static String soundFormat = defaultSoundFormat;
    public static boolean soundEnabled = true;
    /**
     * Equals the literal 9 used by the loops in loadAllSounds and stopAllSounds.
     */
    private static final byte soundCount = 9;//共有音乐的数量
    /**
     * Filled by loadAllSounds; playSound does not read this array and builds its own player
     * through loadSound.
     */
    private static Player[] soundPlayers;
    /**
     * The one player that playSound starts and stopSound stops, closes and nulls; null while
     * nothing is loaded.
     */
    private static Player currentPlayer = null;
    public static final boolean debugMode = false;
    /**
     * The slot index is appended to this prefix, so slot 0 is stored in the record store "save0".
     */
    private static String saveNamePrefix = "save";
    /**
     * Codes compared against the align argument of drawAlignedText.
     */
    public static byte alignLeft = 1;
    public static byte alignRight = 2;
    public static byte alignCenter = 3;
    public static Random random = new Random();
    public static int effectPhase;
    /**
     * When true, fillRectColor sends translucent colors to fillRect instead of building an ARGB
     * buffer for drawRGB.
     */
    private static boolean alphaBlend = false;// 是否使用alpha 混合效果
    public static int effectStep = 0;// 效果步骤
    /**
     * Values returned by randomPercent.
     */
    public static final byte flagOff = 0;
    public static final byte flagOn = 1;
    /**
     * Read by updateEffect: 0 makes the squares shrink as effectStep grows; any other value makes
     * them grow.
     */
    public static byte direction;
    public static final int screenWidth = GameCanvas.screenWidth;
    public static final int screenHeight = GameCanvas.screenHeight;
    /**
     * Used both as the phase updateEffect switches on, which selects case 0, and as the array
     * offset passed to drawRGB.
     */
    public static final int baseOffset = 0;
    /**
     * Alpha byte 0xff makes fillRectColor take its plain fillRect path.
     */
    private static int blackColor = 0xff000000;
    /**
     * Pixel pitch of the transition grid, and the effectStep value at which the transition stops.
     */
    public static int gridSize = 16;
    public static boolean effectActive = false;// 转场效果是否启用
    public static boolean flagEnabled = true;

    // Writes the gameplay state and the sound settings to a stream.

    public static void saveState(DataOutputStream out) {
        try {
            // The write order and widths here are the save format: loadState reads the same fields
            // in the same order, so a field added or moved must change both methods together, or
            // existing records would be read at shifted offsets.
            out.writeByte(GameCanvas.player.level);
            out.writeShort(GameCanvas.player.hp);
            out.writeShort(GameCanvas.player.maxHp);
            // Item arrays are written with no length prefix, so loadState depends on itemsA and
            // itemsB having the same lengths when the record is read.
            for (int i = 0; i < GameCanvas.player.itemsA.length; i++) {
                out.writeByte(GameCanvas.player.itemsA[i]);
            }
            for (int i = 0; i < GameCanvas.player.itemsB.length; i++) {
                out.writeByte(GameCanvas.player.itemsB[i]);
            }
            out.writeByte(GameCanvas.gameState.levelIndex);//地图
            out.writeShort(GameCanvas.gameState.cameraX);//坐标
            out.writeShort(GameCanvas.gameState.cameraY);
            out.writeBoolean(GameCanvas.player.storyFlag);
            out.writeBoolean(GameCanvas.player.eventFlag);
            out.writeShort(GameCanvas.player.menuCursor);
            out.writeShort(GameCanvas.player.keyCancel);
            out.writeShort(GameCanvas.player.bloodValue);
            out.writeShort(GameCanvas.player.saveData);
            out.writeByte(GameCanvas.player.weapon);
            out.writeInt(GameCanvas.player.experience);
            out.writeInt(GameCanvas.player.gold);
            out.writeShort(GameCanvas.player.firstDurability);
            out.writeShort(GameCanvas.player.secondDurability);
            out.writeShort(GameCanvas.player.thirdDurability);
            out.writeByte(GameCanvas.player.pickupA);
            out.writeByte(GameCanvas.player.pickupB);
            out.writeBoolean(GameCanvas.gameStarted);
            out.writeByte(GameCanvas.sceneReset);
            // Preserve the current runtime sound settings with the save snapshot.
            out.writeByte(volume);
            out.writeByte(currentSound);
            out.writeBoolean(soundEnabled);
        } catch (Exception e) {
            logMessage("saveGame_err" + e.getMessage());
        }
    }

    // Loads one complete save/runtime snapshot from the provided stream.

    public static void loadState(DataInputStream in) {
        try {
            GameCanvas.player.level = in.readByte();
            GameCanvas.player.hp = in.readShort();
            GameCanvas.player.maxHp = in.readShort();
            for (int i = 0; i < GameCanvas.player.itemsA.length; i++) {
                GameCanvas.player.itemsA[i] = in.readByte();
            }
            for (int i = 0; i < GameCanvas.player.itemsB.length; i++) {
                GameCanvas.player.itemsB[i] = in.readByte();
            }
            // Runs once level, hp, maxHp and both item arrays are restored, and before the rest of
            // the fields are read.
            GameCanvas.player.recalcStats();
            GameCanvas.gameState.levelIndex = in.readByte();//所在的地图
            GameCanvas.gameState.cameraX = in.readShort();
            GameCanvas.gameState.cameraY = in.readShort();
            GameCanvas.player.storyFlag = in.readBoolean();
            GameCanvas.player.eventFlag = in.readBoolean();
            GameCanvas.player.menuCursor = in.readShort();
            GameCanvas.player.keyCancel = in.readShort();
            GameCanvas.player.bloodValue = in.readShort();
            GameCanvas.player.saveData = in.readShort();
            GameCanvas.player.weapon = in.readByte();
            GameCanvas.player.experience = in.readInt();
            GameCanvas.player.gold = in.readInt();
            GameCanvas.player.firstDurability = in.readShort();
            GameCanvas.player.secondDurability = in.readShort();
            GameCanvas.player.thirdDurability = in.readShort();
            GameCanvas.player.pickupA = in.readByte();
            GameCanvas.player.pickupB = in.readByte();
            GameCanvas.gameStarted = in.readBoolean();
            GameCanvas.sceneReset = in.readByte();
            // Restore the playback settings from the save snapshot.
            volume = in.readByte();
            currentSound = in.readByte();
            soundEnabled = in.readBoolean();
        } catch (Exception e) {
            // A short or damaged record throws here, leaving the fields already read overwritten
            // and the later ones unchanged.
            logMessage("loadGame_err" + e.getMessage());
        }
    }

    // Caches the selected slot's level, writes its save/runtime snapshot, and
    // replaces the corresponding record in RMS.

    public static void saveGameSlot(byte slotIndex) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // Keeps slotLevels equal to the first byte of the record, which is the value
            // hasSaveSlot reads back.
            GameCanvas.slotLevels[slotIndex] = GameCanvas.player.level;
            saveState(dos);
            byte[] data = bos.toByteArray();
            // Each slot uses its own record store. Record 1 stores the serialized
            // snapshot.
            RecordStore rs = RecordStore.openRecordStore(saveNamePrefix + slotIndex, true);
            // A new store has no records, so the first save adds record 1; later saves overwrite
            // record 1 in place.
            if (rs.getNumRecords() <= 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            dos.close();
            bos.close();
        } catch (Exception e) {
            System.out.println("======save save.dat erorr ==========" + slotIndex);
        }
    }

    // Restores the selected slot into the live runtime state and reports whether
    // a record was loaded.

    public static boolean loadGameSlot(byte slotIndex) {
        DataInputStream dis = null;
        try {
            // Opening with create set to false throws when the slot was never saved, which lands
            // in the catch and returns false.
            RecordStore rs = RecordStore.openRecordStore(saveNamePrefix + slotIndex, false);
            if (rs.getNumRecords() <= 0) {
                rs.closeRecordStore();
                return false;
            }
            // loadState catches its own errors, so a record that fails to parse part-way still
            // returns true here.
            byte[] data = rs.getRecord(1);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            dis = new DataInputStream(bis);
            loadState(dis);
            dis.close();
            bis.close();
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            System.out.println("==============laod save.dat eorr===========" + slotIndex);
            return false;
        }
    }

    // Reads a slot's saved level into slotLevels and reports whether that slot
    // contains data.

    public static boolean hasSaveSlot(byte slotIndex) {
        boolean found = false;
        RecordStore rs = null;
        DataInputStream dis = null;
        try {
            rs = RecordStore.openRecordStore(saveNamePrefix + slotIndex, false);
            // Only the first byte is decoded, which is the level that saveState writes first.
            if (rs != null && rs.getNumRecords() > 0) {
                byte[] buffer = rs.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                dis = new DataInputStream(bais);
                GameCanvas.slotLevels[slotIndex] = dis.readByte();
                found = true;
            }
            return found;
        } catch (Exception e) {
            logMessage("=======CheckloadGame_err=" + slotIndex);
        } finally {
            try {
                // Runs on the found, not-found and error paths; any failure while closing is
                // ignored.
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        // Reached only after the catch block has logged an error.
        return false;
    }

    // Deletes the selected slot's record store.

    public static boolean deleteGameSlot(byte slotIndex) {
        try {
            // Deleting throws when the store does not exist or is still open, and both cases
            // return false.
            RecordStore.deleteRecordStore(saveNamePrefix + slotIndex);
            return true;
        } catch (Exception e) {
            logMessage("DeletSaveGame_err=" + slotIndex);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Puts a new, unrealized Player for /sound/<index>.wav or /sound/<index>.mid into
     * currentPlayer; "mid" produces the MIME type audio/midi by appending "i", and any other type
     * leaves currentPlayer as it was.
     */
    public static final void loadSound(int index, String audioType) {
        // Requests garbage collection before allocating the player.
        System.gc();
        try {
            if (audioType.equals("wav")) {
                currentPlayer = Manager.createPlayer(Runtime.getRuntime().getClass().getResourceAsStream("/sound/" + index + ".wav"), "audio/x-" + audioType);
            } else if (audioType.equals("mid")) {
                currentPlayer = Manager.createPlayer(Runtime.getRuntime().getClass().getResourceAsStream("/sound/" + index + ".mid"), "audio/" + audioType + "i");
            }
        } catch (Exception e) {
            System.out.println("loadSoundsID=" + index);
            e.printStackTrace();
        }
    }

    /**
     * Builds players for sound ids 0 to 8 in the current soundFormat and stores them in
     * soundPlayers; none is realized or started.
     */
    public static final void loadAllSounds() {
        System.gc();
        soundPlayers = new Player[9];
        InputStream is = null;
        try {
            for (int i = 0; i < 9; i++) {
                if (soundFormat.equals("wav")) {
                    is = Runtime.getRuntime().getClass().getResourceAsStream("/sound/" + i + ".wav");
                    soundPlayers[i] = Manager.createPlayer(is, "audio/x-wav");
                } else if (soundFormat.equals("mid")) {
                    is = Runtime.getRuntime().getClass().getResourceAsStream("/sound/" + i + ".mid");
                    soundPlayers[i] = Manager.createPlayer(is, "audio/midi");
                }
            }
            // Runs after the loop, on the stream opened for the last id.
            is.close();
            is = null;
        } catch (Exception e) {
            System.out.println("loadAllSounds=" + e.toString());
        }
    }

    /**
     * Stops any previous track, records soundId, and unless sound is off or muted reloads the file
     * into a fresh player, realizes and prefetches it, sets the volume and loop count, then starts
     * it.
     */
    public static final void playSound(byte soundId, boolean loopForever) {
        if (currentSound != -1) {
            stopSound(currentSound);// 关闭前面音乐
        }
        currentSound = soundId;
        // currentSound is already updated at this point, so it holds the requested id even when
        // nothing plays.
        if (!soundEnabled || volume == 0) {
            return;
        }
        try {
            loadSound(soundId, soundFormat);//重新加载音乐
            currentPlayer.realize();
            currentPlayer.prefetch();
            ((VolumeControl) ((Controllable) currentPlayer).getControl("VolumeControl")).setLevel(volume * 20);
            if (loopForever) {
                // A loop count of -1 repeats until stopped; 1 plays the track once.
                currentPlayer.setLoopCount(-1);// 循环次数
            } else {
                currentPlayer.setLoopCount(1);// 循环次数
            }
            currentPlayer.start();
        } catch (Exception e) {
            System.out.println("playSound=" + soundId);
            e.printStackTrace();
        }
    }

    /**
     * Stops whatever currentPlayer holds, whatever the index; the index only appears in the error
     * log.
     */
    public static final void stopSound(int index) {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
                currentPlayer.close();
                currentPlayer = null;
            }
        } catch (Exception e) {
            System.out.println("stopSound=" + index);
            e.printStackTrace();
        }
    }

    /**
     * The first call stops and nulls currentPlayer, so the remaining eight calls find it null and
     * do nothing.
     */
    public static final void stopAllSounds() {
        for (int i = 0; i < 9; i++) {
            stopSound(i);
        }
    }

    // Draws a number as sprite digits, from the last digit to the first.

    public static void drawNumberSpaced(int x, int y, int spacingX, int value, int anchor, DigitSprite digitSprite, int drawMode, int scale, boolean fixedWidth, Graphics g) {
        // newNum sets where the digits start: without fixedWidth the number is left-aligned at x
        // for up to five digits, and with fixedWidth the ones digit sits at x and higher digits
        // extend to the left.
        int newNum = 10;
        if (fixedWidth) {
            newNum = 10;
        } else if (value > 9999) {
            newNum = 6;
        } else if (value > 999) {
            newNum = 7;
        } else if (value > 99) {
            newNum = 8;
        } else if (value > 9) {
            newNum = 9;
        }
        // Digits are drawn from the ones digit leftward, one spacingX per digit: for 123 without
        // fixedWidth, newNum is 8, so 3 lands at x+2*spacingX, 2 at x+spacingX and 1 at x.
        int n = 10;
        do {
            // drawMode is the frame index of digit 0, and the digit is added to it; the do-while
            // draws a single "0" when value is 0.
            digitSprite.draw(x + (n - newNum) * spacingX, y, drawMode + value % 10, anchor, scale, g);
            n--;
            value /= 10;

        } while (value != 0);
    }

    /**
     * Same layout as drawNumberSpaced, passing 0 for the scale argument of the sprite draw.
     */
    public static void drawNumberSprites(int x, int y, int spacingX, int value, int anchor, DigitSprite digitSprite, int drawMode, boolean fixedWidth, Graphics g) {
        int newNum = 10;
        if (fixedWidth) {
            newNum = 10;
        } else if (value > 9999) {
            newNum = 6;
        } else if (value > 999) {
            newNum = 7;
        } else if (value > 99) {
            newNum = 8;
        } else if (value > 9) {
            newNum = 9;
        }
        int n = 10;
        do {
            digitSprite.draw(x + (n - newNum) * spacingX, y, drawMode + value % 10, anchor, 0, g);
            n--;
            value /= 10;

        } while (value != 0);
    }

    /**
     * Same layout as drawNumberSpaced, calling the sprite draw overload that takes no anchor or
     * scale.
     */
    public static void drawNumberCompact(int x, int y, int spacingX, int value, DigitSprite digitSprite, int drawMode, boolean fixedWidth, Graphics g) {
        int newNum = 10;
        if (fixedWidth) {
            newNum = 10;
        } else if (value > 9999) {
            newNum = 6;
        } else if (value > 999) {
            newNum = 7;
        } else if (value > 99) {
            newNum = 8;
        } else if (value > 9) {
            newNum = 9;
        }
        int n = 10;
        do {
            digitSprite.draw(x + (n - newNum) * spacingX, y, drawMode + value % 10, 0, g);
            n--;
            value /= 10;

        } while (value != 0);
    }

    // Draws text one character at a time, wrapping at maxWidth or at the '$'/'^'
    // line-break markers; narrow characters pull the next one half a width closer.

    public static void drawWrappedText(int color, String text, short maxWidth, short x, short y, short lineOffset, Graphics g, Font font) {
        // Each character is placed at x + char_w*(linewidth-1), where linewidth counts characters
        // on the current line and char_w is the width of a CJK glyph.
        char[] chars = text.toCharArray();
        short linewidth = 0;
        int nline = 0;
        short startX = x;
        g.setColor(color);
        byte char_w = (byte) font.charWidth('人');
        byte char_h = (byte) font.getHeight();
        // lineOffset indents only the first line, because every wrap resets x to startX.
        x += lineOffset;
        for (int i = 0; i < chars.length; i++) {
            linewidth++;
            // Wraps when the current character would end past startX+maxWidth: with char_w 12 and
            // maxWidth 48, four characters fit (4*12 is not more than 48) and the fifth starts a
            // new line.
            if (linewidth * char_w + x > startX + maxWidth || chars[i] == '$' || chars[i] == '^') {
                y += char_h;
                x = startX;
                linewidth = 1;
                nline++;
                if (chars[i] == '$' || chars[i] == '^') {
                    // Moving x back one cell makes the next character, at linewidth 2, land
                    // exactly at startX, so the marker takes no space and is never drawn.
                    x -= char_w;
                    continue;
                }
            } else if (i > 0) {
                // After a digit, '.', lowercase letter or listed punctuation, everything that
                // follows on the line shifts half a cell left; the shift builds up and also widens
                // what fits before a wrap, and it is not applied to the first character after a
                // wrap.
                if ((chars[i - 1] >= '0' && chars[i - 1] <= '9') || chars[i - 1] == '.' || (chars[i - 1] >= 'a' && chars[i - 1] <= 'z') || chars[i - 1] == '，' || chars[i - 1] == ':' || chars[i - 1] == '(' || chars[i - 1] == ')' || chars[i - 1] == '+' || chars[i - 1] == '-' || chars[i - 1] == '。') {
                    x -= char_w / 2;
                }

            }
            // Characters above the top or below the screen height are skipped but still counted,
            // so later lines keep their positions.
            if (y > GameCanvas.screenHeight || y < 0) {
                continue;
            }
            g.drawChar(chars[i], x + char_w * (linewidth - 1), y, 0);

        }

    }

    // Draws a beveled panel frame.

    public static void drawBevelFrame(int x, int y, int width, int height, Graphics g) {
        // Four layers: a one-pixel dark outline, a one-pixel white ring, the fill, then a darker
        // line along the inner bottom and right edges for the bevel.
        g.setColor(0x6d2455);
        g.fillRect(x, y, width, height);// 外框
        g.setColor(0xffffff);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);// 内框
        g.setColor(0xffdbab);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);// 内框
        g.setColor(0xb66d55);
        g.drawLine(x + 1, y + height - 2, x + width - 2, y + height - 2);
        g.drawLine(x + width - 2, y + 1, x + width - 2, y + height - 2);
    }

    // Draws a filled box with a nested outer/inner border.

    public static void drawStyledBox(int fillColor, int outerBorder, int innerBorder, int x, int y, int width, int height, Graphics g) {
        // The clip is left set to this box, so later drawing by the caller stays limited to it
        // until the clip is reset.
        g.setClip(x, y, width, height);
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);// 外框
        g.setColor(outerBorder);
        // drawRect covers width+1 pixels, so width-3 spans x+1 to x+width-2; the height of
        // height-2 reaches the last row, y+height-1.
        g.drawRect(x + 1, y + 1, width - 3, height - 2);// 内框
        g.setColor(innerBorder);
        g.drawRect(x + 2, y + 2, width - 5, height - 4);// 内框
    }

    // Draws the simpler fill-plus-border variant.

    public static void drawFramedRect(int fillColor, int borderColor, int x, int y, int width, int height, Graphics g) {
        // Like drawStyledBox with a single border; the clip also stays set to the box.
        g.setClip(x, y, width, height);
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);// 外框
        g.setColor(borderColor);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);// 内框
    }

    // Draws a centered list box with the selected item highlighted.

    public static void drawListItemHighlight(int itemIndex, String[] labels, Graphics g, Font font) {
        // The longest label is chosen by character count, not pixel width, and labels must be
        // non-empty because labels[0] is read.
        int maxIdx = 0;
        for (int i = 0; i < labels.length; i++) {
            if (labels[maxIdx].length() < labels[i].length()) {
                maxIdx = i;
            }
        }
        int size = 0;
        int boxX = 0;
        int boxY = 0;
        int boxHeight = 0;
        int boxWidth = 0;
        int itemHeight = 0;
        size = font.getHeight();
        // The box is 12 px wider than that label and 6 px taller than the rows, then centered on
        // the screen.
        boxWidth = font.stringWidth(labels[maxIdx]) + 12;
        boxHeight = labels.length * size + 6;
        boxX = (GameCanvas.screenWidth - boxWidth) / 2;
        boxY = (GameCanvas.screenHeight - boxHeight) / 2;
        g.setColor(0);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(0xf5d69d);
        g.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
        g.setColor(0x965c44);
        g.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
        itemHeight = size;
        if (itemHeight > 0) {
            g.setColor(0);
            // Rows start at the vertical center minus half the total list height, which is boxY+3
            // given the 6 px padding; the black bar is 3 px wider than the selected label on each
            // side.
            g.fillRect(boxX + boxWidth / 2 - font.stringWidth(labels[itemIndex]) / 2 - 3, boxY + boxHeight / 2 - labels.length * itemHeight / 2 + itemIndex * itemHeight, font.stringWidth(labels[itemIndex]) + 6, itemHeight);

            for (int i = 0; i < labels.length; i++) {
                g.setColor(0xffffff);
                // Because itemHeight equals the font height, the centering term cancels and each
                // label's top aligns with its row top.
                g.drawString(labels[i], boxX + boxWidth / 2 - font.stringWidth(labels[i]) / 2, boxY + boxHeight / 2 - labels.length * itemHeight / 2 + itemHeight / 2 - font.getHeight() / 2 + i * itemHeight, 0);
            }
        }
    }

    // Draws a list box in the given area with one highlighted active row.

    public static void drawListBox(int x, int y, int width, int height, int itemHeight, int itemIndex, String[] labels, Graphics g, Font font) {
        // Same row layout as drawListItemHighlight inside the caller's rectangle, with a
        // caller-supplied row height; a row height of 0 or less draws the frame only.
        g.setClip(x, y, width, height);
        g.setColor(0xe7bf86);
        g.fillRect(x, y, width, height);
        g.setColor(0xf7fb85);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0x685d02);
        g.drawRect(x + 2, y + 2, width - 4, height - 4);
        if (itemHeight > 0) {
            g.setColor(0x538945);
            g.fillRect(x + width / 2 - font.stringWidth(labels[itemIndex]) / 2 - 3, y + height / 2 - labels.length * itemHeight / 2 + itemIndex * itemHeight, font.stringWidth(labels[itemIndex]) + 6, itemHeight);

            for (int i = 0; i < labels.length; i++) {
                g.setColor(0);
                g.drawString(labels[i], x + width / 2 - font.stringWidth(labels[i]) / 2, y + height / 2 - labels.length * itemHeight / 2 + itemHeight / 2 - font.getHeight() / 2 + i * itemHeight, 0);
            }
        }
    }

    // Draws one centered dialog card with the given lines and optional OK/Back
    // buttons (1: OK only, 2: OK and Back).

    public static void drawDialogMenu(int textColor, String[] options, int align, Graphics g, Font font) {
        // The widest option is chosen by character count; the box is 16 px wider than it and
        // centered on the screen.
        int maxIndex = 0;
        for (int i = 0; i < options.length; i++) {
            if (options[maxIndex].length() < options[i].length()) {
                maxIndex = i;
            }
        }
        // An extra line is reserved for the buttons when any are shown.
        int buttonLines = 0;
        if (align > 0) {
            buttonLines = 1;
        }
        byte padding = 6;
        int menuX, menuW;
        int menuY, menuH;
        // Adding buttonLines also makes every line one pixel taller when buttons are shown.
        int lineHeight = font.getHeight() + buttonLines;
        int charWidth = (byte) font.charWidth('人');
        int boxWidth = font.stringWidth(options[maxIndex]) + padding + 10;
        int lineCount = options.length + buttonLines;
        int screenW = GameCanvas.screenWidth;
        int screenH = GameCanvas.screenHeight;
        menuW = boxWidth;
        menuX = screenW / 2 - menuW / 2;
        menuY = screenH / 2 - (lineCount * lineHeight) / 2;
        menuH = lineCount * lineHeight + padding;
        g.setClip(menuX, menuY, menuW, menuH);
        g.setColor(0x4f4704);
        g.fillRect(menuX, menuY, menuW, menuH);
        g.setColor(0xf7fb85);
        g.fillRect(menuX + 1, menuY + 1, menuW - 2, menuH - 2);
        g.setColor(0xb78c01);
        g.fillRect(menuX + 2, menuY + 2, menuW - 4, menuH - 4);

        for (int i = 0; i < options.length; i++) {
            // Each option starts on its own row with 3 px left padding and wraps within the box
            // width minus 6.
            drawWrappedText(textColor, options[i], (short) (menuW - padding), (short) (menuX + 3), (short) (menuY + 2 + i * lineHeight), (short) 0, g, font);
        }
        if (align == 1) {
            // Centers the two-character OK label by starting it one character width left of the
            // box center; the extra 7 px drops the button row below the option rows.
            drawWrappedText(textColor, "确定", (short) (menuW - padding), (short) (menuX + menuW / 2 - charWidth), (short) (menuY + 7 + (lineCount - 1) * lineHeight), (short) 0, g, font);
        }
        if (align == 2) {
            // OK sits at the left edge, and Back ends 4 px inside the right edge, with its width
            // taken as two character widths.
            drawWrappedText(textColor, "确定", (short) (menuW - padding), (short) (menuX + 1), (short) (menuY + 7 + (lineCount - 1) * lineHeight), (short) 0, g, font);
            drawWrappedText(textColor, "返回", (short) (menuW - padding), (short) (menuX + menuW - charWidth * 2 - 4), (short) (menuY + 7 + (lineCount - 1) * lineHeight), (short) 0, g, font);
        }
    }

    // Draws a dialog box with wrapped text and optional OK/Back labels.

    public static void drawDialogBox(int x, int y, int width, int height, int buttonMode, String label, Graphics g, Font font) {
        // Both outer fills are black, giving a 2 px black border around the brown panel.
        g.setClip(x, y, width, height);
        g.setColor(0x000000);
        g.fillRect(x, y, width, height);
        g.setColor(0x000000);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0x965c44);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        drawWrappedText(0xffffff, label, (short) (width - 4), (short) (x + 3), (short) (y + 3), (short) 0, g, font);
        if (buttonMode != 0) {
            String okText = "确定";
            String cancelText = "返回";
            // Any non-zero buttonMode shows both labels on a row 3 px above the bottom border, OK
            // at the left and Back right-aligned.
            g.drawString(okText, x + 4, y + height - 3 - font.getHeight(), 0);
            g.drawString(cancelText, x + width - font.stringWidth(cancelText) - 4, y + height - 3 - font.getHeight(), 0);
        }
    }

    // Draws a filled, bordered box with text at the given offset inside it.

    public static void drawLabel(int fillColor, int borderColor, int x, int y, int width, int height, String text, int textAlign, int textVAlign, Graphics g) {
        g.setClip(x, y, width, height);
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);// 外框
        g.setColor(borderColor);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);// 内框
        // textAlign and textVAlign are pixel offsets from the box's top-left corner, not alignment
        // codes; anchor 0 acts as TOP|LEFT.
        g.drawString(text, x + textAlign, y + textVAlign, 0);
    }

    // Draws a number as text, clipped to the width of its digits.

    public static void drawNumberText(int color, int x, int y, int number, Graphics g) {
        int a = number;
        byte i = 1;
        // Counts decimal digits by repeated division: 1234 gives i = 4, so the clip is four
        // character cells wide.
        while (a >= 10) {
            a /= 10;
            i++;
        }
        g.setClip(x, y, GameCanvas.charWidth * i, GameCanvas.fontHeight);
        g.setColor(color);
        String str = "" + number;
        g.drawString(str, x, y, 0);
    }

    // Draws a number using digit frames laid out horizontally in one image.

    public void drawImageNumber(int x, int y, int number, int width, int height, Image image, int spacing, Graphics g) {
        // A single digit is shown by clipping frame number*width from the strip; larger numbers
        // count their digits, then draw each one through this single-digit case, from the
        // rightmost position leftward.
        if (number < 10) {
            drawImageClipped(x, y, image, number * width, 0, width, height, g);
        } else {
            int d = 0;
            int n = number;
            while (n > 0) {
                d++;
                n /= 10;
            }
            int i = number;
            while (i > 0) {
                // For 305, d is 3: 5 goes at x+2*(width+spacing), 0 at x+(width+spacing) and 3 at
                // x; a 0 digit recurses into the single-digit branch and draws frame 0.
                drawImageNumber(x + (d - 1) * (width + spacing), y, i % 10, width, height, image, spacing, g);
                d--;
                i /= 10;
            }
        }
    }

    // Draws a one-line text box at the bottom of the screen, aligned left,
    // right or center.

    public static void drawAlignedText(int fillColor, int borderColor, byte align, String text, Graphics g, Font font) {
        int width = GameCanvas.screenWidth;
        int height = GameCanvas.screenHeight;
        int textWidth = font.stringWidth(text);
        byte lineHeight = (byte) font.getHeight();
        int boxX = 0;
        // The box is lineHeight+4 tall, so its bottom edge meets the bottom of the screen.
        int boxY = height - lineHeight - 4;
        int boxWidth = textWidth + 4;
        int boxHeight = lineHeight + 4;
        if (align == alignLeft) {
            boxX = 0;
        } else if (align == alignRight) {
            // Leaves a 4 px gap between the right edge of the box and the screen edge.
            boxX = width - textWidth - 4 - 4;
        } else if (align == alignCenter) {
            boxX = (width - textWidth - 4) / 2;
        }
        drawFramedRect(fillColor, borderColor, boxX, boxY, boxWidth, boxHeight, g);
        // The text is always white, whatever the fill color; drawFramedRect has left the clip set
        // to the box.
        drawWrappedText(0xffffff, text, (short) (textWidth + 4), (short) (boxX + 2), (short) (boxY + 2), (short) 0, g, font);
    }

    public static void drawCircleOutline(int color, int cx, int cy, int radius, Graphics g) {
        g.setColor(color);
        // A rounded rectangle whose arc size equals its full size is drawn as a circle of the
        // given radius around (cx, cy).
        g.drawRoundRect(cx - radius, cy - radius, radius * 2, radius * 2, radius * 2, radius * 2);
    }

    public static void fillCircle(int color, int cx, int cy, int radius, Graphics g) {
        g.setColor(color);
        g.fillArc(cx - radius, cy - radius, radius * 2, radius * 2, 0, 360);
    }

    /**
     * Shows a width×height window of the image, starting at (srcX, srcY), at (x, y) by shifting
     * the image and clipping; the clip is then reset to the full screen.
     */
    public static void drawImageClipped(int x, int y, Image image, int srcX, int srcY, int width, int height, Graphics g) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public static void drawCheckerPattern(int color, int x, int y, int width, int height, Graphics g) {
        g.setColor(color);
        int cell = 0;
        // Lines are drawn every 2 px in both directions; cell becomes 2 during the first pass,
        // before the first increment.
        for (int i = 0; i < height + 1; i += cell) {
            cell = 2;
            g.drawLine(x, y + i, x + width - 1, y + i);
        }
        for (int i = 0; i < width + 1; i += cell) {
            cell = 2;
            g.drawLine(x + i, y, x + i, y + height - 1);
        }
    }

    /**
     * Only one step per call: a value at or above maxValue drops by 1 and a negative value rises
     * by 1, so 5 with maxValue 5 returns 4, and repeated calls settle in 0 to maxValue-1.
     */
    public static int stepTowardZero(int value, int maxValue) {
        if (value >= maxValue) {
            value--;
        } else if (value < 0) {
            value++;
        }
        return value;
    }

    public static boolean isPointInRect(int px, int py, int x, int y, int width, int height) {
        // Both bounds are exclusive, so points on the edge are outside: with x 0 and width 10,
        // only px 1 to 9 pass.
        if (px <= x || px >= x + width || py <= y || py >= y + height) {
            return false;
        }
        return true;
    }

    public static void logMessage(String message) {
        System.out.println(message);
    }

    /**
     * These log helpers join their arguments with "::" separators and print one line.
     */
    public static void logPair(String label, String value) {
        System.out.println("::" + label + "::" + value);
    }

    public static void logTriple(String first, String second, String third) {
        System.out.println("::" + first + "::" + second + "::" + third);
    }

    public static void logQuad(String first, String second, String third, String fourth) {
        System.out.println("::" + first + "::" + second + "::" + third + "::" + fourth);
    }

    public static void logInt(int value) {
        System.out.println("::" + value);
    }

    public static void logIntPair(int first, int second) {
        System.out.println("::" + first + "::" + second);
    }

    public static void logIntTriple(int first, int second, int third) {
        System.out.println("::" + first + "::" + second + "::" + third);
    }

    public static void logIntQuad(int first, int second, int third, int fourth) {
        System.out.println("::" + first + "::" + second + "::" + third + "::" + fourth);
    }

    public static int randomPercent(int threshold) {
        // Math.abs of nextInt()%100 gives 0 to 99, and a threshold of 30 returns flagOn for the 30
        // values 0 to 29.
        int v = Math.abs(random.nextInt() % 100);
        if (0 <= v && v < threshold) {
            return flagOn;
        }
        return flagOff;
    }

    public static int randomInRange(int min, int max) {
        // For max > min, the result runs from min to max-1, so (3, 7) gives 3 to 6; max equal to
        // min divides by zero.
        return Math.abs(random.nextInt() % (max - min)) + min;
    }

    public static int randomInRangeChoice(int min, int max, int altMin, int altMax) {
        // A 50% draw picks either the first range or the alternate one, each handled as in
        // randomInRange.
        if (randomPercent(50) == 0) {
            return Math.abs(random.nextInt() % (max - min)) + min;
        }
        return Math.abs(random.nextInt() % (altMax - altMin)) + altMin;
    }

    public static void updateEffect(Graphics g) {
        int step;// 方块大小的步骤
        int size;// 方块大小
        // effectPhase is reset to baseOffset (0) every frame, so case 0 runs while the effect is
        // active.
        effectPhase = baseOffset;
        if (effectActive) {
            g.setClip(0, 0, screenWidth, screenHeight);

            switch (effectPhase) {
                case 0:

                    step = 10;
                    if (effectStep < step) {
                        // Raises effectStep to at least 10, so the effect begins at step 10 rather
                        // than 0.
                        effectStep = step;
                    }

                    if (direction == 0) {
                        // With gridSize 16, steps 10, 12, 14 and 16 give square sizes 12, 8, 4 and
                        // 0; the other direction gives 20, 24, 28 and 32.
                        size = (gridSize - effectStep) << 1;
                    } else {
                        size = effectStep << 1;
                    }

                    // Squares are centered on every grid point, from the bottom-right corner up
                    // and left until the center falls to -gridSize or below, so edge squares still
                    // overlap the screen.
                    for (int y = screenHeight; y > -gridSize; y -= gridSize) {
                        for (int x = screenWidth; x > -gridSize; x -= gridSize) {
                            fillRectColor(g, x - (size >> 1), y - (size >> 1), size, size, blackColor);
                        }
                    }
                    break;


                default:

                    effectStep = gridSize;
                    break;
            }

            // Each frame adds 2 after drawing, so starting from 10 the effect draws four frames
            // (10, 12, 14, 16) and then clears effectActive.
            if (effectStep >= gridSize) {//效果已经完，停止转场
                effectActive = false;
            } else {
                effectStep += 2;
            }

        }
    }

    public static final void fillRectColor(Graphics g, int x, int y, int width, int height, int color) {
        int a;// 透明度参数
        int[] rgb;
        int step;

        if (alphaBlend) {
            // Masking keeps the top byte in place, so comparing against 0xFF000000 tests for full
            // opacity; alpha 0 draws nothing on either path.
            a = (color & 0xFF000000);
            if (a == 0xFF000000) {
                g.setColor(color);
                g.fillRect(x, y, width, height);
            } else if (a != 0) {
                g.setColor(color);
                g.fillRect(x, y, width, height);
            }

        } else {
            a = (color & 0xFF000000);
            if (a == 0xFF000000) {
                g.setColor(color);
                g.fillRect(x, y, width, height);
            } else if (a != 0) { // nAlpha不为0才真正进行半透明处理
                // On this path width and height must be positive, since rgb[0] is written and the
                // buffer holds width*height pixels.
                rgb = new int[width * height];
                rgb[0] = color;

                // Fill the buffer by repeatedly copying the already filled part.
                for (int i = 1; i < rgb.length; i += step) {
                    step = i;
                    // Each copy doubles the filled prefix (1, 2, 4, 8 pixels and so on), and the
                    // final copy is cut to the space left: a 10-pixel buffer copies 1, 2, 4, then
                    // 2.
                    System.arraycopy(rgb, 0, rgb, i,
                            (i + step > rgb.length) ? (rgb.length - i) : step);
                }
                // processAlpha true lets the device blend each pixel by its alpha; the scan length
                // equals width because the rows are packed.
                g.drawRGB(rgb, baseOffset, width, x, y, width, height, true);
            }
        }
    }

    // Draws a rectangular border of the given thickness.

    public static final void fillBorderBox(Graphics g, int x, int y, int width, int height, int border, int color) {
        // The four strips are laid out like a pinwheel so that each corner square is painted
        // exactly once, which keeps translucent corners from being blended twice.
        fillRectColor(g, x, y, width - border, border, color);
        fillRectColor(g, x + width - border, y, border, height - border, color);
        fillRectColor(g, x + border, y + height - border, width - border, border, color);
        fillRectColor(g, x, y + border, border, height - border, color);
    }

}
