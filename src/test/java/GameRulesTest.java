/*
 * Tests PlayerState and MonsterActor without the emulator running frames. Each test gets a fresh
 * Level with a hand-built collision map, empty actor and scene-object vectors, and a new hero, all
 * set into GameCanvas's static fields. Movement is driven by run(), which calls hero.update() once
 * per frame, so positions follow from frame counts alone. The other tests call single rules
 * directly: checkLevelUp, rollDamage, takeHit, strike and canBeHit. The last test writes the state
 * with GameUtils.saveState and reads it back with loadState into new objects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under the jobs, on a small level of its own: landing, platforms, bounds, level-up,
 * the damage rolls, weapon wear and the save record.
 */
public class GameRulesTest {
    PlayerState hero;

    @Before
    public void setUp() {
        // Replaced for every test, so that no map, actor or player carries over from an earlier
        // test or from the emulator suites.
        GameCanvas.gameState = new Level();
        // 20 x 13 tiles: ground from row 9 (y 144), a platform on row 6 (y 96) over columns 5-10.
        byte[][] map = new byte[13][20];
        for (int row = 9; row < 13; row++) {
            for (int col = 0; col < 20; col++) {
                map[row][col] = 1;
            }
        }
        // Value 2 marks platform tiles, unlike the ground's 1. The hero can stand on them,
        // canDropDown is true there, and they can be passed from below.
        for (int col = 5; col <= 10; col++) {
            map[6][col] = 2;
        }
        GameCanvas.gameState.collisionMap = map;
        GameCanvas.actors = new Vector();
        GameCanvas.sceneObjects = new Vector();
        // From this start the hero needs the 20 frames run at the top of the movement tests to
        // land at y 144.
        hero = new PlayerState((short) 1, (short) 0, (byte) 16, (byte) 16);
        GameCanvas.player = hero;
    }

    /**
     * The mode is set before prepare, and the hp, attack and sprite that prepare leaves differ by
     * mode, as the mode 18 test shows.
     */
    static MonsterActor monster(byte mode) {
        MonsterActor monster = new MonsterActor();
        monster.setMode(mode);
        monster.actorType = 2;
        monster.prepare();
        return monster;
    }

    /**
     * Only the hero is updated; any monster added to actors stays where it was put.
     */
    void run(int frames) {
        for (int i = 0; i < frames; i++) {
            hero.update();
        }
    }

    @Test
    public void heroLandsOnGroundAndPlatformsAndWalksOffLedges() {
        run(20);
        // Ground row 9 begins at y 9 * 16 = 144.
        assertEquals(144, hero.y);
        assertFalse(hero.canDropDown());
        // x 96 is column 6, inside the platform's columns 5-10, so from y 40 the hero lands on row
        // 6 at y 6 * 16 = 96.
        hero.setX((short) (6 * 16));
        hero.setY((short) 40);
        run(20);
        assertEquals(96, hero.y);
        assertTrue(hero.canDropDown());
        // Action 3, the state HeroTest sees while right is held, walks the hero past the
        // platform's end. It must pass through action 11 while falling and end at y 144 with
        // action 0.
        hero.setAction((byte) 3);
        boolean fell = false;
        for (int i = 0; i < 30; i++) {
            hero.update();
            fell |= hero.action == 11;
        }
        assertTrue(fell);
        assertEquals(144, hero.y);
        assertEquals(0, hero.action);
    }

    @Test
    public void platformsArePassedFromBelowAndStoodOnFromAbove() {
        // Column 7 lies under the platform. Action 9 rises through it from below and lands on its
        // top at 96, while a hero placed 16 lower inside it under action 11 falls on to the
        // ground.
        hero.setX((short) (7 * 16));
        run(20);
        hero.setAction((byte) 9);
        run(30);
        assertEquals(96, hero.y);
        hero.setY((short) (hero.y + 16));
        hero.setAction((byte) 11);
        run(20);
        assertEquals(144, hero.y);
    }

    @Test
    public void theWorldEdgesHoldTheHero() {
        // The map is 20 tiles, 320 pixels wide; walking stops at 320 - 8 = 312 on the right and at
        // 8 on the left.
        run(20);
        hero.setAction((byte) 3);
        run(100);
        assertEquals(20 * 16 - 8, hero.x);
        hero.setFacing(false);
        hero.setAction((byte) 2);
        run(100);
        assertEquals(8, hero.x);
    }

    @Test
    public void levelsRiseAtEachThresholdWithTheirStats() {
        // 99 stays below the first threshold of 100. 350 pays 100 for level 2 and 200 for level 3,
        // which leaves 50.
        hero.experience = 99;
        hero.checkLevelUp();
        assertEquals(1, hero.level);
        int attack = hero.attack;
        hero.experience = 100 + 200 + 50;
        hero.checkLevelUp();
        assertEquals(3, hero.level);
        assertEquals(50, hero.experience);
        assertTrue(hero.attack > attack);
        assertEquals(15, hero.rightBarWidth(90));
    }

