/*
 * Game rules for every sprite kind, as one update method per kind called each frame. The hero
 * reads keys in updateControl and moves under gravity in updateMovement; monsters patrol between
 * two points, the stone loops one way, casters chase the hero and fire one shared shot sprite,
 * boxes break into a random pick-up and bubbles carry the hero. Sprites reach each other through
 * StoneGameCanvas's static sprite array, hero index, tile layer and droppedItem slot. Combat goes
 * through strike, which damages whatever lies ahead of the hero, and hitHero, which applies touch
 * damage with a ten-frame cooldown. Positions are map pixels with y at the feet.
 */
import javax.microedition.lcdui.Image;

/**
 * A sprite with the game's rules: the hero (type 1), the monsters (50-100), the spook (60),
 * the stone (110), the Buddha (5) or boss (2) and its shot (43), the box (6), the bubble (7),
 * the cloud (8) and the dropped item (10).
 * Hero actions: 0 stand, 1 walk, 2 jump, 3 attack, 4 magic. Monsters: 0 move, 2 hurt.
 * Buddha: 0 stand, 1 walk, 2 strike, 3 shoot, 4 hurt. Box: 0 whole, 1 breaking.
 */
public class GameSprite extends CompanionSprite {
    /**
     * Per-frame speeds in pixels: fall speed grows by GRAVITY up to MAX_FALL, and a jump starts at
     * -JUMP_SPEED, so the hero rises 11+9+7+5+3+1 = 36 pixels before falling.
     */
    private static final int GRAVITY = 2;
    private static final int JUMP_SPEED = 13;
    private static final int MAX_FALL = 12;
    /**
     * Reaches are pixels ahead of the hero; damages double while powerActive, so 25 becomes 50.
     */
    private static final int ATTACK_REACH = 30;
    private static final int ATTACK_DAMAGE = 25;
    private static final int MAGIC_REACH = 70;
    private static final int MAGIC_DAMAGE = 50;
    /**
     * Magic is refused below this mp; a hero with 19 mp who presses for magic walks instead.
     */
    private static final int MAGIC_COST = 20;
    private static final int STONE_DAMAGE = 15;
    private int speedY = 0;
    private boolean onGround = false;
    // frames left of the current hurt or attack; for the hero, cooldown is the time it can't be hurt
    private int timer = 0;
    private int cooldown = 0;
    /**
     * Patrol end points from setPatrolRange; toEnd tells which one the sprite is heading for.
     */
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private boolean toEnd = true;

    public GameSprite(Image[] images, String binPath, int type, int width, int height) {
        super(images, binPath, type, width, height);
    }

    public void setPatrolRange(int x1, int y1, int x2, int y2) {
        this.startX = x1;
        this.startY = y1;
        this.endX = x2;
        this.endY = y2;
    }

    private static GameSprite hero() {
        return StoneGameCanvas.sprites[StoneGameCanvas.heroIndex];
    }

    /**
     * Converts a map pixel to a tile and reports whether it is non-zero. The x and y sign checks
     * matter because integer division rounds toward zero, so x = -5 would otherwise map to column
     * 0; points outside the layer count as empty, which lets the hero fall off the map.
     */
    private static boolean solidAt(int x, int y) {
        int row = y / StoneGameCanvas.tileHeight;
        int col = x / StoneGameCanvas.tileWidth;
        byte[][] layer = StoneGameCanvas.solidLayer;
        return x >= 0 && y >= 0 && row < layer.length && col < layer[row].length && layer[row][col] != 0;
    }

    /**
     * Overlap test on feet-anchored boxes: centres closer than the mean width, and each sprite's
     * top above the other's feet. Widths 20 and 15 touch while |dx|*2 < 35, so up to dx 17.
     */
    private boolean touches(GameSprite other) {
        return Math.abs(this.posX - other.posX) * 2 < this.width + other.width
                && this.posY - this.height < other.posY && other.posY - other.height < this.posY;
    }

    /**
     * Only these types take damage from strike; the stone (110) and boxes are not among them.
     */
    private boolean isEnemy() {
        return this.type == 2 || this.type == 5 || this.type >= 50 && this.type <= 100;
    }

