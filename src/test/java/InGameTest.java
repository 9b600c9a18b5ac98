/*
 * End-to-end tests of the in-level menu, saving and loading, and purchases, run against the shared
 * game. PurchaseManager.answerForTest fixes the answer every purchase gets: 1 gives the refusal
 * popup and 0 a paid one. @After sets it back to 1 and returns to the title, so each test starts
 * from the same place.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class InGameTest {
    /**
     * Canvas key codes for the digit keys 0 and 7, which open the health and magic purchases.
     */
    private static final int KEY_0 = 48, KEY_7 = 55;
    /**
     * The popup lines a refused purchase shows, compared line by line.
     */
    private static final String[] REFUSED = {"购买失败!", "请重新购买."};

    @BeforeClass
    public static void startGame() {
        GameDriver.start();
    }

    @After
    public void leaveGame() {
        PurchaseManager.answerForTest((byte) 1);
        GameDriver.backToTitle();
    }

    private static void pickSubMenu(int item, int state) {
        StoneGameCanvas.subMenuIndex = item;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(state);
    }

    private static void buyAndWaitForAnswer() {
        GameDriver.press(GameDriver.LEFT_SOFT);
        // The wait ends when the state is no longer 21 or a popup message has been set.
        GameDriver.waitFor(() -> StoneGameCanvas.gameState != 21 || GameDriver.canvas.popupMessages != null, 5000);
    }

    @Test
    public void rightSoftOpensTheMenuWhoseItemsDoTheirJobs() {
        GameDriver.playLevel(1);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(9);
        assertTrue(StoneGameCanvas.continueEnabled);
        pickSubMenu(1, 25);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(9);
        pickSubMenu(2, 8);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(null, GameDriver.canvas.bgm);
        GameDriver.press(GameDriver.UP, GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(9);
        pickSubMenu(0, 10);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(9);
        pickSubMenu(4, 4);
    }

    @Test
    public void savingOnLevelTwoLetsLoadOfferLevelsOneAndTwo() {
        // Saving on level 2 (item 3, state 26) must succeed; afterwards main menu item 1 offers
        // levels 1 to 2.
        GameDriver.playLevel(2);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(9);
        pickSubMenu(3, 26);
        assertTrue(StoneGameCanvas.saveSucceeded);
        GameDriver.waitForState(9);
        pickSubMenu(4, 4);
        StoneGameCanvas.mainMenuIndex = 1;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(25);
        assertEquals(1, StoneGameCanvas.minSelectableLevel);
        assertEquals(2, StoneGameCanvas.maxSelectableLevel);
    }

    @Test
    public void refusedHealthAndMagicPurchasesOfferARetryOrGoBackToPlay() {
        GameDriver.playLevel(1);
        for (int key : new int[]{KEY_0, KEY_7}) {
            GameDriver.press(key);
            GameDriver.waitForState(20);
            buyAndWaitForAnswer();
            assertArrayEquals(REFUSED, GameDriver.canvas.popupMessages);
            GameDriver.press(GameDriver.LEFT_SOFT);
            GameDriver.waitForState(20);
            assertArrayEquals(new String[]{"确定重新购买？"}, GameDriver.canvas.popupMessages);
            buyAndWaitForAnswer();
            assertArrayEquals(REFUSED, GameDriver.canvas.popupMessages);
            GameDriver.press(GameDriver.RIGHT_SOFT);
            GameDriver.waitForState(10);
        }
    }

    @Test
    public void aFallenHeroIsOfferedARevivalAndARefusalEndsTheGame() {
        // On level 1, x 18*16+8 is a spot the hero falls from, as PlayTest's fall test shows; a
        // refused revival ends at the title with currentLevel 1.
        GameSprite hero = GameDriver.playLevel(1);
        GameDriver.pause();
        hero.setPosition(18 * 16 + 8, 96);
        GameDriver.resume();
        GameDriver.waitForState(20);
        buyAndWaitForAnswer();
        assertArrayEquals(REFUSED, GameDriver.canvas.popupMessages);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(4);
        assertEquals(1, StoneGameCanvas.currentLevel);
    }

    @Test
    public void paidPurchasesRestoreHealthMagicAndTheFallenHero() {
        // With answer 0 every purchase succeeds: health goes to maxHp, magic to maxMp, and a fall
        // is followed by an active, revived hero at full hp.
        PurchaseManager.answerForTest((byte) 0);
        GameSprite hero = GameDriver.playLevel(1);
        hero.hp = 5;
        hero.mp = 0;
        GameDriver.press(KEY_0);
        buyAndWaitForAnswer();
        GameDriver.waitForState(10);
        assertEquals(GameSprite.maxHp, hero.hp);
        GameDriver.press(KEY_7);
        buyAndWaitForAnswer();
        GameDriver.waitForState(10);
        assertEquals(GameSprite.maxMp, hero.mp);
        GameDriver.pause();
        hero.setPosition(18 * 16 + 8, 96);
        GameDriver.resume();
        GameDriver.waitForState(20);
        buyAndWaitForAnswer();
        GameDriver.waitForState(10);
        assertTrue(hero.active && hero.revived);
        assertEquals(GameSprite.maxHp, hero.hp);
    }
}
