/*
 * Picking main menu item 6 from the title state must leave the emulator on some other MIDlet and
 * leave the canvas's bgm null.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitStopsTheMusicAndEndsTheMIDlet() {
        GameDriver.start();
        GameDriver.waitForState(4);
        StoneGameCanvas.mainMenuIndex = 6;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> MIDletBridge.getCurrentMIDlet() != MonkeyMIDlet.instance, 10000);
        assertNull(GameDriver.canvas.bgm);
    }
}
