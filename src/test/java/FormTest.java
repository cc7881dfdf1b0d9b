/*
 * Exercises the registration form against a local HTTP service: native-input edits, deletes, focus
 * by keys and taps, scrolling, the title and country pickers, and Send. The service starts once
 * for the class. The JAD given to the emulator points the MIDlet's Registration-URL at it, and
 * each test reaches the form from an adult start through the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The registration form, its pickers and Send against the registration service stand-in. */
public class FormTest {

    private static HttpServer service;
    private static String jad;

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the system choose a free port, and the URL written below reads the real port
        // back.
        service = RegistrationService.start(0, new File("target/uploads"));
        File file = new File("target/test.jad");
        Files.write(file.toPath(), ("MIDlet-1: Promo, , MainClass\nRegistration-URL: http://127.0.0.1:"
                + service.getAddress().getPort() + "/service/doUpload.do\n").getBytes());
        jad = file.getPath();
    }

    @AfterClass
    public static void stopService() {
        service.stop(0);
    }

    private static Phone form() throws Exception {
        Phone p = Phone.adult("--propertiesjad", jad);
        p.key(Phone.SOFT_RIGHT);
        // Menu rows start at y 78 and are 29 px apart, so this taps the third row, which opens the
        // form.
        p.tap(20, 78 + 2 * 29);
        assertEquals(Phone.FORM, p.screen.mode);
        return p;
    }

    @Test
    public void editPutsTheNativeInputsTextInTheFieldAndDeleteAndFocusWork() throws Exception {
        Phone p = form();
        p.key(Phone.DOWN);
        // The text lands in field 1 and focus then moves on to field 2, so each edit advances the
        // focus.
        p.edit("Ann");
        assertEquals("Ann", Phone.text(p.screen.firstNameChars));
        assertEquals(2, p.screen.currentField);
        p.key(Phone.UP);
        // With focus back on field 1, the right soft key deletes that field's last character and
        // the form stays open.
        p.key(Phone.SOFT_RIGHT);
        assertEquals("An", Phone.text(p.screen.firstNameChars));
        assertEquals(Phone.FORM, p.screen.mode);
        p.key(Phone.SOFT_LEFT);
        p.answer("cancelCommand");
        assertEquals("An", Phone.text(p.screen.firstNameChars));
        p.tap(20, 80 + 82 + 10 + 5);
        assertEquals(2, p.screen.currentField);
        int offset = p.screen.engine.getScrollOffset();
        // A 60 px upward drag lowers the scroll offset by exactly 60, so the form scrolls one to
        // one with the finger.
        p.drag(100, 160, 100);
        assertEquals(offset - 60, p.screen.engine.getScrollOffset());
        // FIRE on field 10 leaves the form for the menu.
        p.focus(10);
        p.key(Phone.FIRE);
        assertEquals(Phone.MENU, p.screen.mode);
    }

    @Test
    public void thePickersListScrollAndChoose() throws Exception {
        Phone p = form();
        p.key(Phone.FIRE);
        assertEquals(Phone.PICKER, p.screen.mode);
        for (int i = 0; i < 5; i++) {
            p.key(Phone.DOWN);
        }
        p.key(Phone.FIRE);
        assertEquals(3, p.screen.title);
        assertEquals(Phone.FORM, p.screen.mode);
        p.focus(7);
        p.key(Phone.FIRE);
        // Dragging scrolls the country list without choosing a country, so the picker stays open
        // until the tap.
        p.drag(88, 150, 62);
        assertEquals(Phone.PICKER, p.screen.mode);
        // A tap on a row chooses it, closes the picker and leaves focus on the country field, 7.
        p.tap(88, 52 + 11);
        assertEquals(4, p.screen.country);
        assertEquals(7, p.screen.currentField);
        p.key(Phone.FIRE);
        // If the picker is opened again and left by the right soft key, the earlier choice is
        // kept.
        p.key(Phone.SOFT_RIGHT);
        assertEquals(Phone.FORM, p.screen.mode);
        assertEquals(4, p.screen.country);
    }

    @Test
    public void sendUploadsTheExtractOrSaysWhatIsWrong() throws Exception {
        Phone p = form();
        p.key(Phone.FIRE);
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        assertEquals(0, p.screen.currentField);
        p.focus(9);
        // Send with the fields still empty gives warning 2, and its right soft key moves focus to
        // field 1.
        p.key(Phone.FIRE);
        assertEquals(2, p.screen.warningId);
        p.key(Phone.SOFT_RIGHT);
        assertEquals(1, p.screen.currentField);
        // Because each edit advances the focus, these three edits fill fields 1, 2 and 3 in turn.
        p.edit("Jo & <Ann>");
        p.edit("O'Brien");
        p.edit("jo@example.com");
        p.key(Phone.FIRE);
        p.key(Phone.DOWN);
        p.edit("5551234");
        p.key(Phone.FIRE);
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        p.key(Phone.DOWN);
        p.key(Phone.DOWN);
        p.key(Phone.FIRE);
        assertEquals(7, p.screen.currentField);
        p.focus(8);
        // A birthday under 18 blocks Send with warning 1, and its right soft key returns focus to
        // field 8.
        p.edit("31122010");
        p.focus(9);
        p.key(Phone.FIRE);
        assertEquals(1, p.screen.warningId);
        p.key(Phone.SOFT_RIGHT);
        assertEquals(8, p.screen.currentField);
        p.edit("29021992");
        // The count is taken before Send, so this upload is found by its index even when earlier
        // tests also uploaded.
        int uploads = RegistrationService.received.size();
        p.key(Phone.FIRE);
        assertEquals(3, p.screen.warningId);
        String xml = RegistrationService.received.get(uploads);
        // The entered text arrives XML-escaped, the birthday comes as year-month-day, and each
        // channel's response follows its ID after a bare carriage return.
        for (String part : new String[] { "<Title>Mrs</Title>", "<FirstName>Jo &amp; &lt;Ann&gt;</FirstName>",
                "<LastName>O&apos;Brien</LastName>", "<DOB>1992-02-29</DOB>", "<CountryCode>DZ</CountryCode>",
                "<EmailAddress>jo@example.com</EmailAddress>", "<PhoneNumber>5551234</PhoneNumber>",
                "<PromoCode>MCDZ01</PromoCode>", "<CommChannelID>1</CommChannelID>\r<ConsumerResponse>1</ConsumerResponse>",
                "<CommChannelID>2</CommChannelID>\r<ConsumerResponse>1</ConsumerResponse>" }) {
            assertTrue(part, xml.contains(part));
        }
        p.key(Phone.SOFT_RIGHT);
        assertEquals(Phone.MENU, p.screen.mode);
        // With the service stopped, Send gives warning 4. The finally block starts a new service
        // and rewrites the JAD, so later tests in the class still have one.
        service.stop(0);
        try {
            p.key(Phone.FIRE);
            p.focus(9);
            p.key(Phone.FIRE);
            assertEquals(4, p.screen.warningId);
        } finally {
            startService();
        }
    }
}
