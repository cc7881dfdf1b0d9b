/*
 * Checks the rules the screens rely on, mostly on a bare PromoScreen: how the image bank reads
 * integers, which screen setMode remembers, the date and age rules for birthdays, the date form's
 * padding, what the record store reads back and the extract's FileDate. The tests that need the
 * engine or the native date form start a Phone first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;

/** The rules the screens rest on. */
public class RulesTest {

    private static boolean[] birthday(PromoScreen screen, String... dates) {
        boolean[] valid = new boolean[dates.length];
        for (int i = 0; i < dates.length; i++) {
            // The trailing zero char ends the digits, the same way Phone.text reads them.
            screen.birthdayChars = (dates[i] + "\0").toCharArray();
            valid[i] = screen.validateBirth();
        }
        return valid;
    }

    @Test
    public void theBankReadsItsHeaderAndDecodesEntriesByColumn() {
        ImageBank bank = new ImageBank(null);
        bank.data = new byte[] { 3, 0, 0, 0, 2, 0, 0, 0, 1, 'a', 'b', 0, 'c', 'd', 0, 1, 'e', (byte) 0x85, 0 };
        bank.prepare();
        assertEquals(2, bank.selectEntry(1, 0));
        assertEquals("cd", new String(bank.decodeBuffer, 0, 2));
        assertEquals(2, bank.selectEntry(0, 1));
        assertEquals('e', bank.decodeBuffer[0]);
        assertEquals(5 + 134, bank.decodeBuffer[1]);
        assertEquals(0, bank.decodeBuffer[2]);
        bank.data = new byte[] { 5, 1, 0, 0, (byte) 0xff, 0, 0, 0 };
        // readInt is little-endian and reads each byte unsigned: 5 + 1 × 256 = 261, and 0xff gives
        // 255, not -1.
        assertEquals(261, bank.readInt(0));
        assertEquals(255, bank.readInt(4));
    }

    @Test
    public void setModeRemembersTheScreenLeftButNeverTheForm() {
        PromoScreen screen = new PromoScreen();
        screen.mode = Phone.SPLASH;
        screen.modeStep = 3;
        screen.setMode(Phone.MENU);
        // Leaving a mode stores it in lastMode and resets modeStep to 0.
        assertEquals(Phone.SPLASH, screen.lastMode);
        assertEquals(0, screen.modeStep);
        // Leaving the form never records FORM: lastMode becomes SPLASH when splashShownLast is set
        // and PLAYER otherwise.
        screen.setMode(Phone.FORM);
        screen.splashShownLast = true;
        screen.setMode(Phone.MENU);
        assertEquals(Phone.SPLASH, screen.lastMode);
        screen.setMode(Phone.FORM);
        screen.splashShownLast = false;
        screen.setMode(Phone.MENU);
        assertEquals(Phone.PLAYER, screen.lastMode);
    }

    @Test
    public void theDateRuleTakesDaysAndMonthsInRangeAndYears1900To2010() {
        PromoScreen screen = new PromoScreen();
        // Day 0 and 32, month 0 and 13, and the years 1899 and 2011 are refused; the last three
        // cases are edges that pass.
        boolean[] valid = birthday(screen, "00011990", "32011990", "01001990", "01131990", "01011899", "01012011",
                "01011990", "31121900", "01012010");
        assertEquals("[false, false, false, false, false, false, true, true, true]", java.util.Arrays.toString(valid));
    }

    @Test
    public void theAgeRuleTakesThe18thBirthdayAndRefusesTwoDaysBefore() {
        PromoScreen screen = new PromoScreen();
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -18);
        // No zero char is appended here, so a full eight-char array is read as well.
        screen.birthdayChars = format.format(date.getTime()).toCharArray();
        assertTrue(screen.isOver18Old());
        date.add(Calendar.DATE, 2);
        screen.birthdayChars = format.format(date.getTime()).toCharArray();
        assertFalse(screen.isOver18Old());
    }

    @Test
    public void theDateFormPadsItsPartsAndCompletesAThreeDigitYear() throws Exception {
        Phone p = Phone.start();
        // FIRE on an empty entry opens the date form.
        p.key(Phone.FIRE);
        p.answer("dateFormCommand", "5", "3", "987");
        // Day and month are padded to two digits, and a three-digit year gets a leading 2.
        assertEquals("05032987", Phone.text(p.screen.birthdayChars));
    }

    @Test
    public void theRecordStoreGivesBackWhatWasSavedLast() throws Exception {
        GameDisplay engine = Phone.start().screen.engine;
        // A store never written reads as false. After two saves, the read gives back the second
        // one: true and 40 + 2 = 42.
        assertFalse(engine.openRecordStoreForRead("rules"));
        for (int i = 1; i <= 2; i++) {
            engine.openRecordStoreForWrite("rules");
            engine.writeBoolean(i == 2);
            engine.writeByte((byte) (40 + i));
            engine.saveRecordStore();
        }
        assertTrue(engine.openRecordStoreForRead("rules"));
        assertTrue(engine.readBoolean());
        assertEquals(42, engine.readByte());
        engine.closeRecordStore();
    }

    @Test
    public void theExtractsFileDateJoinsDateAndTimeByT() throws Exception {
        PromoScreen screen = Phone.start().screen;
        // A single zero char makes each text field empty, so only the birthday comes from entered
        // data.
        screen.firstNameChars = screen.lastNameChars = screen.emailChars = screen.phoneNumberChars = new char[1];
        screen.birthdayChars = "01011990\0".toCharArray();
        screen.buildXmlPayload();
        // (?s) lets .* cross the line breaks in the extract. FileDate must have the form
        // yyyy-MM-ddTHH:mm:ssZ.
        assertTrue(screen.xml, screen.xml.matches(
                "(?s).*<FileDate>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ</FileDate>.*"));
    }
}
