/*
 * Plays one game taken to the town, level 7, by Emulator.toTown, with the tests run in name order
 * and state carried forward. The town's places are found by the hero's x. openPlace opens a place
 * at one of the x constants, and choose picks an entry from its menu. The tests cover restoring
 * hp, saving and deleting a slot, repairing, teleporting, continuing a saved game from the title,
 * a death in town and the road to the forest. Results are read from GameCanvas statics and from
 * private canvas state fetched by name through Emulator.field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The town's places, saving and loading, played in order in one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {
    /**
     * Middles of tile columns 22, 29, 42 and 51 in 16-pixel tiles, for example 22 * 16 + 8 = 360.
     */
    static final int arupelloX = 22 * 16 + 8;
    static final int biskaX = 29 * 16 + 8;
    static final int edshaX = 42 * 16 + 8;
    static final int teleportX = 51 * 16 + 8;

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.toTitle();
        Emulator.toTown();
    }

    static PlayerState hero() {
        return GameCanvas.player;
    }

    /**
     * The count of down taps is taken from the menu's first entry, so the cursor must be on that
     * entry when choose is called.
     */
    static void choose(int index) throws Exception {
        for (int i = 0; i < index; i++) {
            Emulator.tap(Emulator.down);
        }
        Emulator.tap(Emulator.fire);
    }

    @Test
    public void test1EachPlaceShowsItsLabelAndOpensItsMenu() throws Exception {
        // The four x values give placeIndex 2, 3, 5 and 6 and set that place's nearPlace flag.
        // Place 6 opens a shop and the others a choice menu. Stepping 60 pixels away clears the
        // flag again.
        int[] xs = {arupelloX, biskaX, edshaX, teleportX};
        int[] places = {2, 3, 5, 6};
        for (int i = 0; i < xs.length; i++) {
            hero().setX((short) xs[i]);
            Emulator.settle();
            Emulator.frames(5);
            assertEquals(places[i], GameCanvas.placeIndex);
            assertTrue(GameCanvas.nearPlace[places[i]]);
            assertEquals(5, GameCanvas.itemAnimTimer);
            Emulator.tap(Emulator.fire);
            assertEquals(places[i] != 6, Emulator.field("choiceActive"));
            assertEquals(places[i] == 6, Emulator.field("shopOpen"));
            Emulator.tap(Emulator.soft2);
            hero().setX((short) (xs[i] + 60));
            Emulator.frames(3);
            assertFalse(GameCanvas.nearPlace[places[i]]);
        }
    }

    @Test
    public void test2RestoreTakesGoldOnlyWhenThereIsEnough() throws Exception {
        // 999 gold is one short of the 1000 asked, so the restore is refused and gold and hp stay
        // as they were. With 1500 the restore leaves 500 and fills both hp and mp.
        hero().gold = 999;
        hero().hp = 1;
        Emulator.openPlace(biskaX);
        choose(0);
        assertEquals("花费1000金币恢复体力?", GameCanvas.tipText);
        Emulator.tap(Emulator.fire);
        assertEquals("金钱不足", GameCanvas.tipText);
        assertEquals(999, hero().gold);
        assertEquals(1, hero().hp);
        hero().gold = 1500;
        hero().mp = 0;
        Emulator.frames(12);
        Emulator.openPlace(biskaX);
        choose(0);
        Emulator.tap(Emulator.fire);
        assertEquals("恢复体力", GameCanvas.tipText);
        assertEquals(500, hero().gold);
        assertEquals(hero().maxHp, hero().hp);
        assertEquals(hero().maxMp, hero().mp);
    }

    @Test
    public void test3SaveToAnEmptySlotThenDeleteIt() throws Exception {
        Emulator.frames(12);
        Emulator.openPlace(biskaX);
        // Entry 1 opens the slot dialog; fire saves to slot 0 (tipCode 17), which records the
        // hero's level. Two more fires reach the confirm box, where choose(2) deletes the slot
        // (tipCode 18).
        choose(1);
        assertEquals(true, Emulator.field("dialogOpen"));
        Emulator.tap(Emulator.fire);
        assertEquals(17, GameCanvas.tipCode);
        assertTrue(GameUtils.hasSaveSlot((byte) 0));
        assertEquals(hero().level, GameCanvas.slotLevels[0]);
        Emulator.tap(Emulator.fire);
        Emulator.tap(Emulator.fire);
        assertEquals(true, Emulator.field("confirmOpen"));
        choose(2);
        assertEquals(18, GameCanvas.tipCode);
        assertFalse(GameUtils.hasSaveSlot((byte) 0));
        Emulator.tap(Emulator.fire);
        Emulator.tap(Emulator.soft2);
        assertEquals(false, Emulator.field("dialogOpen"));
    }

    @Test
    public void test4RepairRestoresTheWeaponForGold() throws Exception {
        // With 10 gold the repair is refused and firstDurability stays at 3. With 1000 gold it is
        // restored to maxDurability and the gold ends at 0.
        hero().firstDurability = 3;
        hero().gold = 10;
        Emulator.openPlace(edshaX);
        choose(0);
        assertEquals(true, Emulator.field("repairPrompt"));
        Emulator.tap(Emulator.fire);
        assertEquals("金钱不足", GameCanvas.tipText);
        assertEquals(3, hero().firstDurability);
        hero().gold = 1000;
        Emulator.frames(12);
        Emulator.openPlace(edshaX);
        choose(0);
        Emulator.tap(Emulator.fire);
        assertEquals("耐久恢复", GameCanvas.tipText);
        assertEquals(hero().maxDurability, hero().firstDurability);
        assertEquals(0, hero().gold);
    }

    @Test
    public void test5TeleportLeadsToALevelWhoseRightEdgeReturnsToTheTown() throws Exception {
        // From the west end of the town the list leads to the levels without tiles (12 to 14).
        int[] xs = {teleportX, 100};
        int[] levels = {9, 13};
        for (int i = 0; i < xs.length; i++) {
            Emulator.frames(12);
            // Both times the list is opened at teleportX; only the hero's x when fire confirms
            // differs, giving level 9 there and 13 from x 100. Each level's right edge leads back
            // to level 7.
            Emulator.openPlace(teleportX);
            Emulator.tap(Emulator.down);
            Emulator.tap(Emulator.fire);
            assertEquals(true, Emulator.field("shopConfirm"));
            hero().setX((short) xs[i]);
            Emulator.tap(Emulator.fire);
            Emulator.waitForScene(30);
            assertEquals(levels[i], GameCanvas.gameState.levelIndex);
            Emulator.walkOffRightEdge();
            assertEquals(7, GameCanvas.gameState.levelIndex);
        }
    }

    @Test
    public void test6ContinueLoadsTheSavedGame() throws Exception {
        // These values are saved to slot 1, and the camera x is noted after the dialog closes. The
        // menu then leads back to the title, and the slot dialog there shows slot 1 at level 1.
        // After fire the game is still on scene 20, and down and fire load the save into level 7.
        // Each saved value must come back, and the camera must land within 200 pixels of the noted
        // x.
        hero().gold = 4321;
        hero().experience = 55;
        hero().secondDurability = 7;
        hero().hp = 42;
        Emulator.openPlace(biskaX);
        choose(1);
        Emulator.tap(Emulator.down);
        Emulator.tap(Emulator.fire);
        Emulator.tap(Emulator.fire);
        Emulator.tap(Emulator.soft2);
        int cameraX = GameCanvas.gameState.cameraX;
        Emulator.tap(Emulator.soft2);
        choose(4);
        Emulator.tap(Emulator.soft2);
        Emulator.waitForScene(20);
        Emulator.tap(Emulator.right);
        Emulator.tap(Emulator.fire);
        assertEquals(true, Emulator.field("dialogOpen"));
        assertEquals(1, GameCanvas.slotLevels[1]);
        Emulator.tap(Emulator.fire);
        assertEquals(20, GameCanvas.currentScene);
        Emulator.tap(Emulator.down);
        Emulator.tap(Emulator.fire);
        Emulator.waitForScene(30);
        assertEquals(7, GameCanvas.gameState.levelIndex);
        assertEquals(4321, hero().gold);
        assertEquals(55, hero().experience);
        assertEquals(7, hero().secondDurability);
        assertEquals(42, hero().hp);
        assertEquals(1, hero().level);
        assertTrue(Math.abs(GameCanvas.gameState.cameraX - cameraX) < 200);
    }

    @Test
    public void test7ADeathInTheTownRevivesTheHeroThere() throws Exception {
        // Setting hp to 0 is enough to start the death: scene 70, then scene 30, still in level 7
        // and with full hp.
        hero().hp = 0;
        Emulator.waitForScene(70);
        Emulator.waitForScene(30);
        assertEquals(7, GameCanvas.gameState.levelIndex);
        assertEquals(hero().maxHp, hero().hp);
    }

    @Test
    public void test8TheDeathForestOpensFromArupello() throws Exception {
        // Arupello's first entry loads level 11, which starts with 9 actors.
        Emulator.openPlace(arupelloX);
        choose(0);
        Emulator.waitForScene(30);
        assertEquals(11, GameCanvas.gameState.levelIndex);
        assertEquals(9, GameCanvas.actors.size());
    }
}
