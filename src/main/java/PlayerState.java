import game.engine.res.DigitSprite;
import game.engine.res.MapLoader;
import javax.microedition.lcdui.Graphics;

/**
 * The hero: his numbers, his moves and their animation. The input handlers of GameCanvas pick
 * the action; draw, called once a frame, draws him and then moves him for that action.
 * Actions come in pairs, the even one facing left, except standing: 0/1 stand, 2/3 walk, 8/9 jump
 * up, 14/15 big jump back/forward, 10/11 and 16/17 falling, 50-53 second jump, 54-57 falling after
 * it, 18/19 hurt (only turning), 22-29 attacks in the air, 62/63 crouch, 70/71 held by a monster,
 * 76/77 ground attack.
 */
public class PlayerState extends Actor {
    // Status bit: the current swing has already struck.
    static final byte statusStruck = 32;
    static final int jumpSpeed = 13;
    static final int secondJumpSpeed = 11;
    static final int bigJumpStep = 6;
    static final int airStep = 3;
    static final int swingFrames = 4;
    static final int strikeFrame = 2;
    static final int reach = 36;
    static final int hurtFrames = 6;
    public byte level = 1;
    public int mp;
    public int maxMp;
    public int strength;
    public int stamina;
    public int hitRate;
    public int critRate;
    public int dodgeRate;
    public int experience;
    public byte weapon = 0;
    public short maxDurability = 100;
    public short firstDurability = maxDurability;
    public short secondDurability = maxDurability;
    public short thirdDurability = maxDurability;
    // Saved item arrays: upgrades of the three weapons, and of the armour worn with each.
    public byte[] itemsA = new byte[3];
    public byte[] itemsB = new byte[3];
    public boolean storyFlag;
    public boolean eventFlag;
    public short menuCursor;
    public short keyCancel;
    public short bloodValue;
    public short saveData;
    public byte pickupA;
    public byte pickupB;
    public byte action = 0;
    public int speed = 0;
    public int stepSize = 4;
    public int holdTimer = 0;
    public int grabCounter = 0;
    public boolean inputLocked = false;
    public boolean primaryEffect = false;
    public boolean secondaryEffect = false;
    private DigitSprite sprite;
    private byte status = 0;
    private int phase = 0;
    private int swing = 0;
    private int hurtTimer = 0;
    private int jumps = 0;
    private int holdPower = 0;
    private boolean steer = false;

    public PlayerState(short tileX, short tileY, byte tileWidth, byte tileHeight) {
        x = (short) (tileX * tileWidth);
        y = (short) (tileY * tileHeight);
        restoreStats();
    }

    public void load(MapLoader bundle) {
        sprite = DigitSprite.load(bundle, "/hero");
    }

    public void dispose() {
        sprite = null;
    }

    public void recalcStats() {
        maxHp = 80 + level * 20;
        maxMp = 15 + level * 5;
        strength = 8 + level * 2 + itemsA[weapon];
        stamina = 8 + level * 2 + itemsB[weapon];
        attack = strength * 2;
        defense = stamina / 2;
        hitRate = Math.min(99, 85 + level);
        critRate = 5 + level / 2;
        dodgeRate = 5 + level / 2;
        hp = Math.min(hp, maxHp);
        mp = Math.min(mp, maxMp);
    }

    public void restoreStats() {
        recalcStats();
        hp = maxHp;
        mp = maxMp;
    }

    int nextLevelExp() {
        return level * 100;
    }

    public void checkLevelUp() {
        while (experience >= nextLevelExp()) {
            experience -= nextLevelExp();
            ++level;
            recalcStats();
        }
    }

    public int leftBarWidth(int width) {
        return Math.max(0, hp) * width / maxHp;
    }

    public int rightBarWidth(int width) {
        return Math.min(width, experience * width / nextLevelExp());
    }

    public boolean isDead() {
        return hp <= 0;
    }

    public boolean isActing() {
        return !onGround || swing > 0 || hurtTimer > 0;
    }

    public void setFacing(boolean right) {
        facing = right;
    }

    /**
     * A direction is held this frame: walking goes on, and a move in the air drifts that way.
     */
    public void resetAnim() {
        steer = true;
    }

