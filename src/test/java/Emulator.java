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
        tap(key(Canvas.FIRE));
        tap(key(Canvas.FIRE));
        waitForScene(100);
        tap(key(Canvas.FIRE));
        tap(key(Canvas.FIRE));
        waitForScene(30);
    }
}