    /** The hero reads the keys: left/right walk, up jumps, fire attacks, down casts magic for mp. */
    public void updateControl() {
        // Held keys drive walking; fresh presses drive jump, attack and magic.
        int keys = StoneGameCanvas.currentKeys;
        int pressed = StoneGameCanvas.newKeyPresses;
        // While an attack plays out, input is ignored and only the frame advances.
        if (this.timer > 0) {
            --this.timer;
        } else if ((pressed & 32) != 0) {
            this.strike(3, ATTACK_REACH, ATTACK_DAMAGE);
        } else if ((pressed & 8) != 0 && this.mp >= MAGIC_COST) {
            this.mp -= MAGIC_COST;
            this.strike(4, MAGIC_REACH, MAGIC_DAMAGE);
        } else {
            // Steps 3 pixels, or 6 under the speed effect, and undoes the step when the point 8
            // pixels above the feet is solid, so walls block but the floor under the feet does
            // not.
            int oldX = this.posX;
            int step = speedActive ? 6 : 3;
            if ((keys & 1) != 0) {
                this.posX -= step;
                this.facingLeft = true;
            } else if ((keys & 2) != 0) {
                this.posX += step;
                this.facingLeft = false;
            }

            if (solidAt(this.posX, this.posY - 8)) {
                this.posX = oldX;
            }

            // Jumps only from the ground, which the last updateMovement or a bubble set.
            if ((pressed & 4) != 0 && this.onGround) {
                this.speedY = -JUMP_SPEED;
                this.onGround = false;
            }

            // Shown action: in the air beats walking beats standing; keys & 3 covers both walk
            // directions.
            this.action = !this.onGround ? 2 : (keys & 3) != 0 ? 1 : 0;
        }

        // Advances after the action is chosen, so the wrap uses the new action's length.
        this.frame = (this.frame + 1) % this.frameCount();
    }

    /**
     * Starts the attack action, blocks input for 3 calls, and hits each live, visible sprite whose
     * centre lies from one hero width behind to reach plus half its own width ahead in the facing
     * direction, with vertical overlap. With reach 30, a 20-wide monster is hit up to 39 pixels
     * ahead. A whole box starts breaking; an enemy loses damage, shows its hurt action for 6
     * frames and goes inactive at hp 0 or below.
     */
    private void strike(int attackAction, int reach, int damage) {
        this.action = attackAction;
        this.frame = 0;
        this.timer = 3;
        damage = powerActive ? damage * 2 : damage;
        GameSprite[] all = StoneGameCanvas.sprites;

        for (int i = 0; i < all.length; ++i) {
            GameSprite s = all[i];
            if (s == null || s == this || !s.active || !s.visible) {
                continue;
            }

            int ahead = this.facingLeft ? this.posX - s.posX : s.posX - this.posX;
            if (ahead > -this.width && ahead < reach + s.width / 2 && s.posY - s.height < this.posY && this.posY - this.height < s.posY) {
                // A box reacts only while whole (action 0), so a box already breaking is not
                // restarted.
                if (s.type == 6 && s.action == 0) {
                    s.action = 1;
                    s.frame = 0;
                } else if (s.isEnemy()) {
                    s.hp -= damage;
                    // The boss and Buddha use action 4 for hurt, monsters action 2; the timer
                    // makes their update methods stand still until it runs out.
                    s.action = s.type == 2 || s.type == 5 ? 4 : 2;
                    s.timer = 6;
                    s.active = s.hp > 0;
                }
            }
        }

    }

    /** Hurts the hero by damage when this touches it, unless it is shielded or was just hurt. */
    private boolean hitHero(int damage) {
        GameSprite hero = hero();
        boolean touching = this.touches(hero);
        if (touching && !hero.shielded && hero.cooldown == 0) {
            hero.hp -= damage;
            // Ten frames of immunity, counted down in updateMovement, so a monster in contact
            // hurts once every ten frames instead of every frame.
            hero.cooldown = 10;
        }

        // Reports contact even when no damage was done, so a shot still ends against a shielded
        // hero.
        return touching;
    }