    public void resetVelocity() {
        velocityY = 0;
    }

    public void setAttacking(boolean attacking) {
        swing = attacking ? swingFrames : 0;
        status &= ~statusStruck;
    }

    public void setAction(byte newAction) {
        if (newAction == action) {
            return;
        }
        action = newAction;
        phase = 0;
        speed = 0;
        if (newAction >= 22 && newAction <= 29 || newAction == 76 || newAction == 77) {
            setAttacking(true);
        } else {
            swing = 0;
        }
    }

    public boolean hasStatus(byte bits) {
        return (status & bits) != 0;
    }

    public boolean canDropDown() {
        return onGround && tileAt(x, y) == 2;
    }

    /**
     * The hero's animation: 0 walk, 1 stand, 2 in the air, 3 crouch, 4 attack, 5 hurt.
     */
    public int getPose() {
        if (action == 0 || action == 1) {
            return 1;
        } else if (action == 2 || action == 3) {
            return 0;
        } else if (action == 62 || action == 63) {
            return 3;
        } else if (action == 76 || action == 77 || action >= 22 && action <= 29) {
            return 4;
        } else if (action == 18 || action == 19 || action == 70 || action == 71) {
            return 5;
        }
        return 2;
    }

    public int getFrame() {
        if (getPose() == 4) {
            return swing > strikeFrame ? 0 : swing == strikeFrame ? 1 : 2;
        }
        return getPose() == 0 ? phase / 2 % 2 : 0;
    }

    public int getPhase() {
        return phase;
    }

    public void draw(Graphics g) {
        render(g);
        update();
    }

    public void render(Graphics g) {
        if (hurtTimer % 2 == 0) {
            sprite.drawFrame(screenX, screenY, getPose(), getFrame(), facing ? 0 : 1, g);
        }
    }

    public void drawOverlay(Graphics g, int layer) {
        if (primaryEffect) {
            GameCanvas.drawPrimaryEffect(screenX, screenY - height / 2);
        }
        if (secondaryEffect) {
            GameCanvas.drawSecondaryEffect(screenX, screenY - height / 2);
        }
    }

    public void update() {
        ++phase;
        int direction = facing ? 1 : -1;
        if (holdTimer > 0) {
            --holdTimer;
        }
        if (hurtTimer > 0) {
            moveBy(-direction * 2);
            inputLocked = --hurtTimer > hurtFrames / 2;
            if (hurtTimer == 0 && (action == 18 || action == 19)) {
                setAction((byte) (onGround ? (facing ? 0 : 1) : (facing ? 11 : 10)));
            }
        }
        if (action == 70 || action == 71) {
            if (grabCounter < 5) {
                setAction((byte) (facing ? 0 : 1));
            } else if (phase % 6 == 0) {
                wound(holdPower);
            }
        }
        if ((action == 8 || action == 9 || action == 14 || action == 15) && onGround) {
            velocityY = -jumpSpeed;
            jumps = 1;
        } else if (action >= 50 && action <= 53 && jumps < 2) {
            velocityY = -secondJumpSpeed;
            jumps = 2;
        }

        if (action == 2 || action == 3) {
            speed = stepSize;
            moveBy(direction * speed);
        } else if (action >= 14 && action <= 17 || action == 52 || action == 53 || action == 56 || action == 57) {
            speed = bigJumpStep;
            moveBy(direction * speed);
        } else if (steer && (action >= 8 && action <= 11 || action >= 50 && action <= 55 || action >= 22 && action <= 29)) {
            moveBy(direction * airStep);
        }
        steer = false;
        if (swing > 0) {
            if (swing == strikeFrame && !hasStatus(statusStruck)) {
                status |= statusStruck;
                strikeInFront();
            }
            --swing;
            if (action == 76 || action == 77) {
                speed = swing;
                moveBy(direction * (swing / 2));
                if (swing == 0 && holdTimer > 0) {
                    setAttacking(true);
                }
            } else if (swing == 0) {
                // The air attack ends, back to falling.
                setAction((byte) (action >= 26 ? (facing ? 57 : 56) : (facing ? 11 : 10)));
            }
        }

        fall();
        if (onGround) {
            jumps = 0;
            if (action >= 8 && action <= 17 || action >= 22 && action <= 29 || action >= 50 && action <= 57) {
                setAction((byte) (facing ? 0 : 1));
            }
        } else if (action <= 3 || action == 62 || action == 63 || action == 76 || action == 77) {
            setAction((byte) (facing ? 11 : 10));
        } else if (velocityY >= 0 && (action == 8 || action == 9 || action == 14 || action == 15)) {
            setAction((byte) (action + 2));
        } else if (velocityY >= 0 && action >= 50 && action <= 53) {
            setAction((byte) (action + 4));
        }
    }

