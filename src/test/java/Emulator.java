import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts WMIDlet in MicroEmulator's headless mode, once per test JVM, and plays it through the
 * emulator's key events. The system class loader serves the game's classes, so the tests read
 * the game's own statics.
 */
class Emulator {
    static final int soft1 = -21;
    static final int soft2 = -22;
    static WMIDlet midlet;
    static GameCanvas canvas;
    static int up;
    static int down;
    static int left;
    static int right;
    static int fire;

    interface Condition {
        boolean holds();
    }

    static void start() throws Exception {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[]{"--device", "device/device.xml", "--appclassloader", "system", "WMIDlet"});
        waitFor(new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != null
                        && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null;
            }
        }, 20000);
        midlet = (WMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
        up = key(Canvas.UP);
        down = key(Canvas.DOWN);
        left = key(Canvas.LEFT);
        right = key(Canvas.RIGHT);
        fire = key(Canvas.FIRE);
    }

    static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
    }

    static void release(int keyCode) throws InterruptedException {
        display().keyReleased(keyCode);
    }

    /**
     * Holds a key down for the given number of frames.
     */
    static void hold(int keyCode, int frames) throws InterruptedException {
        press(keyCode);
        frames(frames);
        release(keyCode);
        frames(1);
    }

    static void tap(int keyCode) throws InterruptedException {
        hold(keyCode, 2);
    }

    static void frames(int count) throws InterruptedException {
        Thread.sleep(count * 80L + 40);
    }

    /**
     * Reads a private field of the canvas.
     */
    static Object field(String name) throws Exception {
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static void waitFor(Condition condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void waitForScene(final int scene) throws InterruptedException {
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.currentScene == scene && !GameUtils.effectActive;
            }
        }, 15000);
        frames(1);
    }

    /**
     * From the start: the sound prompt answered, through the loading bar to the title.
     */
    static void toTitle() throws Exception {
        start();
        waitForScene(10);
        tap(soft2);
        waitForScene(20);
    }

    /**
     * From the title: a new game through the story into level 0.
     */
    static void newGame() throws Exception {
        tap(fire);
        tap(fire);
        waitForScene(100);
        tap(fire);
        tap(fire);
        waitForScene(30);
    }

    /**
     * Waits until the hero stands still on the ground.
     */
    static void settle() throws InterruptedException {
        frames(2);
        waitFor(new Condition() {
            public boolean holds() {
                return GameCanvas.player.onGround && !GameCanvas.player.isActing();
            }
        }, 5000);
    }

    /**
     * Walks off the right edge of the level, with its monsters taken out, and waits for the next.
     */
    static void walkOffRightEdge() throws Exception {
        GameCanvas.actors.removeAllElements();
        GameCanvas.player.setX((short) (GameCanvas.gameState.getPixelWidth() - 40));
        settle();
        press(right);
        waitForScene(70);
        release(right);
        waitForScene(30);
    }

    /**
     * From the title: a new game, through the prologue into the town.
     */
    static void toTown() throws Exception {
        newGame();
        while (GameCanvas.gameState.levelIndex != 7) {
            walkOffRightEdge();
        }
    }

    /**
     * Stands the hero by the town place at the given x and presses FIRE there.
     */
    static void openPlace(int x) throws Exception {
        GameCanvas.player.setX((short) x);
        settle();
        tap(fire);
    }
}
