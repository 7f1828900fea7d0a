import javax.microedition.lcdui.Graphics;

/**
 * A body in the level, the hero or a monster: its feet stand at (x, y) in the world. It falls
 * under gravity and lands on the tiles of the level's collisionMap: 0 is empty, 1 solid ground,
 * 2 a platform that is stood on from above and can be dropped through.
 */
public abstract class Actor {
    static final int gravity = 2;
    static final int maxFallSpeed = 12;
    public short x;
    public short y;
    public short screenX;
    public short screenY;
    // true when facing right
    public boolean facing = true;
    public int hp;
    public int maxHp;
    public int attack;
    public int defense;
    public int height = 32;
    public byte depth = 0;
    public int gold;
    public boolean hurt;
    public boolean onGround;
    int velocityY;

    public void setX(short x) {
        this.x = x;
    }

    public void setY(short y) {
        this.y = y;
    }

    /**
     * Moves and thinks once a frame.
     */
    public abstract void update();

    /**
     * Draws at the camera's offset.
     */
    public abstract void render(Graphics g);

    static byte tileAt(int px, int py) {
        byte[][] map = GameCanvas.gameState.collisionMap;
        if (px < 0 || py < 0 || py / 16 >= map.length || px / 16 >= map[0].length) {
            return 0;
        }
        return map[py / 16][px / 16];
    }

    /**
     * Rises or falls by the vertical speed, landing on the top of the first solid or platform
     * tile that the feet cross on the way down.
     */
    void fall() {
        if (velocityY >= 0 && y % 16 == 0 && tileAt(x, y) != 0) {
            onGround = true;
            velocityY = 0;
            return;
        }
        onGround = false;
        velocityY = Math.min(velocityY + gravity, maxFallSpeed);
        int newY = y + velocityY;
        for (int top = (y / 16 + 1) * 16; velocityY > 0 && top <= newY; top += 16) {
            if (tileAt(x, top) != 0) {
                newY = top;
                velocityY = 0;
                onGround = true;
            }
        }
        y = (short) Math.min(newY, GameCanvas.gameState.getPixelHeight());
    }

    /**
     * Moves sideways, kept inside the world.
     */
    void moveBy(int dx) {
        x = (short) Math.max(8, Math.min(GameCanvas.gameState.getPixelWidth() - 8, x + dx));
    }

    public void spawnHitEffect(int hitX, int hitY, byte kind, byte layer) {
        GameCanvas.sceneObjects.addElement(new SceneList(hitX, hitY, -1, kind, layer, 0));
    }

    public void showDamage(short value, int atX, int atY, byte layer, byte kind, byte rise) {
        GameCanvas.sceneObjects.addElement(new SceneList(atX, atY, value, kind, layer, rise));
    }

    public int getExpReward() {
        return 0;
    }

    /**
     * Takes the actor out of the level.
     */
    public void die() {
        GameCanvas.actors.removeElement(this);
    }
}
