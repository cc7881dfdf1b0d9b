import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The engine as PromoScreen uses it: screen area, input queries, bitmap font, text fields, scrolling,
// the list picker, the record store, the upload and the music player.
public final class GameDisplay extends Engine {

    public PromoScreen screen;

    public int screenWidth, screenHeight;

    public int areaX, areaY, areaWidth, areaHeight;

    // Bitmap font: a strip of glyphs side by side, and where each glyph lies in it
    public Sprite fontSprite;
    private int firstGlyph;
    private int[] glyphX, glyphWidth;
    private int textSpacing, textColour;

    // Native text input
    public boolean editFinished;
    private boolean editing;

    // Scrolling: the content position shown at the top of the area
    private int scrollTop, scrollHeight, scrollContent, scrollPosition;

    // List picker
    public boolean listActive, listDragging;
    public int listItemHeight;
    private Vector listItems, listBanks;
    private Sprite listNormal, listFocused;
    private int listX, listY, listWidth, listHeight, listGap, listColour;
    private int listFocus, listScroll, listChosen;
    private boolean listTouched;

    // Record store
    private RecordStore store;
    private DataInputStream recordIn;
    private ByteArrayOutputStream recordBytes;
    private DataOutputStream recordOut;
    private String recordName;

    // Upload
    private static final String BOUNDARY = "----PromoUploadBoundary";
    private HttpConnection connection;
    private OutputStream upload;

    // Music
    private String[] tracks;
    private Player player;
    private boolean resumeSound;

    public GameDisplay(PromoScreen screen) {
        this.screen = screen;
    }

    public final void init() {
        resetTextInput();
        resetScroll();
        clearList();
    }

    // The screen size changed: take GameView's new size; the viewport and area follow.
    public final void resetResources() {
        screenWidth = GameView.screenWidth;
        screenHeight = GameView.screenHeight;
        setViewport(0, 0, screenWidth, screenHeight);
    }

    public final void setViewport(int x, int y, int w, int h) {
        areaX = x;
        areaY = y;
        areaWidth = width = w;
        areaHeight = height = h;
    }

    public final void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public final int clamp(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }

    public static final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static final void setColor(int colour) {
        graphics.setColor(colour);
    }

    public static final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    // A tap this frame inside the rectangle
    public final boolean pointerPressedIn(int x, int y, int w, int h) {
        return pointerPressed && inside(pressX, pressY, x, y, w, h);
    }

    // The pointer is down inside the rectangle
    public final boolean pointerHeldIn(int x, int y, int w, int h) {
        return pointerDown && inside(pointerX, pointerY, x, y, w, h);
    }

    public final boolean isPointerActive() {
        return pointerPressed || pointerDown || pointerReleased;
    }

