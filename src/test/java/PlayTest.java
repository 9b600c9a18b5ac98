/*
 * End-to-end and rule tests of level play on the shared running game. Flow tests press keys and
 * wait for states. Rule tests hold the game thread with GameDriver.pause, place sprites and call
 * update methods by hand, so the effect of each frame can be asserted exactly. @After returns to
 * the title from whatever state a test ended in. On level 1, y 96 is the floor under the start
 * area and x 18*16+8 is over a drop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    @BeforeClass
    public static void startGame() {
        GameDriver.start();
    }

    @After
    public void leaveGame() {
        GameDriver.backToTitle();
    }

    /**
     * Deactivates every monster and the Buddha, but not the boss (type 2), so the level counts as
     * cleared.
     */
    private static void clearEnemies() {
        GameDriver.pause();
        for (GameSprite s : StoneGameCanvas.sprites) {
            if (s != null && (s.type == 5 || s.type >= 50 && s.type <= 100)) {
                s.active = false;
            }
        }
        GameDriver.resume();
    }

    @Test
    public void newGameShowsLoadingIntroAndDialogThenLevelOne() {
        GameDriver.waitForState(4);
        StoneGameCanvas.mainMenuIndex = 0;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(19);
        assertEquals(1, StoneGameCanvas.currentLevel);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(13);
        assertEquals(0, StoneGameCanvas.dialogIndex);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(10);
        assertTrue(GameDriver.hero().active);
        assertEquals(GameSprite.maxHp, GameDriver.hero().hp);
        assertNotNull(GameDriver.enemy(50));
    }

    @Test
    public void heroWalksJumpsCastsMagicAndBeatsAMonster() {
        GameSprite hero = GameDriver.playLevel(1);
        // Waits to land first so the jump starts from the ground.
        GameDriver.waitFor(() -> hero.posY == 96, 3000);
        int x = hero.posX;
        GameDriver.canvas.keyPressed(GameDriver.RIGHT);
        GameDriver.sleep(500);
        GameDriver.canvas.keyReleased(GameDriver.RIGHT);
        assertTrue(hero.posX > x);
        GameDriver.press(GameDriver.UP);
        assertTrue(hero.posY < 96);
        GameDriver.waitFor(() -> hero.posY == 96, 3000);
        int mp = hero.mp;
        GameDriver.press(GameDriver.DOWN);
        // Down costs exactly MAGIC_COST, 20 mp.
        assertEquals(mp - 20, hero.mp);
        GameSprite bee = GameDriver.enemy(50);
        int monsters = StoneGameCanvas.sprites.length;
        GameDriver.pause();
        // Both patrol ends on its own position pin the bee. Four attacks from 20 pixels away then
        // kill it, and the sprite array loses one entry.
        bee.setPatrolRange(bee.posX, bee.posY, bee.posX, bee.posY);
        hero.setPosition(bee.posX - 20, 96);
        GameDriver.resume();
        for (int i = 0; i < 4; ++i) {
            GameDriver.press(GameDriver.FIRE);
        }
        assertFalse(bee.active);
        assertEquals(monsters - 1, StoneGameCanvas.sprites.length);
    }

    @Test
    public void clearingLevelsLeadsThroughVictoryAndOutroToTheNext() {
        GameDriver.playLevel(1);
        // An item left lying when the level ends must be cleared by the switch to level 2.
        StoneGameCanvas.droppedItem = new GameSprite(StoneGameCanvas.spriteImages, "/daoju.bin", 10, 15, 15);
        clearEnemies();
        GameDriver.waitForState(16);
        GameDriver.waitFor(() -> StoneGameCanvas.currentLevel == 2 && StoneGameCanvas.gameState == 13, 20000);
        assertNull(StoneGameCanvas.droppedItem);
        while (StoneGameCanvas.gameState != 10) {
            GameDriver.press(GameDriver.RIGHT_SOFT);
        }
        GameDriver.waitFor(() -> GameDriver.canvas.transitionDone, 5000);
        clearEnemies();
        GameDriver.waitForState(13);
        assertEquals(1, StoneGameCanvas.dialogIndex);
        // Dialog 1 on level 2 returns to state 16; two fire presses move on to level 3's intro in
        // state 19.
        assertEquals(16, StoneGameCanvas.returnState);
        GameDriver.press(GameDriver.FIRE, GameDriver.FIRE);
        GameDriver.waitFor(() -> StoneGameCanvas.currentLevel == 3 && StoneGameCanvas.gameState == 19, 20000);
    }

    @Test
    public void finishingLevelFourScrollsTheEndingBackToTheTitle() {
        GameDriver.playLevel(4);
        clearEnemies();
        GameDriver.waitForState(13);
        // Level 4's last dialog returns to state 18, whose scroll starts with scrollOffset under
        // 20 and ends at the title with currentLevel back at 1.
        assertEquals(18, StoneGameCanvas.returnState);
        GameDriver.sleep(3000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(18);
        assertTrue(StoneGameCanvas.scrollOffset < 20);
        GameDriver.waitForState(4);
        assertEquals(1, StoneGameCanvas.currentLevel);
    }

    @Test
    public void loadOffersTheSavedLevelsAndStartsTheChosenOne() throws Exception {
        // Stores level 3 as record 1 of store Stone, adding or overwriting it. Right then moves
        // the main menu to the load item, whose level choice in state 25 goes up to 3.
        RecordStore store = RecordStore.openRecordStore("Stone", true);
        if (store.getNumRecords() == 0) {
            store.addRecord(new byte[]{3}, 0, 1);
        } else {
            store.setRecord(1, new byte[]{3}, 0, 1);
        }
        GameDriver.waitForState(4);
        StoneGameCanvas.mainMenuIndex = 0;
        StoneGameCanvas.selectedLevel = 1;
        GameDriver.press(GameDriver.RIGHT, GameDriver.FIRE);
        GameDriver.waitForState(25);
        assertEquals(3, StoneGameCanvas.maxSelectableLevel);
        GameDriver.press(GameDriver.UP);
        assertEquals(3, StoneGameCanvas.selectedLevel);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(19);
        assertEquals(3, StoneGameCanvas.currentLevel);
    }

    @Test
    public void heroStandsOnSolidTilesAndFallsOffTheMap() {
        GameSprite hero = GameDriver.playLevel(1);
        GameDriver.pause();
        // Dropped from y 40 the hero lands at 96 within 30 frames; from the drop spot it falls
        // past the map bottom, which sets heroFallen and deactivates it.
        hero.setPosition(100, 40);
        for (int i = 0; i < 30; ++i) {
            hero.updateMovement();
        }
        assertEquals(96, hero.posY);
        hero.setPosition(18 * 16 + 8, 96);
        for (int i = 0; i < 30; ++i) {
            hero.updateMovement();
        }
        assertTrue(GameSprite.heroFallen);
        assertFalse(hero.active);
    }

    @Test
    public void monstersHurtTheHeroUnlessShieldedAndKillItAtZeroHp() {
        GameSprite hero = GameDriver.playLevel(1);
        GameSprite bee = GameDriver.enemy(50);
        GameDriver.pause();
        int hp = hero.hp;
        // On the bee the hero takes one hit, and a second call in contact does nothing because of
        // the 10-frame cooldown, which ten hero updates then clear. The shield blocks the next
        // hit, and hp equal to one hit drops to 0, which the next updateMovement turns into an
        // inactive hero.
        hero.setPosition(bee.posX, 96);
        bee.updateMonster();
        assertEquals(hp - bee.attack, hero.hp);
        bee.updateMonster();
        assertEquals(hp - bee.attack, hero.hp);
        for (int i = 0; i < 10; ++i) {
            hero.updateMovement();
        }
        hero.shielded = true;
        hero.setPosition(bee.posX, 96);
        bee.updateMonster();
        assertEquals(hp - bee.attack, hero.hp);
        hero.shielded = false;
        hero.hp = bee.attack;
        bee.updateMonster();
        hero.updateMovement();
        assertEquals(0, hero.hp);
        assertFalse(hero.active);
    }

    @Test
    public void attacksHurtEnemiesShowTheirHurtActionAndKillThem() {
        // From 30 pixels behind the Buddha one attack does 25 and shows hurt action 4. The stone
        // at the same spot keeps its hp of -1 and stays active, since strike damages only enemy
        // types.
        GameSprite hero = GameDriver.playLevel(4);
        GameSprite buddha = GameDriver.enemy(5);
        GameSprite stone = GameDriver.enemy(110);
        GameDriver.pause();
        stone.setPosition(buddha.posX, buddha.posY);
        hero.setPosition(buddha.posX - 30, 96);
        int hp = buddha.hp;
        StoneGameCanvas.newKeyPresses = 32;
        hero.updateControl();
        assertEquals(hp - 25, buddha.hp);
        assertEquals(4, buddha.action);
        assertEquals(-1, stone.hp);
        assertTrue(stone.active);
        GameSprite.powerActive = true;
        // These three calls only run down the attack timer of 3; the fourth attacks again, doubled
        // by power to 50, for 75 in all.
        for (int i = 0; i < 3; ++i) {
            hero.updateControl();
        }
        hero.updateControl();
        assertEquals(hp - 75, buddha.hp);
        // At hp 10, the next attack after the timer kills the Buddha.
        buddha.hp = 10;
        for (int i = 0; i < 4; ++i) {
            hero.updateControl();
        }
        assertFalse(buddha.active);
        // Cleared so the resumed game doesn't read a stale attack press.
        StoneGameCanvas.newKeyPresses = 0;
    }

    @Test
    public void pickUpsShowTheirHintAndGiveTheirEffectForAWhile() {
        // Each of the four kinds falls from y 40 onto the hero at y 96 and is taken within 20
        // updates. Kinds 0 and 3 heal hp 10 up to maxHp and shield; after powerDuration further
        // updates, all three effects have run out.
        GameSprite hero = GameDriver.playLevel(1);
        GameDriver.pause();
        hero.setPosition(100, 96);
        hero.hp = 10;
        for (int kind = 0; kind < 4; ++kind) {
            StoneGameCanvas.droppedItem = new GameSprite(StoneGameCanvas.spriteImages, "/daoju.bin", 10, 15, 15);
            StoneGameCanvas.droppedItem.action = kind;
            StoneGameCanvas.droppedItem.setPosition(100, 40);
            for (int i = 0; i < 20 && StoneGameCanvas.droppedItem != null; ++i) {
                hero.updateMovement();
            }
            assertNull(StoneGameCanvas.droppedItem);
            assertEquals(kind + 1, StoneGameCanvas.hintIndex);
        }
        assertEquals(GameSprite.maxHp, hero.hp);
        assertTrue(hero.shielded && GameSprite.powerActive && GameSprite.speedActive);
        for (int i = 0; i < GameSprite.powerDuration; ++i) {
            hero.updateMovement();
        }
        assertFalse(hero.shielded || GameSprite.powerActive || GameSprite.speedActive);
    }

    @Test
    public void monstersTurnAtTheEndsOfTheirPatrol() {
        GameDriver.playLevel(1);
        GameSprite bee = GameDriver.enemy(50);
        GameDriver.pause();
        // With ends 8 pixels apart at step 1, the bee reaches 200 after 8 updates and turns,
        // stepping to 199 on the 9th.
        bee.setPosition(192, 90);
        bee.setPatrolRange(192, 90, 200, 90);
        for (int i = 0; i < 8; ++i) {
            bee.updateMonster();
        }
        assertEquals(200, bee.posX);
        bee.updateMonster();
        assertEquals(199, bee.posX);
    }

    @Test
    public void theBuddhaShootsAtTheHeroUntilTheShotHitsOrLeaves() {
        GameSprite hero = GameDriver.playLevel(4);
        GameSprite buddha = GameDriver.enemy(5);
        GameDriver.pause();
        // At 80 pixels the hero is too far for the strike, so the Buddha shoots. Ten hero updates
        // land it and clear any hit cooldown, and centring the camera on the hero keeps the shot
        // on screen until it hits. The hero then loses the shot's attack.
        hero.setPosition(buddha.posX - 80, 96);
        StoneGameCanvas.cameraX = hero.posX - StoneGameCanvas.SCREEN_WIDTH / 2;
        for (int i = 0; i < 10; ++i) {
            hero.updateMovement();
        }
        for (int i = 0; i < 30 && !StoneGameCanvas.buddhaEffect.active; ++i) {
            buddha.updateBuddha();
        }
        assertEquals(3, buddha.action);
        int hp = hero.hp;
        for (int i = 0; i < 30 && StoneGameCanvas.buddhaEffect.active; ++i) {
            StoneGameCanvas.buddhaEffect.updateBuddhaEffect();
        }
        assertFalse(StoneGameCanvas.buddhaEffect.active);
        assertEquals(hp - 30, hero.hp);
    }

    @Test
    public void theSpookIsOnlySeenAndHurtablePartOfTheTime() {
        GameSprite hero = GameDriver.playLevel(3);
        GameSprite spook = GameDriver.enemy(60);
        GameDriver.pause();
        // Pinned in place, the spook is stepped until it hides. An attack from 15 pixels then does
        // nothing, since strike skips invisible sprites, and 40 more updates make it visible
        // again.
        spook.visible = true;
        spook.setPatrolRange(spook.posX, spook.posY, spook.posX, spook.posY);
        while (spook.visible) {
            spook.updateSpook();
        }
        hero.setPosition(spook.posX - 15, 96);
        int hp = spook.hp;
        StoneGameCanvas.newKeyPresses = 32;
        hero.updateControl();
        StoneGameCanvas.newKeyPresses = 0;
        assertEquals(hp, spook.hp);
        for (int i = 0; i < 40; ++i) {
            spook.updateSpook();
        }
        assertTrue(spook.visible);
    }
}