    /** The hero falls, lands, picks up items and dies at hp 0 or below the map. */
    public void updateMovement() {
        if (this.cooldown > 0) {
            --this.cooldown;
        }

        // Ground is checked only while moving down, so a rising jump passes through tiles above
        // it.
        this.speedY = Math.min(this.speedY + GRAVITY, MAX_FALL);
        this.posY += this.speedY;
        this.onGround = this.speedY > 0 && solidAt(this.posX, this.posY);
        if (this.onGround) {
            // Snaps the feet to the top of the tile they sank into (with a tileHeight of 16, y 105
            // becomes 96). Next frame gravity sinks it 2 pixels and the snap returns it, which
            // keeps onGround true while standing.
            this.posY = this.posY / StoneGameCanvas.tileHeight * StoneGameCanvas.tileHeight;
            this.speedY = 0;
        }

        // Effect counters fall once per hero update; with powerDuration 300 an effect lasts 300
        // calls.
        if (powerActive && --powerLeft <= 0) {
            powerActive = false;
        }

        if (speedActive && --speedLeft <= 0) {
            speedActive = false;
        }

        if (this.shielded && --shieldLeft <= 0) {
            this.shielded = false;
        }

        // Keeps the protector 16 pixels behind the hero, on the side opposite its facing, and 24
        // pixels up.
        StoneGameCanvas.heroProtector.setPosition(this.posX + (this.facingLeft ? 16 : -16), this.posY - 24);
        GameSprite item = StoneGameCanvas.droppedItem;
        // Item actions: 1 speed, 2 power, 0 and 3 heal and shield; hintIndex is action+1, from 1
        // to 4. Action 3 heals by maxHp and action 0 by half of it, capped at maxHp, so maxHp 100
        // and hp 30 with action 0 give 80.
        if (item != null && this.touches(item)) {
            StoneGameCanvas.droppedItem = null;
            StoneGameCanvas.hintActive = true;
            StoneGameCanvas.hintIndex = item.action + 1;
            if (item.action == 1) {
                speedActive = true;
                speedLeft = powerDuration;
            } else if (item.action == 2) {
                powerActive = true;
                powerLeft = powerDuration;
            } else {
                this.hp = Math.min(maxHp, this.hp + (item.action == 3 ? maxHp : maxHp / 2));
                this.shielded = true;
                shieldLeft = powerDuration;
            }
        } else if (item != null && item.posY < StoneGameCanvas.mapPixelHeight && !solidAt(item.posX, item.posY)) {
            item.posY += 4;
        }

        // Feet minus height is the top, so the hero dies only once it is wholly below the map.
        if (this.posY - this.height > StoneGameCanvas.mapPixelHeight) {
            heroFallen = true;
            this.hp = 0;
        }

        // Damage from hitHero turns into an inactive hero here, on the next updateMovement.
        this.active = this.hp > 0;
    }

    /**
     * Moves at most step pixels per axis toward the current end and turns on arrival; facing
     * changes only when there is horizontal distance. From x 192 toward 200 at step 1, arrival
     * takes 8 calls and the 9th steps back to 199.
     */
    private void patrol(int step) {
        int x = this.toEnd ? this.endX : this.startX;
        int y = this.toEnd ? this.endY : this.startY;
        if (x != this.posX) {
            this.facingLeft = x < this.posX;
        }

        this.posX += Math.max(-step, Math.min(step, x - this.posX));
        this.posY += Math.max(-step, Math.min(step, y - this.posY));
        if (this.posX == x && this.posY == y) {
            this.toEnd = !this.toEnd;
        }

    }

    /** Walks the patrol and hurts the hero by touch; a hurt monster stops for a while. */
    public void updateMonster() {
        if (this.timer > 0) {
            // When the hurt timer runs out the monster returns to action 0; while it runs, the
            // monster neither moves nor hurts the hero.
            if (--this.timer == 0) {
                this.action = 0;
            }
        } else {
            this.patrol(1);
            this.hitHero(this.attack);
        }

        this.frame = (this.frame + 1) % this.frameCount();
    }

    /** Appears and vanishes; it acts only while it is seen. */
    public void updateSpook() {
        // cooldown is the visibility timer here: visibility flips every 40 calls. While hidden,
        // strike skips the spook and it doesn't move or touch the hero.
        if (--this.cooldown <= 0) {
            this.cooldown = 40;
            this.visible = !this.visible;
        }

        if (this.visible) {
            this.updateMonster();
        }

    }

    /** Rolls or falls from the start of its path to the end, then again; it can't be killed. */
    public void updateStone() {
        // toEnd is forced true each call so patrol always heads for the end; arriving flips it
        // false, which puts the stone back at the start in the same call.
        this.toEnd = true;
        this.patrol(4);
        if (!this.toEnd) {
            this.setPosition(this.startX, this.startY);
        }

        this.hitHero(STONE_DAMAGE);
        this.frame = (this.frame + 1) % this.frameCount();
    }