    private static boolean inside(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    /**
     * Reads the glyph table at offset in the bank's bytes: the first character, the glyph count,
     * then each glyph's width. Glyphs lie side by side in the font strip.
     */
    public final void loadFont(Sprite sprite, ImageBank bank, int offset) {
        if (sprite != null) {
            fontSprite = sprite;
        }
        firstGlyph = bank.data[offset];
        glyphX = new int[bank.data[offset + 1]];
        glyphWidth = new int[glyphX.length];
        int x = 0;
        for (int i = 0; i < glyphX.length; i++) {
            glyphX[i] = x;
            glyphWidth[i] = bank.data[offset + 2 + i];
            x += glyphWidth[i];
        }
    }

    // Draws one glyph and returns the advance; 0 and characters without a glyph draw nothing.
    public final int drawChar(char c, int x, int y) {
        int i = c - firstGlyph;
        if (c == 0 || i < 0 || i >= glyphWidth.length) {
            return 0;
        }
        int clipX = graphics.getClipX(), clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();
        graphics.clipRect(x, y, glyphWidth[i], fontSprite.getHeight());
        fontSprite.draw(x - glyphX[i], y, 0);
        graphics.setClip(clipX, clipY, clipW, clipH);
        return glyphWidth[i] + textSpacing;
    }

    private int drawText(char[] chars, int x, int y) {
        for (int i = 0; i < chars.length && chars[i] != 0; i++) {
            x += drawChar(chars[i], x, y);
        }
        return x;
    }

    private int textWidth(char[] chars) {
        int w = 0;
        for (int i = 0; i < chars.length && chars[i] != 0; i++) {
            int g = chars[i] - firstGlyph;
            if (g >= 0 && g < glyphWidth.length) {
                w += glyphWidth[g] + textSpacing;
            }
        }
        return w;
    }

    /**
     * Draws the text inside width; a focused field keeps its end in view and shows a blinking caret.
     */
    public final void drawTextField(char[] chars, int x, int y, int width, boolean focused) {
        int h = fontSprite.getHeight();
        int clipX = graphics.getClipX(), clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();
        graphics.clipRect(x, y, width, h);
        int start = focused ? Math.min(x, x + width - 2 - textWidth(chars)) : x;
        int end = drawText(chars, start, y);
        if (focused && screen.tick) {
            graphics.setColor(textColour);
            graphics.fillRect(end, y, 2, h);
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    public final void drawBankEntry(ImageBank bank, int entry, int column, int x, int y, int anchor) {
        bank.selectEntry(entry, column);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(bank.decodeBuffer) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(bank.decodeBuffer);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontSprite.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontSprite.getHeight();
        }
        drawText(bank.decodeBuffer, x, y);
    }

    // Extra space between characters, and the caret's colour
    public final void setTextStyle(int spacing, int colour) {
        textSpacing = spacing;
        textColour = colour;
    }

    public final int textLength(char[] chars) {
        int n = 0;
        while (n < chars.length && chars[n] != 0) {
            n++;
        }
        return n;
    }

    public final String toText(char[] chars) {
        return new String(chars, 0, textLength(chars));
    }

    public final void resetTextInput() {
        editing = false;
        editFinished = false;
    }

    /**
     * Edits chars: select opens the MIDlet's native input with the text, back deletes the last
     * character. Returns false while the native input owns the screen; its OK copies the text in
     * and sets editFinished, and Cancel changes nothing. Kinds 2 and 7 take digits only.
     */
    public final boolean editText(String title, String prompt, char[] chars, int kind, int max, boolean unused) {
        boolean digits = kind == 2 || kind == 7;
        if (editing) {
            InputForm form = screen.midlet.inputForm;
            if (form.active) {
                return false;
            }
            editing = false;
            if (!form.cancelled) {
                String text = digits ? form.secondInput : form.firstInput;
                int n = text.length() < max ? text.length() : max;
                text.getChars(0, n, chars, 0);
                chars[n] = 0;
                editFinished = true;
            }
            screen.midlet.inputForm = null;
            return true;
        }
        if (keyAction == 5) {
            InputForm form = screen.midlet.inputForm = new InputForm();
            form.title = title;
            if (digits) {
                form.showNumberInput(screen.midlet, prompt, toText(chars), max);
            } else {
                form.showTextInput(screen.midlet, prompt, toText(chars), max);
            }
            editing = true;
            return false;
        }
        if (keyAction == 6 && chars[0] != 0) {
            chars[textLength(chars) - 1] = 0;
        }
        return true;
    }

    public final void resetScroll() {
        scrollPosition = 0;
    }

    public final void setScrollArea(int top, int height, int contentHeight) {
        scrollTop = top;
        scrollHeight = height;
        scrollContent = contentHeight;
    }

    // Add to a content y to place it on the screen
    public final int getScrollOffset() {
        return scrollTop - scrollPosition;
    }

    // A drag that started in the area moves the content with the pointer.
    public final void updateScroll() {
        if (pointerDown && inside(pressX, pressY, 0, scrollTop, screenWidth, scrollHeight)) {
            scrollTo(scrollPosition - dragY);
        }
    }

    public final void scrollTo(int y) {
        scrollPosition = clamp(y, 0, Math.max(0, scrollContent - scrollHeight));
    }

    public final void clearList() {
        listItems = new Vector();
        listBanks = new Vector();
        listActive = listDragging = listTouched = false;
        listFocus = listScroll = 0;
        listChosen = -1;
    }

    // Extra space between rows, and the scroll bar's colour
    public final void setListStyle(int gap, int colour) {
        listGap = gap;
        listColour = colour;
    }

    public final void addListItem(int id, ImageBank bank, int column, int entry) {
        listItems.addElement(new int[] { id, column, entry });
        listBanks.addElement(bank);
    }

    public final void setListSprites(Sprite normal, Sprite focused) {
        listNormal = normal;
        listFocused = focused;
    }

    public final void setListArea(int x, int y, int w, int h) {
        listX = x;
        listY = y;
        listWidth = w;
        listHeight = h;
    }

    /**
     * Draws the rows that show in the list area, each a sprite with its bank entry centred on it;
     * anchor places the sprites left, centred or right in the area.
     */
    public final void paintList(int anchor) {
        int clipX = graphics.getClipX(), clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth(), clipH = graphics.getClipHeight();
        graphics.clipRect(listX, listY, listWidth, listHeight);
        int x = listX;
        if ((anchor & Graphics.HCENTER) != 0) {
            x += listWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += listWidth;
        }
        int row = listItemHeight + listGap;
        for (int i = 0; i < listItems.size(); i++) {
            int y = listY + i * row - listScroll;
            if (y + row < listY || y > listY + listHeight) {
                continue;
            }
            Sprite sprite = i == listFocus ? listFocused : listNormal;
            sprite.draw(x, y, (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP);
            int centre = x;
            if ((anchor & Graphics.HCENTER) == 0) {
                centre += (anchor & Graphics.RIGHT) != 0 ? -sprite.getWidth() / 2 : sprite.getWidth() / 2;
            }
            int[] item = (int[]) listItems.elementAt(i);
            drawBankEntry((ImageBank) listBanks.elementAt(i), item[2], item[1], centre, y + sprite.getHeight() / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        int content = listItems.size() * row;
        if (content > listHeight) {
            graphics.setColor(listColour);
            graphics.fillRect(listX + listWidth - 3, listY + listScroll * listHeight / content, 3,
                    listHeight * listHeight / content);
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Up and down move the focus and keep it in view, select chooses it; a drag scrolls the rows
     * and a tap that began in the list and did not drag chooses the row under it.
     */
    public final void updateList() {
        if (!listActive) {
            return;
        }
        int row = listItemHeight + listGap;
        int maxScroll = Math.max(0, listItems.size() * row - listHeight);
        if (keyAction == 3 && listFocus > 0) {
            listFocus--;
        }
        if (keyAction == 4 && listFocus < listItems.size() - 1) {
            listFocus++;
        }
        if (keyAction == 3 || keyAction == 4) {
            listScroll = clamp(listScroll, listFocus * row + row - listHeight, listFocus * row);
        }
        if (keyAction == 5) {
            listChosen = listFocus;
        }
        if (pointerPressed) {
            listTouched = inside(pressX, pressY, listX, listY, listWidth, listHeight);
        }
        if (pointerDown && listTouched && Math.abs(pointerY - pressY) > listItemHeight / 4) {
            listDragging = true;
        }
        if (listDragging) {
            listScroll = clamp(listScroll - dragY, 0, maxScroll);
        }
        if (pointerReleased && !listDragging && listTouched && inside(releaseX, releaseY, listX, listY, listWidth, listHeight)) {
            int i = (releaseY - listY + listScroll) / row;
            if (i < listItems.size()) {
                listFocus = listChosen = i;
            }
        }
        if (!pointerDown) {
            listDragging = listTouched = false;
        }
        if (listChosen >= 0) {
            listActive = false;
        }
    }

    public final boolean isItemChosen() {
        return listChosen >= 0;
    }

    public final int getChosenItem() {
        return ((int[]) listItems.elementAt(listChosen))[0];
    }

    // False when nothing is saved under name
    public final boolean openRecordStoreForRead(String name) {
        try {
            store = RecordStore.openRecordStore(name, false);
            recordIn = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            return true;
        } catch (RecordStoreException e) {
            closeRecordStore();
            return false;
        }
    }

    public final boolean readBoolean() {
        try {
            return recordIn.readBoolean();
        } catch (IOException e) {
            return false;
        }
    }

    public final byte readByte() {
        try {
            return recordIn.readByte();
        } catch (IOException e) {
            return 0;
        }
    }

    public final void closeRecordStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
        store = null;
        recordIn = null;
    }

    // The record is gathered in memory and written by saveRecordStore.
    public final void openRecordStoreForWrite(String name) {
        recordName = name;
        recordBytes = new ByteArrayOutputStream();
        recordOut = new DataOutputStream(recordBytes);
    }

    public final void writeBoolean(boolean b) {
        try {
            recordOut.writeBoolean(b);
        } catch (IOException e) {
        }
    }

    public final void writeByte(byte b) {
        try {
            recordOut.writeByte(b);
        } catch (IOException e) {
        }
    }

    // Writes the gathered record as record 1 of the store.
    public final void saveRecordStore() {
        byte[] bytes = recordBytes.toByteArray();
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            System.out.println("record store: " + e);
        }
    }

    /**
     * Opens a multipart/form-data POST. The JAD attribute Registration-URL, where set, takes the
     * place of url.
     */
    public final boolean openUpload(String url) {
        String setting = screen.midlet.getAppProperty("Registration-URL");
        if (setting != null) {
            url = setting;
        }
        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            upload = connection.openOutputStream();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Writes the one file part and the closing boundary.
    public final boolean uploadFile(String field, String fileName, String mime, byte[] bytes, int length) {
        try {
            upload.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\""
                    + fileName + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes());
            upload.write(bytes, 0, length);
            upload.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Sends the request; true when the service answers 200.
    public final boolean finishUpload() {
        try {
            upload.close();
            return connection.getResponseCode() == HttpConnection.HTTP_OK;
        } catch (IOException e) {
            return false;
        }
    }

    // The response body, after which the connection is closed; null when none came back.
    public final byte[] readResponse() {
        if (connection == null) {
            return null;
        }
        try {
            byte[] body = readStream(connection.openInputStream());
            closeConnection();
            return body;
        } catch (IOException e) {
            return null;
        }
    }

    public final void closeConnection() {
        try {
            if (upload != null) {
                upload.close();
            }
            if (connection != null) {
                connection.close();
            }
        } catch (IOException e) {
        }
        upload = null;
        connection = null;
    }

    // The track list names one track resource a line.
    public final void loadTrackList(String name) {
        String list = new String(readResource(name));
        Vector names = new Vector();
        int start = 0, end;
        while ((end = list.indexOf('\n', start)) >= 0) {
            names.addElement(list.substring(start, end).trim());
            start = end + 1;
        }
        tracks = new String[names.size()];
        names.copyInto(tracks);
    }

    // True when the player really moves to mediaTime (microseconds) in the first track.
    public final boolean initPlayer(long mediaTime) {
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(tracks[0]), "audio/midi");
            player.realize();
            player.prefetch();
            player.setMediaTime(mediaTime);
            return player.getMediaTime() / 1000000 == mediaTime / 1000000;
        } catch (Exception e) {
            return false;
        } finally {
            stopSound();
        }
    }

    // Loads a track and starts it at startTime (milliseconds), looping when loop is set.
    public final void loadTrack(int index, int startTime, boolean loop) {
        stopSound();
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(tracks[index]), "audio/midi");
            player.realize();
            player.prefetch();
            player.setLoopCount(loop ? -1 : 1);
            if (startTime > 0) {
                player.setMediaTime(startTime * 1000L);
            }
            player.start();
        } catch (Exception e) {
            System.out.println("track " + index + ": " + e);
        }
    }

    public final void play() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            System.out.println("play: " + e);
        }
    }

    /**
     * Stops the sound where it is. When the host pauses the MIDlet, the frame loop also waits and
     * start resumes the sound that was playing.
     */
    public final void pause() {
        boolean host = Thread.currentThread() != frameThread;
        resumeSound = host && isPlaying();
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            System.out.println("pause: " + e);
        }
        if (host) {
            synchronized (this) {
                paused = true;
            }
        }
    }

    // Resumes the sound that a pause by the host stopped, and the frame loop.
    public final void start() {
        if (resumeSound) {
            play();
        }
        resumeSound = false;
        release();
    }

    public final void stopSound() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    // False once a track has ended, and while paused
    public final boolean isPlaying() {
        return player != null && player.getState() == Player.STARTED;
    }

    public final long getMediaTime() {
        return player != null ? player.getMediaTime() : 0;
    }

    public final void setMediaTime(long us) {
        try {
            if (player != null) {
                player.setMediaTime(us);
            }
        } catch (Exception e) {
            System.out.println("media time: " + e);
        }
    }

    // Moves the media time by ms, not before the start.
    public final void seek(int ms) {
        setMediaTime(Math.max(0, getMediaTime() + ms * 1000L));
    }
}
