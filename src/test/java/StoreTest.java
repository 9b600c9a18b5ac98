/*
 * Launches the game to the title menu (state 4), fires menu item 2, and waits, with a limit of
 * 10000, until a MIDlet other than the game's instance is current.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class StoreTest {
    private static volatile String request = "";

    @Test
    public void storeAsksThePlatformToOpenTheStoreAndTheMIDletEnds() {
        // Each platform message's text is appended to request, so the final assertion can find the
        // store address and print all the collected text if it fails.
        Message.addListener((level, title, text, e) -> request += text);
        GameDriver.start();
        GameDriver.waitForState(4);
        StoneGameCanvas.mainMenuIndex = 2;
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(() -> MIDletBridge.getCurrentMIDlet() != MonkeyMIDlet.instance, 10000);
        assertTrue(request, request.contains("http://mbox.monternet.com/"));
    }
}