    public void updateBuddha() {
        // Buddha and boss share the caster logic and differ only in their shot sprite.
        this.updateCaster(StoneGameCanvas.buddhaEffect);
    }

    public void updateBoss() {
        this.updateCaster(StoneGameCanvas.bossEffect);
    }

    /** Walks toward the hero, strikes it when near, else shoots its shot at it. */
    private void updateCaster(GameSprite shot) {
        // Runs in 25-frame cycles. When cooldown reaches 0, the caster takes the strike action if
        // the hero is within one width horizontally, or otherwise fires the shot. From cooldown 14
        // down to 1 it walks one pixel a frame toward the hero.
        GameSprite hero = hero();
        if (this.timer > 0) {
            if (--this.timer == 0) {
                this.action = 0;
            }
        } else {
            this.facingLeft = hero.posX < this.posX;
            if (--this.cooldown <= 0) {
                this.cooldown = 25;
                if (Math.abs(hero.posX - this.posX) < this.width) {
                    this.action = 2;
                } else if (!shot.active) {
                    this.action = 3;
                    shot.setPosition(this.posX, this.posY - 10);
                    shot.facingLeft = this.facingLeft;
                    shot.active = true;
                }
            } else if (this.cooldown < 15) {
                this.action = 1;
                this.posX += this.facingLeft ? -1 : 1;
            }

            this.hitHero(this.attack);
        }

        // Runs even during the hurt timer, so a dead caster takes its shot with it.
        if (this.hp <= 0) {
            shot.active = false;
        }

        this.frame = (this.frame + 1) % this.frameCount();
    }

    /** The shot flies until it hits the hero or leaves the screen. */
    public void updateBuddhaEffect() {
        // Moves 4 pixels a frame and ends on the first touch with the hero, or 20 pixels past
        // either screen edge measured from cameraX.
        this.posX += this.facingLeft ? -4 : 4;
        this.frame = (this.frame + 1) % this.frameCount();
        if (this.hitHero(this.attack) || this.posX < StoneGameCanvas.cameraX - 20
                || this.posX > StoneGameCanvas.cameraX + StoneGameCanvas.SCREEN_WIDTH + 20) {
            this.active = false;
        }

    }

    public void updateBossEffect() {
        this.updateBuddhaEffect();
    }

    /** A box that the hero's attack broke opens and leaves an item, if none lies about. */
    public void updateBox() {
        // Once breaking, the box advances one frame per call and finishes when frame reaches
        // frameCount()-1; with 5 frames and frame 0 set by strike, that is the 4th call.
        if (this.action == 1 && ++this.frame == this.frameCount() - 1) {
            this.active = false;
            // Only one pick-up lies about at a time; a box broken while one exists gives nothing.
            if (StoneGameCanvas.droppedItem == null) {
                try {
                    // Slot 9 of the shared images array holds the item sheet, loaded on first use
                    // only.
                    if (this.images[9] == null) {
                        this.images[9] = Image.createImage("/daoju.png");
                    }

                    GameSprite item = new GameSprite(this.images, "/daoju.bin", 10, 15, 15);
                    // Picks the kind, 0 to 3, each equally likely; updateMovement gives its
                    // effect.
                    item.action = randomBetween(0, 4);
                    item.setPosition(this.posX, this.posY);
                    item.active = true;
                    StoneGameCanvas.droppedItem = item;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /** Floats up, bursts and rises again from where it began, carrying the hero on it. */
    public void updateBubble() {
        // Rises one pixel a call; on the 49th call of each cycle it is moved 48 pixels back down.
        --this.posY;
        if (++this.cooldown > 48) {
            this.cooldown = 0;
            this.posY += 48;
        }

        GameSprite hero = hero();
        // Carries the hero only when the hero isn't rising, so a jump from the bubble isn't
        // cancelled; the hero's feet go to the bubble's top, and onGround lets it jump again.
        if (this.touches(hero) && hero.speedY >= 0) {
            hero.posY = this.posY - this.height;
            hero.speedY = 0;
            hero.onGround = true;
        }

        this.frame = (this.frame + 1) % this.frameCount();
    }

    public void updateCloud() {
        // Drifts left one pixel per call, with no wrap or animation.
        --this.posX;
    }
}
