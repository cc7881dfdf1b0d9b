import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

// Motor base: entrada por frame, ritmo de los frames y dibujo sobre el canvas de GameView
public class Engine {

    // Set by GameView each frame; every draw goes to it.
    public static Graphics graphics;

    // The viewport
    public int width, height;

    // Milliseconds between frames
    public int frameDelay;

    // Milliseconds the last frame took
    public long frameTime;

    // This frame's raw key code, its action (1 left, 2 right, 3 up, 4 down, 5 select, 6 back) and
    // the action of a key still held.
    public int keyCode, keyAction, holdAction;

    // Pointer state of this frame: pressed and released in it, down now, where it was pressed and
    // released, where it is now and how far it moved since the last frame.
    protected boolean pointerPressed, pointerReleased, pointerDown;
    protected int pressX, pressY, releaseX, releaseY, pointerX, pointerY, dragX, dragY;

    // Set when the host pauses the MIDlet; the frame loop waits in tick until start.
    protected boolean paused;
    protected Thread frameThread;

    // Input from the UI thread, waiting for the next tick; keys pressed during a long frame wait in
    // turn, one a frame.
    private final int[] pendingKeys = new int[8];
    private int firstKey, keyCount, heldKey;
    private boolean pendingPress, pendingRelease, held;
    private int heldX, heldY, lastX, lastY;
    private long lastTick;

    public final synchronized void keyPressed(int code) {
        if (keyCount < pendingKeys.length) {
            pendingKeys[(firstKey + keyCount++) % pendingKeys.length] = code;
        }
        heldKey = code;
    }

    public final synchronized void keyReleased(int code) {
        if (heldKey == code) {
            heldKey = 0;
        }
    }

    public final synchronized void pointerPressed(int x, int y) {
        pendingPress = held = true;
        pressX = heldX = lastX = x;
        pressY = heldY = lastY = y;
    }

    public final synchronized void pointerReleased(int x, int y) {
        pendingRelease = true;
        held = false;
        releaseX = heldX = x;
        releaseY = heldY = y;
    }

    public final synchronized void pointerDragged(int x, int y) {
        heldX = x;
        heldY = y;
    }

    /**
     * Starts a frame: measures the last one and latches the input that came since.
     */
    public final synchronized void tick() {
        frameThread = Thread.currentThread();
        while (paused) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
        long now = System.currentTimeMillis();
        frameTime = now - lastTick;
        lastTick = now;
        keyCode = 0;
        if (keyCount > 0) {
            keyCode = pendingKeys[firstKey];
            firstKey = (firstKey + 1) % pendingKeys.length;
            keyCount--;
        }
        keyAction = actionOf(keyCode);
        holdAction = actionOf(heldKey);
        pointerPressed = pendingPress;
        pointerReleased = pendingRelease;
        pendingPress = pendingRelease = false;
        pointerDown = held;
        pointerX = heldX;
        pointerY = heldY;
        dragX = heldX - lastX;
        dragY = heldY - lastY;
        lastX = heldX;
        lastY = heldY;
    }

    /**
     * Ends a frame: clears the input that lasts one frame and waits out frameDelay.
     */
    public final void endFrame() {
        keyCode = keyAction = 0;
        pointerPressed = pointerReleased = false;
        long wait = frameDelay - (System.currentTimeMillis() - lastTick);
        try {
            Thread.sleep(wait > 0 ? wait : 1);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Releases the frame loop and drops input left from before; the next frame is timed from now.
     */
    protected final synchronized void release() {
        paused = false;
        keyCount = heldKey = 0;
        pendingPress = pendingRelease = held = false;
        lastTick = System.currentTimeMillis();
        notifyAll();
    }

    // Arrows and soft keys; the left soft key selects like fire, the right one goes back.
    private static int actionOf(int code) {
        switch (code) {
            case -3:
                return 1;
            case -4:
                return 2;
            case -1:
                return 3;
            case -2:
                return 4;
            case -5:
            case -6:
                return 5;
            case -7:
                return 6;
            default:
                return 0;
        }
    }

    // Fills the whole screen
    public static final void fill(int colour) {
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        graphics.setColor(colour);
        graphics.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    public static final void drawBackground(int x, int y, int w, int h) {
        graphics.setColor(0);
        graphics.fillRect(x, y, w, h);
    }

    // A class-path resource as bytes, or null when it can't be read
    public final byte[] readResource(String name) {
        try {
            return readStream(getClass().getResourceAsStream(name));
        } catch (IOException e) {
            return null;
        }
    }

    public static final byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
