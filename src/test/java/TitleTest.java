import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.toTitle();
    }

    @Test
    public void titleOpensAfterTheSoundPrompt() {
        assertEquals(20, GameCanvas.currentScene);
    }
}
