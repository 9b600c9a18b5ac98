/*
 * Base animated sprite. The constructor reads a frame group index and per-action lists of frame
 * numbers from a resource stream. draw takes the current frame's five-value record from the shared
 * static frameData table, clips to the full screen and draws that image region anchored
 * bottom-centre at the map position, shifted by StoneGameCanvas's map offsets and camera. The
 * static fields hold hero-wide state (maximum stats, pick-up effects and their frame counters, a
 * fallen flag); every sprite shares them and resetAll clears them together. frameData starts null,
 * so it must be filled before any draw.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An animated sprite. Its .bin file holds the frame group it takes from {@link #frameData}
 * (com.bin), then the number of actions and, for each action, its frame count and frame indices.
 * Each frame of a group is five values: the index of its sheet in the images, then x, y, width, height.
 * The position is the middle of the sprite's feet, in map pixels.
 */
public class CompanionSprite {
    /**
     * Indexed by group; each row holds five shorts per frame, so frame k's record starts at index
     * k*5.
     */
    public static short[][] frameData = null;
    public static int maxHp = 0;
    public static int maxMp = 0;
    public static boolean powerActive = false;
    public static boolean speedActive = false;
    /**
     * Length in frames of every pick-up effect; GameSprite copies it into the counters below when
     * an item is taken.
     */
    public static int powerDuration = 300;
    public static boolean heroFallen = false;
    // frames left of the effects that pick-ups give the hero
    static int powerLeft = 0;
    static int speedLeft = 0;
    static int shieldLeft = 0;
    public int type;
    public int action = 0;
    public int frame = 0;
    public int posX = 0;
    public int posY = 0;
    public boolean active = false;
    public boolean visible = true;
    public int hp = 0;
    public int mp = 0;
    public int attack = 0;
    public boolean shielded = false;
    public boolean revived = false;
    /**
     * One row per action, each listing frame numbers into the group's records; the row length is
     * what frameCount returns.
     */
    public byte[][] actionFrames = null;
    protected Image[] images;
    protected int group;
    protected int width;
    protected int height;
    protected boolean facingLeft = false;

    public CompanionSprite(Image[] images, String binPath, int type, int width, int height) {
        this.images = images;
        this.type = type;
        this.width = width;
        this.height = height;

        try {
            // Reads unsigned bytes in order: group, action count, then for each action a length
            // byte followed by that many frame numbers. On any exception the trace is printed and
            // the object is still built, with actionFrames left null or partly filled.
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(binPath));
            this.group = in.read();
            this.actionFrames = new byte[in.read()][];

            for (int a = 0; a < this.actionFrames.length; ++a) {
                this.actionFrames[a] = new byte[in.read()];
                in.readFully(this.actionFrames[a]);
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns a value in [lo, hi): lo 0 and hi 4 give 0 to 3; hi must exceed lo or nextInt throws.
     */
    public static int randomBetween(int lo, int hi) {
        return lo + StoneGameCanvas.random.nextInt(hi - lo);
    }

    /**
     * Clears the dropped item and the shared effect state between games; per-sprite fields such as
     * shielded are left as they are.
     */
    public static void resetAll() {
        StoneGameCanvas.droppedItem = null;
        powerActive = false;
        speedActive = false;
        heroFallen = false;
        powerLeft = 0;
        speedLeft = 0;
        shieldLeft = 0;
    }

    public int frameCount() {
        return this.actionFrames[this.action].length;
    }

    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public void draw(Graphics g) {
        // frame wraps by the action's length, so a counter left over from a longer action still
        // lands in range: frame 7 on a 3-frame action uses entry 1, and an entry value of 4 starts
        // at data[20].
        int f = this.actionFrames[this.action][this.frame % this.frameCount()] * 5;
        short[] data = frameData[this.group];
        // Resets the clip to the whole screen, so a clip left on g from earlier drawing can't cut
        // the sprite off.
        g.setClip(0, 0, StoneGameCanvas.SCREEN_WIDTH, StoneGameCanvas.SCREEN_HEIGHT);
        // Screen point is map position plus map offset minus camera; BOTTOM|HCENTER anchors the
        // feet point there, and TRANS_MIRROR flips the region while facing left.
        g.drawRegion(this.images[data[f]], data[f + 1], data[f + 2], data[f + 3], data[f + 4],
                this.facingLeft ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                this.posX + StoneGameCanvas.MAP_OFFSET_X - StoneGameCanvas.cameraX,
                this.posY + StoneGameCanvas.MAP_OFFSET_Y - StoneGameCanvas.cameraY + StoneGameCanvas.extraOffsetY,
                Graphics.BOTTOM | Graphics.HCENTER);
    }
}
