/*
 * Test harness shared by all game tests. start boots the MIDlet once under MicroEmulator's
 * Headless host with an in-memory record store, and keeps the canvas in a static field so every
 * test class in the JVM drives the same running game. Tests press keys through the canvas's key
 * handlers, with pauses long enough for the game thread to see each press and release. They poll
 * static StoneGameCanvas fields until a state is reached, and use pause/resume to hold the game
 * thread while they call sprite update methods directly.
 */
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the game once in this JVM, as MicroEmulator's Headless host runs it, and plays its keys. */
final class GameDriver {
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static StoneGameCanvas canvas;

    static StoneGameCanvas start() {
        if (canvas == null) {
            // The system class loader makes the game's static fields the same ones the tests read
            // and write.
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "MonkeyMIDlet"});
            waitFor(() -> MonkeyMIDlet.instance != null
                    && Display.getDisplay(MonkeyMIDlet.instance).getCurrent() instanceof StoneGameCanvas, 10000);
            canvas = (StoneGameCanvas) Display.getDisplay(MonkeyMIDlet.instance).getCurrent();
        }
        return canvas;
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            canvas.keyPressed(keyCode);
            // Holds each key 200 ms and waits 120 ms after release, so the game loop sees both the
            // press and the release.
            sleep(200);
            canvas.keyReleased(keyCode);
            sleep(120);
        }
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // Polls every 20 ms and fails, naming the current gameState, once the time limit
            // passes.
            assertTrue("timed out waiting in state " + StoneGameCanvas.gameState, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void waitForState(int state) {
        waitFor(() -> StoneGameCanvas.gameState == state, 20000);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** From the title menu, starts level n with New game and skips its intro text and dialog. */
    static GameSprite playLevel(int n) {
        waitForState(4);
        StoneGameCanvas.mainMenuIndex = 0;
        StoneGameCanvas.currentLevel = (byte) n;
        press(FIRE);
        waitFor(() -> StoneGameCanvas.gameState == 19 || StoneGameCanvas.gameState == 13, 20000);
        // Each right soft press moves past one intro or dialog screen until play state 10.
        while (StoneGameCanvas.gameState != 10) {
            press(RIGHT_SOFT);
        }
        waitFor(() -> canvas.transitionDone, 5000);
        return hero();
    }

    static GameSprite hero() {
        return StoneGameCanvas.sprites[StoneGameCanvas.heroIndex];
    }

    /**
     * First sprite of the type in array order, or null.
     */
    static GameSprite enemy(int type) {
        for (GameSprite s : StoneGameCanvas.sprites) {
            if (s != null && s.type == type) {
                return s;
            }
        }
        return null;
    }

    /** Parks the game's own thread in a state it does nothing in, so a test can step sprites itself. */
    static void pause() {
        // Sets the state again on each pass because the game thread may overwrite it during its
        // current frame; the loop ends once the value stays 0 across a 200 ms wait.
        do {
            StoneGameCanvas.gameState = 0;
            sleep(200);
        } while (StoneGameCanvas.gameState != 0);
    }

    static void resume() {
        // Only leaves the parked state, so a state the game reached on its own is not overwritten.
        if (StoneGameCanvas.gameState == 0) {
            StoneGameCanvas.gameState = 10;
        }
    }

    /** Leaves whatever screen the game is on for the title menu, by the game's own keys. */
    static void backToTitle() {
        resume();
        // At most 60 steps: in state 9 it picks sub-menu item 4, on the listed screens it presses
        // right soft, and otherwise it waits for the game to move on.
        for (int i = 0; i < 60 && StoneGameCanvas.gameState != 4; ++i) {
            int state = StoneGameCanvas.gameState;
            if (state == 9) {
                StoneGameCanvas.subMenuIndex = 4;
                press(FIRE);
            } else if (state == 10 || state == 13 || state == 19 || state == 20 || state == 21 || state == 25) {
                press(RIGHT_SOFT);
            } else {
                sleep(300);
            }
        }
        waitForState(4);
    }
}
