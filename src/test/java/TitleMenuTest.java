/*
 * Each test starts the game and waits for the title menu (state 4), then drives it with simulated
 * key presses and checks the canvas's static fields. Screens are entered by writing
 * StoneGameCanvas.mainMenuIndex directly and pressing FIRE: settings is item 3 (state 8), help is
 * item 4 (state 7) and about is item 5 (state 11). Each of these screens goes back to state 4 on
 * the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class TitleMenuTest {
    @Before
    public void toTitleMenu() {
        GameDriver.start();
        GameDriver.waitForState(4);
    }

    /**
     * Sets the selection straight into the static index instead of walking the menu with keys,
     * then blocks until the given state is reached.
     */
    private static void pick(int item, int state) {
        StoneGameCanvas.mainMenuIndex = item;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForState(state);
    }

    @Test
    public void startShowsSplashIntroThenTitleWithMusic() {
        assertNotNull(GameDriver.canvas.bgm);
        assertEquals(Player.STARTED, GameDriver.canvas.bgm.getState());
    }

    @Test
    public void leftAndRightWalkTheSevenItemsAndWrapAround() {
        // There are seven items, so LEFT from 0 wraps to 6 and RIGHT from 6 wraps back to 0.
        StoneGameCanvas.mainMenuIndex = 0;
        GameDriver.press(GameDriver.LEFT);
        assertEquals(6, StoneGameCanvas.mainMenuIndex);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, StoneGameCanvas.mainMenuIndex);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, StoneGameCanvas.mainMenuIndex);
    }

    @Test
    public void settingsTurnTheMusicOffAndOnAndBackReturnsToTheTitle() {
        pick(3, 8);
        // DOWN turns the music off by leaving bgm null, and UP sets a started player again.
        GameDriver.press(GameDriver.DOWN);
        assertNull(GameDriver.canvas.bgm);
        GameDriver.press(GameDriver.UP);
        assertEquals(Player.STARTED, GameDriver.canvas.bgm.getState());
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(4);
    }

    @Test
    public void helpIsWrappedToTheScreenAndScrollsWithinItsLines() {
        pick(4, 7);
        assertTrue(StoneGameCanvas.helpLineCount > 5);
        for (Object line : GameDriver.canvas.helpLines) {
            // Every wrapped help line must fit within the screen width minus 20.
            assertTrue(StoneGameCanvas.menuFont.stringWidth((String) line) <= StoneGameCanvas.SCREEN_WIDTH - 20);
        }
        GameDriver.press(GameDriver.UP);
        assertEquals(0, StoneGameCanvas.helpScrollOffset);
        for (int i = 0; i < StoneGameCanvas.helpLineCount; ++i) {
            GameDriver.press(GameDriver.DOWN);
        }
        // helpLineCount presses are more than the helpLineCount − 5 needed, so this checks that
        // the offset stops at 5 − helpLineCount, for example −3 with 8 lines.
        assertEquals(5 - StoneGameCanvas.helpLineCount, StoneGameCanvas.helpScrollOffset);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(4);
    }

    @Test
    public void aboutShowsTheNineCreditLinesAndScrolls() {
        pick(5, 11);
        for (int i = 1; i <= 9; ++i) {
            assertNotNull(StoneGameCanvas.textStrings[i]);
        }
        GameDriver.press(GameDriver.DOWN);
        // One DOWN moves the offset to −1, and two UPs bring it back only to 0, so scrolling stops
        // at the top.
        assertEquals(-1, StoneGameCanvas.creditsScrollOffset);
        GameDriver.press(GameDriver.UP, GameDriver.UP);
        assertEquals(0, StoneGameCanvas.creditsScrollOffset);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForState(4);
    }
}
