import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** The MIDlet started on MicroEmulator's device as Headless sets it up, driven as a user drives it. */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    // PromoScreen's modes
    public static final int MENU = 1, SPLASH = 2, PLAYER = 3, INFO = 4, BIRTH = 5, FORM = 6, RESULT = 7, PICKER = 8;

    private static Phone last;

    public final MainClass midlet;
    public final PromoScreen screen;

    private Phone() {
        midlet = (MainClass) MIDletBridge.getCurrentMIDlet();
        screen = midlet.controller;
    }

    /** A first start on a new device, with a new record store; options follow the MIDlet class. */
    public static Phone start(String... options) throws Exception {
        stopLast();
        String[] args = new String[3 + options.length];
        args[0] = "--appclassloader";
        args[1] = "system";
        args[2] = "MainClass";
        System.arraycopy(options, 0, args, 3, options.length);
        Headless.main(args);
        return started();
    }

    /** The MIDlet started again on the same device, its record stores kept. */
    public static Phone restart() throws Exception {
        stopLast();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return started();
    }

    /** A first start past the age gate, at the splash. */
    public static Phone adult(String... options) throws Exception {
        Phone phone = start(options);
        phone.keys("01011990");
        phone.key(FIRE);
        return phone;
    }

    // The old loop and sound end, and statics start afresh as a new class loader would give them.
    private static void stopLast() throws Exception {
        if (last != null) {
            Field thread = GameView.class.getDeclaredField("gameThread");
            thread.setAccessible(true);
            thread.set(last.midlet.gameView, null);
            last.screen.engine.stopSound();
            Thread.sleep(200);
        }
        PromoScreen.loadStep = 0;
    }

    private static Phone started() throws Exception {
        Object before = last == null ? null : last.midlet;
        for (int i = 0; i < 400 && (!(MIDletBridge.getCurrentMIDlet() instanceof MainClass)
                || MIDletBridge.getCurrentMIDlet() == before); i++) {
            Thread.sleep(25);
        }
        last = new Phone();
        last.waitFor(() -> !last.screen.loading);
        return last;
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out in mode " + screen.mode);
        }
    }

    /** Waits for n frames to start; the frame that took an input has ended once two more started. */
    public void frames(int n) throws InterruptedException {
        int target = screen.frameCount + n;
        waitFor(() -> screen.frameCount >= target);
    }

    public void key(int code) throws InterruptedException {
        display().keyPressed(code);
        frames(3);
        display().keyReleased(code);
        frames(3);
    }

    public void keys(String digits) throws InterruptedException {
        for (char c : digits.toCharArray()) {
            key(c);
        }
    }

    public void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        frames(3);
        display().pointerReleased(x, y);
        frames(3);
    }

    /** A press, a move in steps of 8 px (the host merges moves that come faster) and a release. */
    public void drag(int x, int fromY, int toY) throws InterruptedException {
        display().pointerPressed(x, fromY);
        frames(2);
        for (int y = fromY; y != toY; ) {
            y = fromY < toY ? Math.min(y + 8, toY) : Math.max(y - 8, toY);
            display().pointerDragged(x, y);
            Thread.sleep(20);
        }
        frames(2);
        display().pointerReleased(x, toY);
        frames(3);
    }

    /** Moves the form's focus with up and down. */
    public void focus(int field) throws InterruptedException {
        for (int i = 0; i < 12 && screen.currentField != field; i++) {
            key(screen.currentField < field ? DOWN : UP);
        }
    }

    /** Fills the open InputForm's fields in order and answers it with the named command. */
    public void answer(String command, String... texts) throws Exception {
        waitFor(() -> midlet.inputForm != null && midlet.inputForm.active);
        InputForm form = midlet.inputForm;
        for (int i = 0; i < texts.length; i++) {
            ((TextField) form.form.get(i)).setString(texts[i]);
        }
        Field field = InputForm.class.getDeclaredField(command);
        field.setAccessible(true);
        form.commandAction((Command) field.get(form), form.form);
        frames(3);
    }

    /** Edit on the focused text field, the native input answered with text and OK. */
    public void edit(String text) throws Exception {
        key(SOFT_LEFT);
        answer(screen.currentField == 5 || screen.currentField == 8 ? "okSecondCommand" : "okCommand", text);
    }

    public static String text(char[] chars) {
        int n = 0;
        while (n < chars.length && chars[n] != 0) {
            n++;
        }
        return new String(chars, 0, n);
    }
}