    @Test
    public void damageRollsStayWithinTheirBounds() {
        // With attack 100 against the hero's own defense of 10 (argument 10), plain hits fall in
        // 90 ± 20, and sure crits double that to 180 ± 40. A defense of 1000 still yields 2, and
        // hitRate 0 yields 0.
        hero.attack = 100;
        hero.critRate = 0;
        hero.hitRate = 100;
        for (int i = 0; i < 200; i++) {
            int damage = hero.rollDamage(10);
            assertTrue(damage >= 70 && damage <= 110);
        }
        hero.critRate = 100;
        for (int i = 0; i < 200; i++) {
            int damage = hero.rollDamage(10);
            assertTrue(damage >= 140 && damage <= 220);
        }
        assertEquals(2, hero.rollDamage(1000));
        hero.hitRate = 0;
        assertEquals(0, hero.rollDamage(10));
    }

    @Test
    public void blowsAreDodgedOrLessenedByDefenseAndNotRepeatedWhileHurt() {
        // dodgeRate 100 lets nothing through; at 0, a blow of 50 costs 50 - defense. A second blow
        // at once costs nothing, and after 10 frames a blow of 1 costs exactly 1.
        hero.dodgeRate = 100;
        hero.takeHit(50);
        assertEquals(hero.maxHp, hero.hp);
        hero.dodgeRate = 0;
        hero.takeHit(50);
        assertEquals(hero.maxHp - (50 - hero.defense), hero.hp);
        hero.takeHit(50);
        assertEquals(hero.maxHp - (50 - hero.defense), hero.hp);
        run(10);
        hero.takeHit(1);
        assertEquals(hero.maxHp - (50 - hero.defense) - 1, hero.hp);
    }

    @Test
    public void hitsWearTheEquippedWeaponAndAWornOneShowsTheBanner() {
        // With weapon 1, a hit wears secondDurability by one and leaves firstDurability full. A
        // hit made with that durability at 0 raises the tip with index 4.
        MonsterActor monster = monster((byte) 10);
        GameCanvas.actors.addElement(monster);
        hero.hitRate = 100;
        hero.weapon = 1;
        hero.strike(monster);
        assertEquals(hero.maxDurability - 1, hero.secondDurability);
        assertEquals(hero.maxDurability, hero.firstDurability);
        assertFalse(GameCanvas.tipPending);
        hero.secondDurability = 0;
        hero.strike(monster);
        assertTrue(GameCanvas.tipPending);
        assertEquals(4, GameCanvas.tipIndex);
    }

    @Test
    public void aKillPaysExperienceAndGoldAndTakesTheMonsterOut() {
        MonsterActor monster = monster((byte) 10);
        GameCanvas.actors.addElement(monster);
        hero.hitRate = 100;
        // Attack 10000 kills in one strike: the reward is credited, the monster leaves actors, and
        // two scene objects are added.
        hero.attack = 10000;
        hero.strike(monster);
        assertEquals(monster.getExpReward(), hero.experience);
        assertEquals(monster.gold, hero.gold);
        assertEquals(0, GameCanvas.actors.size());
        assertEquals(2, GameCanvas.sceneObjects.size());
    }

    @Test
    public void modeEighteenIsStrongerAndTownPeopleCannotBeHit() {
        // Modes 10, 18 and 34 each get their own hp, attack, sprite and hittability from prepare.
        MonsterActor[] monsters = {monster((byte) 10), monster((byte) 18), monster((byte) 34)};
        assertTrue(monsters[1].hp > monsters[0].hp && monsters[1].attack > monsters[0].attack);
        assertEquals(1, monsters[1].getSpriteId());
        assertFalse(monsters[2].canBeHit());
        assertTrue(monsters[0].canBeHit());
    }

    @Test
    public void aSaveRecordReadsBackFieldByField() throws Exception {
        hero.level = 4;
        hero.itemsA[1] = 3;
        hero.itemsB[2] = 2;
        // Level and items are set before recalcStats, so the asserted maxHp and attack are the
        // recomputed ones that loading must reproduce.
        hero.recalcStats();
        hero.hp = 77;
        hero.experience = 123;
        hero.gold = 4567;
        hero.weapon = 1;
        hero.firstDurability = 11;
        hero.secondDurability = 22;
        hero.thirdDurability = 33;
        hero.storyFlag = true;
        GameCanvas.gameState.levelIndex = 9;
        GameCanvas.gameState.cameraX = 321;
        GameCanvas.sceneReset = 2;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GameUtils.saveState(new DataOutputStream(bytes));
        // A new player and Level are swapped in and sceneReset is cleared before loading, so no
        // assert can pass on values left in the old objects.
        GameCanvas.player = new PlayerState((short) 1, (short) 0, (byte) 16, (byte) 16);
        GameCanvas.gameState = new Level();
        GameCanvas.sceneReset = 0;
        GameUtils.loadState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        PlayerState loaded = GameCanvas.player;
        assertEquals(4, loaded.level);
        assertEquals(3, loaded.itemsA[1]);
        assertEquals(2, loaded.itemsB[2]);
        assertEquals(hero.maxHp, loaded.maxHp);
        assertEquals(hero.attack, loaded.attack);
        assertEquals(77, loaded.hp);
        assertEquals(123, loaded.experience);
        assertEquals(4567, loaded.gold);
        assertEquals(1, loaded.weapon);
        assertEquals(11, loaded.firstDurability);
        assertEquals(22, loaded.secondDurability);
        assertEquals(33, loaded.thirdDurability);
        assertTrue(loaded.storyFlag);
        assertEquals(9, GameCanvas.gameState.levelIndex);
        assertEquals(321, GameCanvas.gameState.cameraX);
        assertEquals(2, GameCanvas.sceneReset);
    }
}
