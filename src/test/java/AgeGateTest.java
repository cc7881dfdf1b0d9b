/*
 * Drives a first start through the age gate: the images that loading must leave, a birthday typed
 * digit by digit or filled in through the date form, the saved birthday on a restart, and the
 * warnings for an invalid date and for a minor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start and loading, the age gate and its warnings. */
public class AgeGateTest {

    @Test
    public void loadingLoadsEveryImageAndAFirstStartAsksForTheBirthday() throws Exception {
        Phone p = Phone.start();
        assertEquals(9, PromoScreen.loadStep);
        assertEquals(Phone.BIRTH, p.screen.mode);
        Sprite[][] banks = { p.screen.spriteBank, p.screen.spriteBank2, p.screen.spriteBank3, p.screen.spriteBank4 };
        for (Sprite[] bank : banks) {
            for (Sprite sprite : bank) {
                // Sprite reports 0 for both sides when its PNG fails to load, so a slot that is
                // not null but has a zero side means an image failed to load.
                assertTrue(sprite == null || sprite.getWidth() > 0 && sprite.getHeight() > 0);
            }
        }
        assertNotNull(p.screen.engine.fontSprite.image);
    }

    @Test
    public void anAdultBirthdayIsSavedAndTheNextStartShowsTheSplash() throws Exception {
        Phone p = Phone.start();
        // Nine digits are typed but only eight are kept, so entry stops once the birthday is full.
        p.keys("150619901");
        assertEquals("15061990", Phone.text(p.screen.birthdayChars));
        p.key(Phone.FIRE);
        assertEquals(Phone.SPLASH, p.screen.mode);
        // restart keeps the record stores, so the saved birthday skips the gate and the start
        // lands on the splash.
        p = Phone.restart();
        assertEquals(Phone.SPLASH, p.screen.mode);
        assertEquals("15061990", Phone.text(p.screen.birthdayChars));
    }

    @Test
    public void deleteRemovesTheLastDigitAndSelectOnAPartDateOpensTheDateForm() throws Exception {
        Phone p = Phone.start();
        p.keys("0503");
        p.key(Phone.SOFT_RIGHT);
        assertEquals("050", Phone.text(p.screen.birthdayChars));
        p.key(Phone.SOFT_LEFT);
        p.answer("cancelCommand");
        assertEquals("050", Phone.text(p.screen.birthdayChars));
        p.key(Phone.FIRE);
        p.answer("dateFormCommand", "7", "11", "1985");
        assertEquals("07111985", Phone.text(p.screen.birthdayChars));
        assertEquals(Phone.BIRTH, p.screen.mode);
        p.key(Phone.SOFT_RIGHT);
        p.key(Phone.FIRE);
        // With all parts left empty, the date form fills in the defaults asserted below.
        p.answer("dateFormCommand", "", "", "");
        assertEquals("01012010", Phone.text(p.screen.birthdayChars));
    }

    @Test
    public void aBadDateGoesBackToTheEntryAndAMinorCanOnlyExit() throws Exception {
        Phone p = Phone.start();
        // Day 32 fails the date rule, which gives warning 0 and a right soft key that goes back to
        // entry.
        p.keys("32011990");
        p.key(Phone.FIRE);
        assertEquals(Phone.RESULT, p.screen.mode);
        assertEquals(0, p.screen.warningId);
        p.key(Phone.SOFT_RIGHT);
        assertEquals(Phone.BIRTH, p.screen.mode);
        for (int i = 0; i < 8; i++) {
            p.key(Phone.SOFT_RIGHT);
        }
        // The year is the latest the date rule accepts, so this date is valid but fails the age
        // rule.
        p.keys("31122010");
        p.key(Phone.FIRE);
        assertEquals(1, p.screen.warningId);
        assertEquals(PromoScreen.SOFTKEY_EXIT, p.screen.optRight);
        // Only the press is sent, and the wait is for another MIDlet to become current, because
        // Exit ends this one.
        p.display().keyPressed(Phone.SOFT_RIGHT);
        p.waitFor(() -> MIDletBridge.getCurrentMIDlet() != p.midlet);
    }
}
