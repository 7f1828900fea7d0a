/*
 * Starts on the title, moves five entries right and confirms into scene 32, then presses the first
 * soft key and waits up to 5000 ms until MicroEmulator holds no context for the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void yesOnTheExitPageEndsTheMidlet() throws Exception {
        Emulator.toTitle();
        for (int i = 0; i < 5; i++) {
            Emulator.tap(Emulator.right);
        }
        Emulator.tap(Emulator.fire);
        assertEquals(32, GameCanvas.currentScene);
        Emulator.press(Emulator.soft1);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(Emulator.midlet) == null;
            }
        }, 5000);
    }
}
