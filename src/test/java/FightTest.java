/*
 * Plays one game, started once for the class, with the tests run in name order so that each one
 * continues from the level, scene and hero the previous one left. It covers monsters falling from
 * their spawns and hurting the hero, a kill that pays a level, a death in the prologue, a death
 * and revival in the forest, and the boss. The tests write straight into GameCanvas's static
 * player, actors and sceneObjects. They cut each fight down to one monster and set stats that make
 * the outcome certain within the wait limits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Monsters and fighting, played in order in one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Emulator.toTitle();
        Emulator.newGame();
    }

    static PlayerState hero() {
        return GameCanvas.player;
    }

    static MonsterActor monster(int index) {
        return (MonsterActor) GameCanvas.actors.elementAt(index);
    }

    /**
     * Keeps only the first monster, standing just in front of the hero.
     */
    static MonsterActor faceOneMonster() throws Exception {
        // Removing index 1 again and again leaves element 0 in place, so the monster kept is
        // whichever one was first in the actors vector.
        while (GameCanvas.actors.size() > 1) {
            GameCanvas.actors.removeElementAt(1);
        }
        MonsterActor monster = monster(0);
        // The monster is put 20 pixels past the hero's x and the hero is turned with
        // setFacing(true), the same set-up test5 uses for the boss; two frames then let the game
        // act on the moved positions.
        monster.setX((short) (hero().x + 20));
        hero().setFacing(true);
        Emulator.frames(2);
        return monster;
    }

    @Test
    public void test1MonstersFallFromTheirSpawnsAndHurtTheHero() throws Exception {
        // In 16-pixel tiles, 18 * 16 + 8 = 296 is the middle of column 18; before any frame has
        // run, the third monster still stands there.
        assertEquals(18 * 16 + 8, monster(2).x);
        Emulator.frames(20);
        // After 20 frames it has come down to y 144, the standing height the hero also reaches in
        // the other suites.
        assertEquals(144, monster(2).y);
        // 10 * 16 + 8 = 168; the first monster must by now be left of that x.
        assertTrue(monster(0).x < 10 * 16 + 8);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return hero().hp < hero().maxHp;
            }
        }, 10000);
        // leftBarWidth(40) shorter than 40 shows that the bar drawn over 40 pixels has shrunk with
        // the lost hp.
        assertTrue(hero().leftBarWidth(40) < 40);
    }

    @Test
    public void test2HitsKillAMonsterForExperienceGoldAndALevel() throws Exception {
        // With 100000 hp the hero outlives the long wait, and with hitRate 100 every swing lands
        // (GameRulesTest shows that hitRate 0 deals 0).
        hero().hp = hero().maxHp = 100000;
        hero().hitRate = 100;
        MonsterActor monster = faceOneMonster();
        int monsterHp = monster.hp;
        // Experience 99 is one short of the first threshold of 100, so the kill's reward lifts the
        // hero exactly to level 2 and leaves 99 + reward - 100.
        hero().experience = 99;
        int strength = hero().strength;
        // Emptied so that the first object the game adds after the press is proof that a hit
        // registered.
        GameCanvas.sceneObjects.removeAllElements();
        Emulator.press(Emulator.fire);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.sceneObjects.size() > 0;
            }
        }, 3000);
        assertTrue(monster.hp < monsterHp);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.actors.size() == 0;
            }
        }, 20000);
        Emulator.release(Emulator.fire);
        assertEquals(2, hero().level);
        assertTrue(hero().strength > strength);
        assertEquals(99 + monster.getExpReward() - 100, hero().experience);
        assertEquals(monster.gold, hero().gold);
    }

    @Test
    public void test3DyingInThePrologueReturnsToTheTitle() throws Exception {
        // This walks from level 0 into level 1. recalcStats recomputes the stats from level and
        // items, as the save test in GameRulesTest relies on. hp 1 with dodgeRate 0 makes the
        // first blow fatal.
        Emulator.walkOffRightEdge();
        hero().recalcStats();
        hero().hp = 1;
        hero().dodgeRate = 0;
        faceOneMonster();
        // The death passes through scene 70 and ends on scene 20, the scene TitleTest starts from.
        Emulator.waitForScene(70);
        Emulator.waitForScene(20);
    }

    @Test
    public void test4DyingInTheForestRevivesInTheTown() throws Exception {
        // 22 * 16 + 8 = 360 is the place TownTest calls arupelloX; fire takes its first entry,
        // which loads level 11.
        Emulator.toTown();
        Emulator.openPlace(22 * 16 + 8);
        Emulator.tap(Emulator.fire);
        Emulator.waitForScene(30);
        assertEquals(11, GameCanvas.gameState.levelIndex);
        hero().hp = 1;
        hero().dodgeRate = 0;
        faceOneMonster();
        // Here the death ends on scene 30 in level 7, the town, with hp back at maxHp instead of
        // on the title.
        Emulator.waitForScene(70);
        Emulator.waitForScene(30);
        assertEquals(7, GameCanvas.gameState.levelIndex);
        assertEquals(hero().maxHp, hero().hp);
    }

    @Test
    public void test5TheBossHoldsTheHeroAndKillingItEndsTheGame() throws Exception {
        // test4 left the hero revived in the town, so the forest is opened from the same place
        // again.
        Emulator.openPlace(22 * 16 + 8);
        Emulator.tap(Emulator.fire);
        Emulator.waitForScene(30);
        hero().hp = hero().maxHp = 100000;
        hero().hitRate = 100;
        hero().attack = 1000;
        // Unlike faceOneMonster, this removes from the front, so the last actor is kept and taken
        // as the boss.
        while (GameCanvas.actors.size() > 1) {
            GameCanvas.actors.removeElementAt(0);
        }
        MonsterActor boss = monster(0);
        assertTrue(boss.hp > 200);
        boss.setX((short) (hero().x + 20));
        hero().setFacing(true);
        hero().dodgeRate = 0;
        // The test waits up to 10 s for the boss to put the hero into action 71. Five fire taps
        // must then free it: action 0, with x moved 16 below where it was caught.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return hero().action == 71;
            }
        }, 10000);
        int x = hero().x;
        for (int i = 0; i < 5; i++) {
            Emulator.tap(Emulator.fire);
        }
        assertEquals(0, hero().action);
        assertEquals(x - 16, hero().x);
        // With attack 1000, fire held down kills the boss and leads to scene 50; the first soft
        // key there goes back to scene 20.
        Emulator.press(Emulator.fire);
        Emulator.waitForScene(50);
        Emulator.release(Emulator.fire);
        Emulator.tap(Emulator.soft1);
        Emulator.waitForScene(20);
    }
}
