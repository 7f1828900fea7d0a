/*
 * Checks the title scene 20, which Emulator.toTitle reaches once for the class. Every test brings
 * the game back to scene 20, so the tests do not depend on their order. The current entry is read
 * by name through Emulator.field, and select taps right until the wanted entry comes up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The title screens; each test starts and ends on the title.
 */
public class TitleTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.toTitle();
    }

    static int entry() throws Exception {
        return ((Byte) Emulator.field("titleCursor")).intValue();
    }

    /**
     * wanted must be an entry that right taps reach; entry 2 is skipped, so select(2) would never
     * return.
     */
    static void select(int wanted) throws Exception {
        while (entry() != wanted) {
            Emulator.tap(Emulator.right);
        }
    }

    @Test
    public void soundPromptLeadsThroughLoadingToTheTitle() {
        assertEquals(20, GameCanvas.currentScene);
        // After toTitle, sound starts off and both title images are already loaded.
        assertFalse(GameUtils.soundEnabled);
        assertNotNull(Emulator.canvas.menuBackground);
        assertNotNull(Emulator.canvas.gameNameImage);
    }

    @Test
    public void leftAndRightCycleTheEntriesSkippingMoreGames() throws Exception {
        select(0);
        // Right taps skip entry 2 and wrap from 6 to 0; left taps run the same cycle backwards.
        int[] rightwards = {1, 3, 4, 5, 6, 0};
        for (int i = 0; i < rightwards.length; i++) {
            Emulator.tap(Emulator.right);
            assertEquals(rightwards[i], entry());
        }
        int[] leftwards = {6, 5, 4, 3, 1, 0};
        for (int i = 0; i < leftwards.length; i++) {
            Emulator.tap(Emulator.left);
            assertEquals(leftwards[i], entry());
        }
    }

    @Test
    public void musicEntrySwitchesTheSoundAndKeepsTheTitleTrack() throws Exception {
        // Entry 3 turns sound on with current sound 0, and a second fire ten frames later turns it
        // off again.
        select(3);
        Emulator.tap(Emulator.fire);
        assertTrue(GameUtils.soundEnabled);
        assertEquals(0, GameUtils.currentSound);
        Emulator.frames(10);
        Emulator.tap(Emulator.fire);
        assertFalse(GameUtils.soundEnabled);
    }

    @Test
    public void helpTurnsSixPagesAndReturns() throws Exception {
        // Entry 4 opens scene 21. Seven right taps stop at menuIndex 5, the last of six pages,
        // instead of wrapping, and one left tap goes back to 4.
        select(4);
        Emulator.tap(Emulator.fire);
        assertEquals(21, GameCanvas.currentScene);
        for (int i = 0; i < 7; i++) {
            Emulator.tap(Emulator.right);
        }
        assertEquals(5, ((Byte) Emulator.field("menuIndex")).intValue());
        Emulator.tap(Emulator.left);
        assertEquals(4, ((Byte) Emulator.field("menuIndex")).intValue());
        Emulator.tap(Emulator.soft2);
        assertEquals(20, GameCanvas.currentScene);
    }

    @Test
    public void aboutScrollsAndReturns() throws Exception {
        // Entry 5 opens scene 22, where scrollOffset must grow within five frames.
        select(5);
        Emulator.tap(Emulator.fire);
        assertEquals(22, GameCanvas.currentScene);
        int offset = Emulator.canvas.scrollOffset;
        Emulator.frames(5);
        assertTrue(Emulator.canvas.scrollOffset > offset);
        Emulator.tap(Emulator.soft2);
        assertEquals(20, GameCanvas.currentScene);
    }

    @Test
    public void exitAsksAndNoReturnsToTheTitle() throws Exception {
        // Entry 6 opens scene 32; the second soft key cancels back to the title, while ExitTest
        // covers the first.
        select(6);
        Emulator.tap(Emulator.fire);
        assertEquals(32, GameCanvas.currentScene);
        Emulator.tap(Emulator.soft2);
        assertEquals(20, GameCanvas.currentScene);
    }

    @Test
    public void hiddenCanvasPausesUntilFire() throws Exception {
        // Showing another Form hides the canvas and sets paused; making the canvas current again
        // keeps it paused until fire is tapped.
        Display display = Display.getDisplay(Emulator.midlet);
        display.setCurrent(new Form("other"));
        Emulator.frames(3);
        assertTrue(Emulator.canvas.paused);
        display.setCurrent(Emulator.canvas);
        Emulator.frames(3);
        assertTrue(Emulator.canvas.paused);
        Emulator.tap(Emulator.fire);
        assertFalse(Emulator.canvas.paused);
        assertEquals(20, GameCanvas.currentScene);
    }
}
