/*
 * Plays one game from the title with the tests run in name order; each test depends on the scene,
 * level and hero position the previous one left. It covers the new-game prompt and the intro,
 * walking, jumps, crouching and dropping, attacks, the level chain to the town, the status screen,
 * and the in-game menu back to the title. Input goes through Emulator's key helpers. Results are
 * read from GameCanvas statics and from fields of the emulator's canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The hero's jobs, played in order in one running game: new game and story, moves on level 0,
 * level changes to the town, the status screen and the in-game menu back to the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.toTitle();
    }

    static PlayerState hero() {
        return GameCanvas.player;
    }

    static void settle() throws InterruptedException {
        Emulator.settle();
    }

    @Test
    public void test1NewGameRunsTheStoryIntoLevelZero() throws Exception {
        // The first fire only shows the prompt in tipText; the second confirms it and scene 100
        // begins.
        Emulator.tap(Emulator.fire);
        assertEquals("开始新游戏？", GameCanvas.tipText);
        Emulator.tap(Emulator.fire);
        Emulator.waitForScene(100);
        // introTimer is measured over 10 frames with up held and then with down held. Down must
        // advance it more than twice as far: slow 10 and fast 25 pass, 10 and 20 fail.
        int before = Emulator.canvas.introTimer;
        Emulator.hold(Emulator.up, 10);
        int slow = Emulator.canvas.introTimer - before;
        before = Emulator.canvas.introTimer;
        Emulator.hold(Emulator.down, 10);
        int fast = Emulator.canvas.introTimer - before;
        assertTrue(slow + " < " + fast, slow * 2 < fast);
        // Fire steps introStep to 1, and the next fire ends in scene 30 on level 0 with 17 actors.
        Emulator.tap(Emulator.fire);
        assertEquals(1, Emulator.canvas.introStep);
        Emulator.tap(Emulator.fire);
        Emulator.waitForScene(30);
        assertEquals(0, GameCanvas.gameState.levelIndex);
        assertEquals(17, GameCanvas.actors.size());
    }

    @Test
    public void test2HeroStandsWalksAndTheCameraFollows() throws Exception {
        // With every actor removed, no monster can block or hurt the hero during the movement
        // checks.
        GameCanvas.actors.removeAllElements();
        settle();
        assertEquals(144, hero().y);
        int x = hero().x;
        // Right held for 20 frames shows action 3, which turns back to 0 two frames after release.
        // By then the hero has moved more than 60 pixels and the camera has scrolled off 0.
        Emulator.press(Emulator.right);
        Emulator.frames(20);
        assertEquals(3, hero().action);
        Emulator.release(Emulator.right);
        Emulator.frames(2);
        assertEquals(0, hero().action);
        assertTrue(hero().x > x + 60);
        assertTrue(GameCanvas.gameState.cameraX > 0);
        x = hero().x;
        // Ten frames of left must carry the hero over 30 pixels back and clear facing.
        Emulator.hold(Emulator.left, 10);
        assertTrue(hero().x < x - 30);
        assertTrue(!hero().facing);
    }

    @Test
    public void test3JumpsBigJumpsAndTheSecondJump() throws Exception {
        settle();
        int x = hero().x;
        // An up tap jumps in place, landing at 144 with x unchanged. KEY_NUM3 and KEY_NUM1 jump
        // more than 40 pixels to one side and then the other.
        Emulator.tap(Emulator.up);
        assertTrue(hero().y < 144);
        settle();
        assertEquals(144, hero().y);
        assertEquals(x, hero().x);
        Emulator.tap(Canvas.KEY_NUM3);
        assertTrue(hero().y < 144);
        settle();
        assertTrue(hero().x > x + 40);
        x = hero().x;
        Emulator.tap(Canvas.KEY_NUM1);
        settle();
        assertTrue(hero().x < x - 40);
        // A second up tap six frames into a jump gives an action from 50 to 57 and rises above the
        // height reached so far.
        Emulator.tap(Emulator.up);
        Emulator.frames(6);
        int top = hero().y;
        Emulator.tap(Emulator.up);
        assertTrue(hero().action >= 50 && hero().action <= 57);
        Emulator.frames(2);
        assertTrue(hero().y < top);
        settle();
        assertEquals(144, hero().y);
    }

    @Test
    public void test4CrouchAndDropThroughAPlatform() throws Exception {
        // At x 600, a hero let go from y 100 settles at 112 on level 0. The first down tap shows
        // action 62 or 63 depending on facing, and the second drops to 144. Two more taps on the
        // ground leave y at 144.
        hero().setX((short) 600);
        hero().setY((short) 100);
        settle();
        assertEquals(112, hero().y);
        Emulator.tap(Emulator.down);
        assertEquals(hero().facing ? 63 : 62, hero().action);
        Emulator.tap(Emulator.down);
        settle();
        assertEquals(144, hero().y);
        Emulator.tap(Emulator.down);
        Emulator.tap(Emulator.down);
        assertEquals(144, hero().y);
    }

    @Test
    public void test5AttacksOnTheGroundAndInTheAir() throws Exception {
        settle();
        // Fire held for 8 frames gives action 76 or 77 depending on facing; after release the
        // action settles at 0 or 1. Fire right after an up tap gives an air attack, action 22 to
        // 29.
        Emulator.press(Emulator.fire);
        Emulator.frames(8);
        assertEquals(hero().facing ? 77 : 76, hero().action);
        Emulator.release(Emulator.fire);
        settle();
        assertTrue(hero().action <= 1);
        Emulator.tap(Emulator.up);
        Emulator.press(Emulator.fire);
        Emulator.frames(1);
        assertTrue(hero().action >= 22 && hero().action <= 29);
        Emulator.release(Emulator.fire);
        settle();
    }

    @Test
    public void test6RightEdgesLeadThroughThePrologueToTheTown() throws Exception {
        // 10000 experience first lifts the hero past level 5. After the five right edges (levels
        // 1, 2, 3, 4 and then 7), the level is back to 1 with maxHp 100 and full hp.
        hero().experience = 10000;
        hero().checkLevelUp();
        assertTrue(hero().level > 5);
        int[] next = {1, 2, 3, 4, 7};
        for (int i = 0; i < next.length; i++) {
            Emulator.walkOffRightEdge();
            assertEquals(next[i], GameCanvas.gameState.levelIndex);
        }
        assertEquals(1, hero().level);
        assertEquals(hero().maxHp, hero().hp);
        assertEquals(100, hero().maxHp);
    }

    @Test
    public void test7StatusScreenOpensAndReturns() throws Exception {
        // The first soft key opens scene 90 and the second returns to scene 30.
        Emulator.tap(Emulator.soft1);
        assertEquals(90, GameCanvas.currentScene);
        Emulator.tap(Emulator.soft2);
        assertEquals(30, GameCanvas.currentScene);
    }

    @Test
    public void test8MenuLeavesToTheTitleAndANewGameStarts() throws Exception {
        // The second soft key opens scene 80; four downs and fire reach scene 31. The second soft
        // key there leads to the title with player null, and two fires start a new game as in
        // test1.
        Emulator.tap(Emulator.soft2);
        assertEquals(80, GameCanvas.currentScene);
        for (int i = 0; i < 4; i++) {
            Emulator.tap(Emulator.down);
        }
        Emulator.tap(Emulator.fire);
        assertEquals(31, GameCanvas.currentScene);
        Emulator.tap(Emulator.soft2);
        Emulator.waitForScene(20);
        assertEquals(null, GameCanvas.player);
        Emulator.tap(Emulator.fire);
        Emulator.tap(Emulator.fire);
        Emulator.waitForScene(100);
    }
}
