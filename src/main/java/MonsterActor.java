import game.engine.res.DigitSprite;
import game.engine.res.MapLoader;
import javax.microedition.lcdui.Graphics;

/**
 * A monster of a level's spawn row, or one of the town's people (modes 33-37), who stand at their
 * place and open its menu when the hero stands by them. Monsters fall to the ground, turn to the
 * hero when he comes near, walk to him and strike when close. Mode 18 is a stronger monster that
 * holds the hero instead.
 */
public class MonsterActor extends Actor {
    static final int sight = 120;
    static final int reach = 24;
    static final int placeRange = 48;
    static final byte stateWalk = 0;
    static final byte stateStrike = 1;
    public byte actorType;
    private byte mode;
    private DigitSprite sprite;
    private byte state = stateWalk;
    private int stateTimer = 0;
    private int cooldown = 0;
    private int phase = 0;
    private int walkSpeed = 1;
    private int expReward;

    public void setMode(byte mode) {
        this.mode = mode;
    }

    boolean isPerson() {
        return mode >= 33;
    }

    public boolean canBeHit() {
        return !isPerson();
    }

    /**
     * The sprite bundle follows the mode: 0 monsters, 1 mode 18, 2 town people.
     */
    public int getSpriteId() {
        return isPerson() ? 2 : mode == 18 ? 1 : 0;
    }

    /**
     * slot is where the caller keeps the sprite; each monster here loads its own.
     */
    public void loadSprite(byte slot, int spriteId, MapLoader loader) {
        sprite = DigitSprite.load(loader, "/actor" + spriteId);
    }

    /**
     * Its numbers from its type and mode.
     */
    public void prepare() {
        int power = mode == 18 ? 5 : mode >= 15 ? 2 : 1;
        maxHp = (20 + actorType * 5) * power;
        hp = maxHp;
        attack = (2 + actorType) * power;
        defense = (1 + actorType / 2) * power;
        expReward = (12 + actorType * 2) * power;
        gold = (15 + actorType * 2) * power;
        walkSpeed = mode == 18 ? 2 : 1;
        height = isPerson() ? 32 : mode == 18 ? 40 : 24;
    }

    public int getExpReward() {
        return expReward;
    }

    /**
     * 20 and 21: hurt, facing left and right.
     */
    public void setHitState(byte hitState) {
        state = hitState;
        stateTimer = 4;
    }

    public void update() {
        ++phase;
        fall();
        PlayerState hero = GameCanvas.player;
        int dx = hero.x - x;
        if (isPerson()) {
            byte place = (byte) (mode - 31);
            if (Math.abs(dx) < placeRange) {
                GameCanvas.placeIndex = place;
                GameCanvas.nearPlace[place] = true;
                GameCanvas.placeLabelX = x;
                GameCanvas.placeLabelY = y - height + 12;
            } else if (GameCanvas.placeIndex == place && GameCanvas.nearPlace[place]) {
                GameCanvas.nearPlace[place] = false;
                GameCanvas.itemAnimTimer = 0;
            }
            return;
        }
        if (cooldown > 0) {
            --cooldown;
        }
        if (state == 20 || state == 21) {
            moveBy(hero.x < x ? 2 : -2);
            if (--stateTimer <= 0) {
                state = stateWalk;
                hurt = false;
            }
        } else if (state == stateStrike) {
            if (--stateTimer == 2 && Math.abs(hero.x - x) <= reach + 8 && Math.abs(hero.y - y) < height) {
                if (mode == 18) {
                    hero.grab(attack);
                } else {
                    hero.takeHit(attack);
                }
            }
            if (stateTimer <= 0) {
                state = stateWalk;
                cooldown = 30;
            }
        } else if (Math.abs(dx) < sight) {
            facing = dx > 0;
            if (Math.abs(dx) <= reach && Math.abs(hero.y - y) < height) {
                if (cooldown == 0) {
                    state = stateStrike;
                    stateTimer = 6;
                }
            } else if (onGround) {
                moveBy(facing ? walkSpeed : -walkSpeed);
            }
        }
    }

    public void render(Graphics g) {
        screenX = (short) (x - GameCanvas.gameState.cameraX);
        screenY = (short) (y - GameCanvas.gameState.cameraY);
        int anim = 0;
        int frame = phase / 3 % 2;
        if (state == stateStrike) {
            anim = 1;
            frame = stateTimer <= 2 ? 1 : 0;
        } else if (hurt) {
            anim = 2;
            frame = 0;
        }
        sprite.drawFrame(screenX, screenY, anim, isPerson() ? 0 : frame, facing ? 0 : 1, g);
    }
}
