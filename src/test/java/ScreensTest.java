/*
 * Walks the screens past the age gate by key and by tap: splash to menu and back, each menu item,
 * both ways back from the info screen, soft-key taps, and a landscape resize that the engine and
 * the layout must follow.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** The splash, the main menu, the info screen, soft-key taps and a change of screen size. */
public class ScreensTest {

    @Test
    public void splashMenuGoesToTheMenuWhoseBackReturnsAndPlayOpensThePlayer() throws Exception {
        Phone p = Phone.adult();
        p.key(Phone.SOFT_RIGHT);
        assertEquals(Phone.MENU, p.screen.mode);
        // From the menu, the right soft key returns to the splash it was entered from.
        p.key(Phone.SOFT_RIGHT);
        assertEquals(Phone.SPLASH, p.screen.mode);
        p.key(Phone.SOFT_LEFT);
        assertEquals(Phone.PLAYER, p.screen.mode);
    }

    @Test
    public void theMenuReachesEachItemByKeysAndByTaps() throws Exception {
        Phone p = Phone.adult();
        p.key(Phone.SOFT_RIGHT);
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        assertEquals(Phone.INFO, p.screen.mode);
        p.key(Phone.SOFT_RIGHT);
        // Rows start at y 78 and are 29 px apart: the third row opens the form and the first opens
        // the player.
        p.tap(20, 78 + 2 * 29);
        assertEquals(Phone.FORM, p.screen.mode);
        p.key(Phone.SOFT_RIGHT);
        assertEquals(Phone.MENU, p.screen.mode);
        p.tap(20, 78);
        assertEquals(Phone.PLAYER, p.screen.mode);
        p.key(Phone.SOFT_RIGHT);
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        // Four DOWNs reach the item numbered 105. Only the press is sent, because FIRE on that
        // item ends the MIDlet.
        assertEquals(105, p.screen.itemSelected);
        p.display().keyPressed(Phone.FIRE);
        p.waitFor(() -> MIDletBridge.getCurrentMIDlet() != p.midlet);
    }

    @Test
    public void infoGoesBackToTheMenuByBackAndByMenu() throws Exception {
        Phone p = Phone.adult();
        p.key(Phone.SOFT_RIGHT);
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        p.key(Phone.SOFT_LEFT);
        assertEquals(Phone.MENU, p.screen.mode);
        // The menu keeps the info item selected, so FIRE opens the info screen again.
        p.key(Phone.FIRE);
        assertEquals(Phone.INFO, p.screen.mode);
        p.key(Phone.SOFT_RIGHT);
        assertEquals(Phone.MENU, p.screen.mode);
    }

    @Test
    public void softKeyTapsActAsTheSoftKeys() throws Exception {
        Phone p = Phone.adult();
        // Taps 40 px in from either edge, near the bottom of the 176 × 220 screen, hit the soft
        // keys.
        p.tap(176 - 40, 210);
        assertEquals(Phone.MENU, p.screen.mode);
        p.tap(40, 210);
        assertEquals(Phone.PLAYER, p.screen.mode);
    }

    @Test
    public void aNewScreenSizeIsTakenByTheEngineAndTheLayout() throws Exception {
        Phone p = Phone.adult("--resizableDevice", "176", "220");
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        try {
            // Swapping the sides to 220 × 176 turns the screen to landscape. sizeChanged tells the
            // MIDlet, and three frames give it time to lay out again.
            display.setDisplayRectangle(new Rectangle(0, 0, 220, 176));
            p.display().sizeChanged();
            p.frames(3);
            assertEquals(220, p.screen.engine.areaWidth);
            assertEquals(220, p.screen.screenWidth);
            assertEquals(176, p.screen.screenHeight);
            // The button row sits one arrow height above the new bottom edge, and the right soft
            // key is again hit 40 px from the side.
            assertEquals(176 - p.screen.arrowHeight, p.screen.buttonY);
            p.tap(220 - 40, 166);
            assertEquals(Phone.MENU, p.screen.mode);
        } finally {
            // The portrait size 176 × 220 is put back even when an assertion fails.
            display.setDisplayRectangle(new Rectangle(0, 0, 176, 220));
        }
    }
}