    /**
     * The swing's striking frame: the first monster in reach in front of the hero is hit.
     */
    void strikeInFront() {
        for (int i = 0; i < GameCanvas.actors.size(); i++) {
            MonsterActor monster = (MonsterActor) GameCanvas.actors.elementAt(i);
            int dx = (monster.x - x) * (facing ? 1 : -1);
            if (monster.canBeHit() && dx >= -8 && dx <= reach && monster.y - monster.height < y && y - height < monster.y) {
                strike(monster);
                return;
            }
        }
    }

    /**
     * Rolls a hit against the given defense: 0 for a miss (by hitRate), else the attack in
     * 80 %-120 % less the defense, at least 1, doubled on a critical (by critRate).
     */
    int rollDamage(int targetDefense) {
        if (GameUtils.randomPercent(hitRate) == GameUtils.flagOff) {
            return 0;
        }
        int damage = Math.max(1, attack * GameUtils.randomInRange(80, 121) / 100 - targetDefense);
        if (GameUtils.randomPercent(critRate) == GameUtils.flagOn) {
            damage *= 2;
        }
        return damage;
    }

    void strike(MonsterActor monster) {
        int damage = rollDamage(monster.defense);
        if (damage == 0) {
            return;
        }
        if (!wearWeapon()) {
            GameCanvas.showTip((byte) 0, (byte) 4, null);
        }
        monster.setHitState((byte) (monster.facing ? 21 : 20));
        monster.hurt = true;
        monster.hp -= damage;
        monster.spawnHitEffect(monster.x, monster.y - monster.height / 2, (byte) 0, (byte) 0);
        monster.showDamage((short) damage, monster.x, monster.y - 10, monster.depth, (byte) 0, (byte) 4);
        if (monster.hp <= 0) {
            experience += monster.getExpReward();
            gold += monster.gold;
            checkLevelUp();
            monster.die();
        }
    }

    /**
     * Wears the equipped weapon by one; false when it was already used up.
     */
    boolean wearWeapon() {
        if (weapon == 0 && firstDurability > 0) {
            --firstDurability;
        } else if (weapon == 1 && secondDurability > 0) {
            --secondDurability;
        } else if (weapon == 2 && thirdDurability > 0) {
            --thirdDurability;
        } else {
            return false;
        }
        return true;
    }

    /**
     * A monster's blow: none while still hurt or when the dodge roll succeeds, else its power less
     * the hero's defense, at least 1.
     */
    public void takeHit(int power) {
        if (hurtTimer > 0 || GameUtils.randomPercent(dodgeRate) == GameUtils.flagOn) {
            return;
        }
        wound(power);
        setAction((byte) (facing ? 19 : 18));
        hurtTimer = hurtFrames;
    }

    /**
     * A monster's hold, dodged as a blow is: the hero is held and squeezed every few frames until
     * mashing FIRE brings grabCounter under 5, or he moves away.
     */
    public void grab(int power) {
        if (hurtTimer > 0 || action == 70 || action == 71 || GameUtils.randomPercent(dodgeRate) == GameUtils.flagOn) {
            return;
        }
        setAction((byte) (facing ? 71 : 70));
        grabCounter = 30;
        holdPower = power;
    }

    private void wound(int power) {
        int damage = Math.max(1, power - defense);
        hp = Math.max(0, hp - damage);
        spawnHitEffect(x, y - height / 2, (byte) 0, (byte) 0);
        showDamage((short) damage, x, y - height, depth, (byte) 0, (byte) 4);
    }
}
