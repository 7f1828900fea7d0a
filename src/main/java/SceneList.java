import game.engine.res.DigitSprite;
import game.engine.res.MapLoader;
import javax.microedition.lcdui.Graphics;

/**
 * One entry drawn over the scene: a hit spark or a floating damage number, at a world position.
 * It takes itself out of GameCanvas.sceneObjects once it has finished.
 */
public class SceneList {
    private static final int numberFrames = 8;
    // Action 0 holds the digit frames 0-9, actions 1 and up the sparks.
    static DigitSprite sprite;
    public byte layer;
    private int worldX;
    private int worldY;
    // -1 for a spark
    private int value;
    private byte kind;
    private int rise;
    private int age = 0;

    SceneList(int worldX, int worldY, int value, byte kind, byte layer, int rise) {
        this.worldX = worldX;
        this.worldY = worldY;
        this.value = value;
        this.kind = kind;
        this.layer = layer;
        this.rise = rise;
    }

    public static void loadAll(MapLoader bundle) {
        sprite = DigitSprite.load(bundle, "/effect");
    }

    public static void clearAll() {
        GameCanvas.sceneObjects.removeAllElements();
    }

    public void draw(Graphics g) {
        int drawX = worldX - GameCanvas.gameState.cameraX;
        int drawY = worldY - GameCanvas.gameState.cameraY;
        int life;
        if (value < 0) {
            life = sprite.getFrameCount(1 + kind);
            sprite.drawFrame(drawX, drawY, 1 + kind, age, 0, g);
        } else {
            life = numberFrames;
            GameUtils.drawNumberSprites(drawX - 8, drawY - age * rise, 6, value, 0, sprite, kind * 10, false, g);
        }
        if (++age >= life) {
            GameCanvas.sceneObjects.removeElement(this);
        }
    }
}
