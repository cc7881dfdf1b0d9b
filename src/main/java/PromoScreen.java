/*
 * Runs a screen-based MIDP app one frame at a time. paintFrame first calls loadNext once per frame
 * until all resource groups are loaded, drawing a progress bar meanwhile. After that it dispatches
 * on mode to one handler: menu, splash, music player, info text, birth-date entry, registration
 * form, result message or list picker, and then draws the soft-key footer. Handlers share mode,
 * lastMode and modeStep through setMode, read the per-frame key flags that checkSoftKeys sets, and
 * pick the footer labels through optLeft and optRight. birthdayChars is shared by birth entry, the
 * form, the age checks, the "profile" record store and the XML payload that buildXmlPayload builds
 * and doForm uploads.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Graphics;

/**
 * All state is held in instance fields except loadStep and menuImages, which are static and so
 * shared by every instance.
 */
public final class PromoScreen
{
  /**
   * Top edge of the footer strip, set by readScreenSize to screenHeight - arrowHeight.
   */
  public int buttonY;

  /**
   * Size of spriteBank[31], read in load step 0. arrowHeight is the footer height that most
   * layouts subtract from screenHeight.
   */
  public int arrowWidth;

  public int arrowHeight;

  /**
   * Focused player button, from -2 to 2. 0 is play/pause in the centre, -1 and 1 are the seek
   * buttons (drawn only when mediaTimeAvailable), and -2 and 2 are previous and next track.
   */
  public int sliderPosition;

  /**
   * Created by the constructor with a back reference to this object; it supplies drawing, input,
   * sound, storage and upload.
   */
  public GameDisplay engine;

  /**
   * Not assigned in this class. It must be set before the menu exit, the birth-date input form or
   * the result exit is reached, because each of these dereferences it.
   */
  public MainClass midlet;

  /**
   * Index of the next resource group loadNext will load, from 0 to 9. It also moves the marker in
   * doDrawLoading.
   */
  public static int loadStep;

  /**
   * Incremented by each updateTiming call.
   */
  public int timeCounter;

  public ImageBank tempImages;

  /**
   * Milliseconds between the last two updateTiming calls, clamped to 0..100.
   */
  public int frameDelta = 0;

  /**
   * Starts at 0, so the first measured delta is huge and gets clamped to 100.
   */
  public long previousFrameTime;

  /**
   * Sum of frameDelta values. It drops back to 0 once it passes 1000.
   */
  public int elapsedTime;

  /**
   * Image bank loaded from "/m5" that also serves text entries through selectEntry. Group 0 feeds
   * the title picker, group 1 the country names, and groups 2 and 3 the country and promo codes
   * written to the XML.
   */
  public static ImageBank menuImages;

  /**
   * Copied from the engine by readScreenSize. screenHeight is the engine's areaHeight, not its
   * screenHeight.
   */
  public int screenWidth, screenHeight, screenWidthD2, screenHeightD2;

  /**
   * Values for mode that paintFrame dispatches on. The value 0 set during loading matches none of
   * them.
   */
  private static final int GS_MAIN_MENU = 1, GS_SPLASH = 2, GS_MAIN_PLAY = 3, GS_INFO = 4, GS_BIRTH_ENTRY = 5, GS_DETAILS_FORM = 6,
      GS_RESULT = 7, GS_SELECT_OPTION = 8;

  /**
   * Current screen. setMode changes it, and the new handler first runs in the next frame.
   */
  public int mode;

  /**
   * Screen the menu's Back returns to. setMode records it on every change.
   */
  public int lastMode;

  /**
   * Sparse array of 140 slots filled by loadNext. Drawing code uses fixed indexes, so a slot must
   * be loaded before the screen that reads it runs.
   */
  public Sprite[] spriteBank;

  // Soft key labels, indexed by the SOFTKEY_* values.
  public Sprite[] spriteBank2;

  // Player control buttons.
  public Sprite[] spriteBank3;

  // Registration form graphics.
  public Sprite[] spriteBank4;

  /**
   * Per-screen phase. setMode resets it to 0, and handlers do one-time setup at 0 and then
   * increment it. Birth entry uses 2 while the date input form is open, and the form stays at 1
   * while it edits text.
   */
  public int modeStep;

  /**
   * Flag read from the "profile" record in load step 9. When it is false after loading, the app
   * starts at birth entry instead of the splash.
   */
  public boolean registeredInRecordStore;

  /**
   * Track lengths in whole seconds, one per trackId; trackCount must not exceed this array's length.
   */
  public long[] trackLengths =
  { 124L, 110L, 114L, 136L, 168L, 70L, 76L, 137L, 170L, 137L };

  /**
   * Result of engine.initPlayer. When true, progress comes from engine.getMediaTime and the seek
   * buttons are shown. When false, progress comes from playTime and focus skips the seek
   * positions.
   */
  public boolean mediaTimeAvailable;

  /**
   * Milliseconds of play counted from engine.frameTime while spinningEnabled is set. It is reset
   * to 0 on every track change.
   */
  public int playTime;

  /**
   * Set while a seek button is held. On the first frame after the hold ends, playback resumes.
   */
  public boolean seeking = false;

  /**
   * Whether the user asked for playback. If it is true while the engine is not playing, doPlayer
   * moves to the next track.
   */
  public boolean playRequested;

  /**
   * Result messages. Each is drawn as spriteBank[131 + warningId] and decides where Back leads
   * from the result screen.
   */
  private static final int WARNING_BAD_DATE = 0, WARNING_WRONG_AGE = 1, WARNING_FILL_ALL_FIELDS = 2, WARNING_THANKS = 3,
      WARNING_ERROR = 4;

  public int warningId;

  /**
   * Sprite index of the highlighted menu row, kept between 102 and 105. Each row's label is
   * spriteBank[102 + row].
   */
  public int itemSelected = 102;

  /**
   * Set after every splash frame and cleared after every player frame. setMode reads it when
   * leaving the form so that the menu's Back goes to whichever of the two was shown last.
   */
  public boolean splashShownLast = false;

  /**
   * Set when a form submission fails the date or age check. The result screen's Back then returns
   * to the form, where the next first frame focuses the birthday field and clears the flag.
   */
  public boolean badData = false;

  /**
   * Index into trackLengths and into the label strip. Next and previous keep it within
   * 0..trackCount-1.
   */
  public int trackId = 0;

  public int trackCount = 10;

  /**
   * Copied from engine.isPlaying each player frame. The menu, info and result screens clear it.
   */
  public boolean spinningEnabled = false;

  /**
   * Per-frame key flags. paintFrame clears both before checkSoftKeys sets them from taps or key
   * codes, and doForm can also set m_middleKeyPressed from a tap on a focused field.
   */
  public boolean m_middleKeyPressed;

  public boolean backKeyPressed;

  /**
   * Indexes into spriteBank2 for footer labels. optLeft or optRight equal to 0 shows no label.
   */
  public static int SOFTKEY_SELECT = 1, SOFTKEY_MENU = 2, SOFTKEY_BACK = 3, SOFTKEY_OK = 4, SOFTKEY_SAVE = 5, SOFTKEY_SEND = 6,
      SOFTKEY_EDIT = 7, SOFTKEY_DELETE = 8, SOFTKEY_PLAY = 9, SOFTKEY_EXIT = 10;

  /**
   * Footer labels that each handler sets during its frame and drawFooter draws afterwards.
   */
  public int optLeft, optRight;

  /**
   * Form focus from 0 to 10: 0 title, 1 first name, 2 surname, 3 email, 4 SMS toggle, 5 phone, 6
   * email toggle, 7 country, 8 birthday, 9 send, 10 back to menu.
   */
  public int currentField = 0;

  /**
   * Toggled by the middle key on form fields 4 and 6. Each is written to the XML as
   * ConsumerResponse 1 when set and 2 when not.
   */
  public boolean doHaveToReceiveSMS = false, doHaveToReceiveEmails = false;

  /**
   * String forms of the character buffers. birthdayStr holds the digits typed on birth entry until
   * buildXmlPayload rewrites it as year-month-day.
   */
  public String firstName, lastName, email, phoneNumber, birthdayStr;

  /**
   * Zero-terminated buffers created in load step 1 with sizes 32, 32, 128, 16 and 9. birthdayChars
   * holds 8 digits plus a terminator.
   */
  public char firstNameChars[], lastNameChars[], emailChars[], phoneNumberChars[], birthdayChars[];

  /**
   * The menu sets it to -1 when opening the form, and the form's first frame turns -1 into 0 and
   * focuses the title field. The picker stores 0..3, which buildXmlPayload maps to Mr, Mrs, Miss
   * and Ms.
   */
  public int title = -1;

  /**
   * Country entry index chosen in the picker, from 0 to 125.
   */
  public int country = 0;

  /**
   * Blink phase: true on two frames out of every four. It drives the date cursor.
   */
  public boolean tick;

  public int frameCount;

  /**
   * Unscaled y of each form field. Drawing passes each through scaleToScreen and adds the scroll
   * offset, so field 3 at 320 lands at 120 plus the scroll.
   */
  public int[] fieldY =
  { 20, 120, 220, 320, 420, 480, 580, 640, 800, 1050, 1100 };

  /**
   * Form field to refocus when the picker returns; -1 when there is none.
   */
  public int choiceID = -1;

  /**
   * Which list the picker builds: 0 for titles, 1 for countries.
   */
  public int pickerType;

  /**
   * Payload text that buildXmlPayload assembles with appendXml.
   */
  public String xml;

  /**
   * True until loadNext reports the last step. While true, paintFrame only loads and draws
   * progress.
   */
  public boolean loading = true;

  /**
   * Starts the engine with a back reference to this object. All screen work then runs through
   * paintFrame.
   */
  public PromoScreen()
  {
    engine = new GameDisplay(this);
    engine.init();
    engine.start();
  }

  /**
   * birthdayChars holds DDMMYYYY; "25121990" gives day 25, month 12, year 1990. Only ranges are
   * checked: day 1..31, month 1..12, year 1900..2010, with no per-month day limit. Non-digit
   * characters are not rejected by themselves; they fail only if the resulting number leaves its
   * range.
   */
  public final boolean validateBirth()
  {
    final int day = (birthdayChars[0 * 2] - '0') * 10 + (birthdayChars[0 * 2 + 1] - '0');
    if (day < 1 || day > 31) return false;
    final int mon = (birthdayChars[1 * 2] - '0') * 10 + (birthdayChars[1 * 2 + 1] - '0');
    if (mon < 1 || mon > 12) return false;
    final int yea = (birthdayChars[2 * 2] - '0') * 1000 + (birthdayChars[2 * 2 + 1] - '0') * 100 + (birthdayChars[2 * 2 + 2] - '0') * 10
        + (birthdayChars[2 * 2 + 3] - '0');
    if (yea < 1900 || yea > 2010) return false;
    return true;
  }

  // Compares approximate day counts (30-day months, 365-day years); both months count from 1.
  public final boolean isOver18Old()
  {
    final int day = (birthdayChars[0 * 2] - '0') * 10 + (birthdayChars[0 * 2 + 1] - '0'), month = (birthdayChars[1 * 2] - '0') * 10
        + (birthdayChars[1 * 2 + 1] - '0'), year = (birthdayChars[2 * 2] - '0') * 1000 + (birthdayChars[2 * 2 + 1] - '0') * 100
        + (birthdayChars[2 * 2 + 2] - '0') * 10 + (birthdayChars[2 * 2 + 3] - '0');
    // Months count as 30 days here, so day 31 of month m and day 1 of month m+1 both give 31 + 30m
    // units.
    final int birthdayDate = day + month * 30 + year * 365;
    final Calendar rightNow = Calendar.getInstance();
    final int currentDayId = rightNow.get(Calendar.DATE);
    final int currentMonthId = rightNow.get(Calendar.MONTH) + 1;
    final int currentYearId = rightNow.get(Calendar.YEAR);
    final int currentDate = currentDayId + currentMonthId * 30 + currentYearId * 365;
    // 18 years is 18 * 365 = 6570 units; a difference of exactly 6570, the 18th birthday, counts as
    // 18.
    if ((currentDate - (365 * 18)) >= birthdayDate) return true;
    else return false;
  }

  public final void setMode(final int newMode)
  {
    // Leaving the details form never stores the form as lastMode. The menu's Back then returns to
    // GS_SPLASH if the splash was the last of splash and play to be shown, otherwise to play.
    // modeStep is reset so the new screen's first-frame setup runs.
    if (mode != GS_DETAILS_FORM) lastMode = mode;
    else if (splashShownLast) lastMode = GS_SPLASH;
    else lastMode = GS_MAIN_PLAY;
    mode = newMode;
    modeStep = 0;
  }

  // Loads one group of resources per call; returns true after the last one.
  public final boolean loadNext()
  {
    // Each case except 9 ends by incrementing loadStep. Step 9 returns true and leaves loadStep at
    // 9, and any value above 9 only increments.
    switch (loadStep)
    {
      case 0:
        // This runs before arrowWidth and arrowHeight are read below, so buttonY is computed again
        // at step 9.
        readScreenSize();
        // The old bank is released and collected before the new one loads, so both are not held in
        // memory at once.
        menuImages = null;
        System.gc();
        menuImages = new ImageBank(engine);
        menuImages.load("/m5");
        menuImages.prepare();
        // This bank is needed only to load the font and is dropped as soon as loadFont returns.
        tempImages = new ImageBank(engine);
        tempImages.load("/d1");
        engine.loadFont(null, tempImages, 0);
        tempImages = null;
        engine.fontSprite = new Sprite("/n1");
        spriteBank = new Sprite[140];
        spriteBank[31] = new Sprite("/n2");
        arrowWidth = spriteBank[31].getWidth();
        arrowHeight = spriteBank[31].getHeight();
        spriteBank[32] = new Sprite("/o2");
        spriteBank[6] = new Sprite("/g1");
        spriteBank[2] = new Sprite("/l2");
        spriteBank[0] = new Sprite("/b1");
        spriteBank[1] = new Sprite("/k2");
        spriteBank[110] = new Sprite("/o1");
        spriteBank[111] = new Sprite("/p1");
        spriteBank[40] = new Sprite("/r1");
        spriteBank[41] = new Sprite("/q1");
        break;
      case 1:
        // The buffers must exist before step 9 reads saved digits into birthdayChars and before
        // any screen uses them. Each has one slot more than the longest text allowed into it.
        firstNameChars = new char[32];
        lastNameChars = new char[32];
        emailChars = new char[128];
        phoneNumberChars = new char[16];
        birthdayChars = new char[8 + 1];
        spriteBank[3] = new Sprite("/j2");
        spriteBank[5] = new Sprite("/f1");
        break;
      case 2:
        spriteBank[30] = new Sprite("/m2");
        spriteBank[70] = new Sprite("/e1");
        break;
      case 3:
        spriteBank[42] = new Sprite("/o5");
        spriteBank[43] = new Sprite("/h1");
        spriteBank[44] = new Sprite("/a1");
        spriteBank[51] = new Sprite("/k3");
        break;
      case 4:
        spriteBank[60] = new Sprite("/g2");
        spriteBank[61] = new Sprite("/t1");
        spriteBank[62] = new Sprite("/b2");
        spriteBank[63] = new Sprite("/h2");
        spriteBank[65] = new Sprite("/e2");
        spriteBank[66] = new Sprite("/c2");
        spriteBank[67] = new Sprite("/a2");
        spriteBank[68] = new Sprite("/f2");
        spriteBank[69] = new Sprite("/d2");
        spriteBank3 = new Sprite[6];
        spriteBank3[0] = new Sprite("/h3");
        spriteBank3[1] = new Sprite("/g3");
        spriteBank3[2] = new Sprite("/i3");
        spriteBank3[3] = new Sprite("/f3");
        spriteBank3[4] = new Sprite("/j3");
        spriteBank3[5] = new Sprite("/e3");
        spriteBank[95] = new Sprite("/l3");
        spriteBank[96] = new Sprite("/b3");
        spriteBank[97] = new Sprite("/c3");
        spriteBank[98] = new Sprite("/d3");
        spriteBank[10] = new Sprite("/s4");
        spriteBank[11] = new Sprite("/r4");
        break;
      case 5:
        spriteBank4 = new Sprite[21];
        spriteBank4[0] = new Sprite("/o4");
        spriteBank4[1] = new Sprite("/k4");
        spriteBank4[2] = new Sprite("/t3");
        spriteBank4[3] = new Sprite("/a4");
        spriteBank4[4] = new Sprite("/j4");
        spriteBank4[5] = new Sprite("/o3");
        spriteBank4[6] = new Sprite("/d4");
        spriteBank4[7] = new Sprite("/g4");
        spriteBank4[8] = new Sprite("/p3");
        spriteBank4[9] = new Sprite("/c4");
        spriteBank4[10] = new Sprite("/r3");
        spriteBank4[11] = new Sprite("/l4");
        spriteBank4[12] = new Sprite("/s3");
        spriteBank4[13] = new Sprite("/b4");
        spriteBank4[14] = new Sprite("/e4");
        spriteBank4[15] = new Sprite("/f4");
        spriteBank4[16] = new Sprite("/i4");
        spriteBank4[17] = new Sprite("/q3");
        spriteBank4[18] = new Sprite("/m4");
        spriteBank4[19] = new Sprite("/n4");
        spriteBank4[20] = new Sprite("/m3");
        break;
      case 6:
        spriteBank[130] = new Sprite("/c1");
        spriteBank[131] = new Sprite("/l1");
        spriteBank[132] = new Sprite("/m1");
        spriteBank[133] = new Sprite("/j1");
        spriteBank[134] = new Sprite("/q4");
        spriteBank[135] = new Sprite("/p4");
        spriteBank[100] = new Sprite("/p2");
        spriteBank[101] = new Sprite("/q2");
        break;
      case 7:
        spriteBank[102] = new Sprite("/r2");
        spriteBank[103] = new Sprite("/s2");
        spriteBank[104] = new Sprite("/t2");
        spriteBank[105] = new Sprite("/a3");
        break;
      case 8:
        spriteBank2 = new Sprite[15];
        spriteBank2[1] = new Sprite("/i5");
        spriteBank2[2] = new Sprite("/g5");
        spriteBank2[3] = new Sprite("/a5");
        spriteBank2[4] = new Sprite("/e5");
        spriteBank2[5] = new Sprite("/h5");
        spriteBank2[6] = new Sprite("/j5");
        spriteBank2[7] = new Sprite("/d5");
        spriteBank2[8] = new Sprite("/f5");
        spriteBank2[9] = new Sprite("/k5");
        spriteBank2[10] = new Sprite("/c5");
        spriteBank2[11] = new Sprite("/b5");
        spriteBank[50] = new Sprite("/t4");
        break;
      case 9:
        engine.loadTrackList("/l5");
        // The player is initialised with the first track's length minus 5 s, in microseconds: (124
        // - 5) * 1,000,000 = 119,000,000.
        mediaTimeAvailable = engine.initPlayer((trackLengths[0] - 5L) * 1000000L);
        // The record holds the flag and then 8 digit bytes, the layout doBirth writes. If the
        // store cannot be opened, the flag stays false and birthdayChars stays empty.
        if (engine.openRecordStoreForRead("profile"))
        {
          registeredInRecordStore = engine.readBoolean();
          for (int i = 0; i < 8; i++)
          {
            birthdayChars[i] = (char) engine.readByte();
          }
          engine.closeRecordStore();
        }
        // arrowHeight is now known, so buttonY comes out right.
        readScreenSize();
        return true;
      default:
        break;
    }
    loadStep++;
    return false;
  }

  /**
   * Copies the engine's sizes and derives the halves and the footer top. It must run again
   * whenever arrowHeight changes.
   */
  public final void readScreenSize()
  {
    screenWidth = engine.screenWidth;
    screenHeight = engine.areaHeight;
    screenWidthD2 = screenWidth / 2;
    screenHeightD2 = screenHeight / 2;
    buttonY = screenHeight - arrowHeight;
  }

  /**
   * Draws the footer under the current screen and must run after the handler, because it uses the
   * optLeft and optRight set during that frame.
   */
  public final void drawFooter()
  {
    // Tiles spriteBank[32] across the middle, leaving half an arrow width free at each edge for
    // the end caps.
    int x = arrowWidth / 2;
    while (x < screenWidth - arrowWidth / 2)
    {
      spriteBank[32].draw(x, buttonY, 0);
      x += spriteBank[32].getWidth();
    }
    // The end caps are halves of spriteBank[31]. The clip keeps the left half at x 0 and shows the
    // right-anchored copy only in the last half width.
    GameDisplay.setClip(0, buttonY, arrowWidth / 2, arrowHeight);
    spriteBank[31].draw(0, buttonY, 0);
    GameDisplay.setClip(screenWidth - arrowWidth / 2, buttonY, arrowWidth / 2, arrowHeight);
    spriteBank[31].draw(screenWidth, buttonY, Graphics.RIGHT | Graphics.TOP);
    clearScreen();
    // Labels sit centred 12 px above the bottom, on a spriteBank[50] background at x 40 and at
    // screenWidth - 40. These are the tap areas checkSoftKeys tests.
    final int labelY = screenHeight - 12;
    if (optLeft != 0)
    {
      spriteBank[50].draw(40, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
      spriteBank2[optLeft].draw(40, labelY, Graphics.HCENTER | Graphics.VCENTER);
    }
    if (optRight != 0)
    {
      final int rightX = screenWidth - 40;
      spriteBank[50].draw(rightX, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
      spriteBank2[optRight].draw(rightX, labelY, Graphics.HCENTER | Graphics.VCENTER);
    }
  }

  // Resets the clip to the whole screen.
  public final void clearScreen()
  {
    GameDisplay.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Draws spriteBank[0] centred on the screen; most screens call it first as their background.
   */
  public final void drawLogo()
  {
    spriteBank[0].draw(screenWidthD2, screenHeightD2, Graphics.HCENTER | Graphics.VCENTER);
  }

  public final void drawBackArrow()
  {
    final int w = spriteBank[1].getWidth();
    final int h = spriteBank[1].getHeight();
    spriteBank[1].draw(screenWidth - w * 2, h / 2, 0);
  }

  public final void drawTopArrow()
  {
    final int w = spriteBank[1].getWidth();
    spriteBank[1].draw(screenWidth - w * 2, 0, 0);
  }

  /**
   * Draws the loading screen: logo, two sprites above and below the centre, a bar, a marker whose
   * position follows loadStep, and a last sprite lower down.
   */
  public final void doDrawLoading()
  {
    final int barHeight = spriteBank[111].getHeight();
    final int backArrowHeight = spriteBank[1].getHeight();
    drawLogo();
    int dy = screenHeightD2;
    spriteBank[40].draw(screenWidthD2, dy, Graphics.HCENTER | Graphics.BOTTOM);
    dy += backArrowHeight;
    spriteBank[1].draw(screenWidthD2, dy, Graphics.HCENTER | Graphics.TOP);
    dy += backArrowHeight + 5;
    spriteBank[111].draw(screenWidthD2, dy, Graphics.HCENTER | Graphics.TOP);
    final int markerWidth = spriteBank[110].getWidth();
    // Marker shift per step, in thousandths of a pixel, so that 9 steps move it one marker width.
    // A 36 px marker gives 4000, and step 9 adds 36 px.
    final int counter = (markerWidth * 1000) / 9;
    int markerX = screenWidthD2 - markerWidth;
    if (loadStep < 10) markerX += (counter * loadStep) / 1000;
    final int markerY = screenHeightD2 + backArrowHeight * 2 + barHeight / 2 - 2 + 5;
    // The marker is clipped to a window that starts half a marker width left of centre, so only
    // its part inside that window shows.
    GameDisplay.setClip(screenWidthD2 - markerWidth / 2, 0, screenWidthD2 + markerWidth / 2, screenHeight);
    spriteBank[110].draw(markerX, markerY, Graphics.HCENTER | Graphics.TOP);
    clearScreen();
    dy = screenHeightD2 + backArrowHeight * 2 + barHeight / 2 + 40;
    dy -= 8;
    spriteBank[41].draw(screenWidthD2, dy, Graphics.HCENTER | Graphics.TOP);
  }

  public final void doMenu()
  {
    // First frame on the menu stops any playing sound.
    if (modeStep == 0)
    {
      engine.stopSound();
      modeStep++;
    }
    drawLogo();
    optLeft = SOFTKEY_SELECT;
    optRight = SOFTKEY_BACK;
    spinningEnabled = false;
    // Back switches mode but the rest of this frame still runs and draws the menu.
    if (backKeyPressed)
    {
      setMode(lastMode);
    }
    // keyAction 5 or the middle key selects the highlighted row. Taps below can also select.
    boolean doSelect = engine.keyAction == 5 || m_middleKeyPressed;
    // Rows start at y 78 and are 29 px apart unless four rows would not fit above the footer. With
    // screenHeight 180 and arrowHeight 20, freeHeight is 82 and the spacing becomes 20.
    int rowSpacing = 29;
    final int freeHeight = screenHeight - 78 - arrowHeight;
    if (29 > freeHeight / 4) rowSpacing = freeHeight / 4;
    // Each row's tap band is twice its label height, centred on the row, and wide enough to cover
    // bullet and label. A tap both highlights the row and selects it.
    final int rowTapHeight = spriteBank[102].getHeight() * 2;
    for (int i = 0; i < 4; i++)
    {
      final int y = 78 + i * rowSpacing;
      final int w = spriteBank[i + 102].getWidth() + 10 + spriteBank[100].getWidth() * 2;
      if (engine.pointerPressedIn(0, y - rowTapHeight / 2, w, rowTapHeight))
      {
        itemSelected = 102 + i;
        doSelect = true;
      }
    }
    // keyAction 4 moves the highlight down and 3 moves it up, stopping at the last and first rows.
    if (engine.keyAction == 4 && itemSelected < 105) itemSelected++;
    if (engine.keyAction == 3 && itemSelected > 102) itemSelected--;
    // 102 opens the player, 103 the info text, 104 the form and 105 ends the app. Title is reset
    // before the form opens so that the form focuses its title field.
    if (doSelect)
      switch (itemSelected)
      {
        case 102:
          setMode(GS_MAIN_PLAY);
          break;
        case 103:
          setMode(GS_INFO);
          break;
        case 105:
          midlet.notifyDestroyed();
          break;
        case 104:
          title = -1;
          setMode(GS_DETAILS_FORM);
          break;
        default:
          break;
      }
    drawMenuHeader();
    for (int i = 0; i < 4; i++)
    {
      final int y = 78 + i * rowSpacing;
      if (i == itemSelected - 102)
      {
        spriteBank[101].draw(0, y, Graphics.LEFT | Graphics.VCENTER);
      }
      spriteBank[100].draw(10, y, Graphics.LEFT | Graphics.VCENTER);
      final int x = 10 + spriteBank[100].getWidth() * 2;
      // The label is drawn in two clipped passes, first its leftmost 7 px and then the rest, and
      // the clip is restored to the full screen afterwards.
      GameDisplay.setClip(x, 0, 7, screenHeight);
      spriteBank[i + 102].draw(x, y, Graphics.LEFT | Graphics.VCENTER);
      GameDisplay.setClip(x + 7, 0, screenWidth - x - 7, screenHeight);
      spriteBank[i + 102].draw(x, y, Graphics.LEFT | Graphics.VCENTER);
      GameDisplay.setClip(0, 0, screenWidth, screenHeight);
    }
    drawBackArrow();
  }

  public final void drawMenuHeader()
  {
    spriteBank[42].draw(10, 4, 0);
    spriteBank[43].draw(10, 25, 0);
  }

  /**
   * Music player screen. Taps and keys both end up as keyAction or holdAction 5 with
   * sliderPosition naming the button, so one set of checks below handles both.
   */
  public final void doPlayer()
  {
    // Entering the player loads the current track from position 0, marks play as requested and
    // focuses the centre button.
    if (modeStep == 0)
    {
      engine.loadTrack(trackId, 0, false);
      playRequested = true;
      seeking = false;
      sliderPosition = 0;
      modeStep++;
    }
    drawLogo();
    final int panelHeight = spriteBank[98].getHeight();
    final int labelWidth = spriteBank[51].getWidth();
    // The label strip stacks one 7 px label per track. Shifting it up by trackId * 7 inside a 7 px
    // high clip shows only the current track's label.
    final int shiftY = trackId * 7;
    final int labelClipWidth = 10 + labelWidth;
    GameDisplay.setClip(10, 6, labelClipWidth, 7);
    spriteBank[51].draw(10, 6 - shiftY, 0);
    clearScreen();
    GameDisplay.setColor(0);
    GameDisplay.fillRect(0, 18, screenWidth, spriteBank[5].getHeight());
    spriteBank[5].draw(screenWidthD2, 18, Graphics.HCENTER | Graphics.TOP);
    // The control panel sits just above the footer, and controlsY then moves to its vertical
    // centre.
    int controlsY = screenHeight - arrowHeight - panelHeight;
    spriteBank[98].draw(screenWidthD2, controlsY, Graphics.HCENTER | Graphics.TOP);
    controlsY += panelHeight / 2;
    // Progress bar sprite at the right edge of the panel; the area left of it holds the buttons.
    final int rightX = screenWidth - 10 - spriteBank[97].getWidth();
    spriteBank[97].draw(rightX, controlsY, Graphics.LEFT | Graphics.VCENTER);
    final int progressWidth = spriteBank[96].getWidth();
    int progressX = 0;
    if (mediaTimeAvailable)
    {
      // getMediaTime is divided by 1,000,000 to compare with the seconds in trackLengths. At 62 s into
      // a 124 s track on an 80 px bar, the thumb sits 40 px in.
      final long trackLength = trackLengths[trackId];
      progressX = (int) ((engine.getMediaTime() / 1000000) * progressWidth / trackLength);
    }
    // Fallback progress from counted frame time. With playTime 31,000 ms on a 124 s track and an
    // 80 px bar: 31 * 80 / 124 = 20 px.
    if (!mediaTimeAvailable)
    {
      final long trackLength = trackLengths[trackId];
      progressX = (int) ((long) (playTime / 1000) * progressWidth / trackLength);
    }
    // Clamping to 0..progressWidth keeps the thumb on the bar even if the position passes the
    // stored track length.
    progressX = rightX - progressWidth + engine.clamp(progressX, 0, progressWidth);
    progressX += 3;
    controlsY -= 1;
    GameDisplay.setClip(rightX, 0, rightX + progressWidth, screenHeight);
    spriteBank[96].draw(progressX, controlsY, Graphics.LEFT | Graphics.VCENTER);
    clearScreen();
    // Buttons share the width left of the bar. The spacing is a quarter of it, capped at 24: with
    // rightX 140, barWidth is 120, the spacing is 24 and the centre is at x 70.
    final int barWidth = rightX - 20;
    final int centreX = 10 + barWidth / 2;
    int buttonSpacing = barWidth / 4;
    if (buttonSpacing > 24) buttonSpacing = 24;
    final int halfTapWidth = buttonSpacing / 2;
    final int halfTapHeight = panelHeight / 2;
    // Which centre sprite shows follows spinningEnabled as it was before this frame's update
    // below.
    if (spinningEnabled) spriteBank3[0].draw(centreX, controlsY, Graphics.HCENTER | Graphics.VCENTER);
    if (!spinningEnabled) spriteBank3[1].draw(centreX, controlsY, Graphics.HCENTER | Graphics.VCENTER);
    if (sliderPosition == 0) spriteBank[95].draw(centreX, controlsY, Graphics.HCENTER | Graphics.VCENTER);
    // A tap on a button focuses it and sets keyAction 5, so the same frame's key checks act on it.
    // A hold sets holdAction 5, which the seek logic uses.
    if (engine.pointerPressedIn(centreX - halfTapWidth, controlsY - halfTapHeight, halfTapWidth * 2, halfTapHeight * 2))
    {
      sliderPosition = 0;
      engine.keyAction = 5;
    }
    if (engine.pointerHeldIn(centreX - halfTapWidth, controlsY - halfTapHeight, halfTapWidth * 2, halfTapHeight * 2))
    {
      sliderPosition = 0;
      engine.holdAction = 5;
    }
    if (mediaTimeAvailable)
    {
      spriteBank3[4].draw(centreX - buttonSpacing, controlsY, Graphics.HCENTER | Graphics.VCENTER);
      if (sliderPosition == -1) spriteBank[95].draw(centreX - buttonSpacing, controlsY, Graphics.HCENTER | Graphics.VCENTER);
      if (engine.pointerPressedIn(centreX - buttonSpacing - halfTapWidth, controlsY - halfTapHeight, halfTapWidth * 2, halfTapHeight * 2))
      {
        sliderPosition = -1;
        engine.keyAction = 5;
      }
      if (engine.pointerHeldIn(centreX - buttonSpacing - halfTapWidth, controlsY - halfTapHeight, halfTapWidth * 2, halfTapHeight * 2))
      {
        sliderPosition = -1;
        engine.holdAction = 5;
      }
    }
    if (mediaTimeAvailable)
    {
      spriteBank3[5].draw(centreX + buttonSpacing, controlsY, Graphics.HCENTER | Graphics.VCENTER);
      if (sliderPosition == 1) spriteBank[95].draw(centreX + buttonSpacing, controlsY, Graphics.HCENTER | Graphics.VCENTER);
      if (engine.pointerPressedIn(centreX + buttonSpacing - halfTapWidth, controlsY - halfTapHeight, halfTapWidth * 2, halfTapHeight * 2))
      {
        sliderPosition = 1;
        engine.keyAction = 5;
      }
      if (engine.pointerHeldIn(centreX + buttonSpacing - halfTapWidth, controlsY - halfTapHeight, halfTapWidth * 2, halfTapHeight * 2))
      {
        sliderPosition = 1;
        engine.holdAction = 5;
      }
      // With seek buttons present, previous and next move out to twice the spacing, for example 70
      // ± 48; without them they sit at 70 ± 24.
      buttonSpacing *= 2;
    }
    spriteBank3[2].draw(centreX - buttonSpacing, controlsY, Graphics.HCENTER | Graphics.VCENTER);
    if (sliderPosition == -2) spriteBank[95].draw(centreX - buttonSpacing, controlsY, Graphics.HCENTER | Graphics.VCENTER);
    if (engine.pointerPressedIn(centreX - buttonSpacing - halfTapWidth, controlsY - halfTapHeight, halfTapWidth * 2, halfTapHeight * 2))
    {
      sliderPosition = -2;
      engine.keyAction = 5;
    }
    if (engine.pointerHeldIn(centreX - buttonSpacing - halfTapWidth, controlsY - halfTapHeight, halfTapWidth * 2, halfTapHeight * 2))
    {
      sliderPosition = -2;
      engine.holdAction = 5;
    }
    spriteBank3[3].draw(centreX + buttonSpacing, controlsY, Graphics.HCENTER | Graphics.VCENTER);
    if (sliderPosition == 2) spriteBank[95].draw(centreX + buttonSpacing, controlsY, Graphics.HCENTER | Graphics.VCENTER);
    if (engine.pointerPressedIn(centreX + buttonSpacing - halfTapWidth, controlsY - halfTapHeight, halfTapWidth * 2, halfTapHeight * 2))
    {
      sliderPosition = 2;
      engine.keyAction = 5;
    }
    if (engine.pointerHeldIn(centreX + buttonSpacing - halfTapWidth, controlsY - halfTapHeight, halfTapWidth * 2, halfTapHeight * 2))
    {
      sliderPosition = 2;
      engine.holdAction = 5;
    }
    drawTopArrow();
    // Refreshed after drawing and before the key checks, so toggling and track-end detection use
    // the engine's actual state.
    spinningEnabled = engine.isPlaying();
    if (seeking)
    {
      engine.drawChar('>', 180, 10);
    }
    // The hold has ended, so playback resumes from wherever the seeks left it.
    if (seeking && engine.holdAction != 5)
    {
      engine.play();
      playRequested = true;
      spinningEnabled = true;
      seeking = false;
    }
    // Without media time, focus moves in steps of 2 between -2, 0 and 2, skipping the undrawn seek
    // buttons.
    int step = 1;
    if (!mediaTimeAvailable) step = 2;
    if (engine.keyAction == 1)
    {
      if (sliderPosition > -2) sliderPosition -= step;
    }
    if (engine.keyAction == 2)
    {
      if (sliderPosition < 2) sliderPosition += step;
    }
    // Frame time is added only while playing, so pauses do not advance the fallback progress.
    if (spinningEnabled) playTime = (int) (playTime + engine.frameTime);
    // The centre button toggles between pause and play and keeps playRequested in step with it.
    if (engine.keyAction == 5)
      if (sliderPosition == 0)
      {
        if (spinningEnabled)
        {
          engine.pause();
          spinningEnabled = false;
          playRequested = false;
        } else
        {
          engine.play();
          spinningEnabled = true;
          playRequested = true;
        }
      }
    // Play was requested but the engine reports nothing playing, which is taken as the track
    // having ended; this advances just like a Next press. On the last track trackId stays and that
    // track is reloaded.
    if ((engine.keyAction == 5 && sliderPosition == 2) || (playRequested && !spinningEnabled))
    {
      engine.stopSound();
      // Short wait between stopping and loading the next track.
      engine.delay(50L);
      if (trackId < trackCount - 1) trackId++;
      playTime = 0;
      engine.loadTrack(trackId, 0, false);
    }
    if (engine.keyAction == 5 && sliderPosition == -2)
    {
      engine.stopSound();
      engine.delay(50L);
      if (trackId > 0) trackId--;
      playTime = 0;
      engine.loadTrack(trackId, 0, false);
    }
    // Holding forward pauses playback on the first frame. Later frames of the hold call
    // seek(2000). Once the media time reaches the track length minus 1 s, for example 123 s of
    // 124, the next track loads.
    if (engine.holdAction == 5 && sliderPosition == 1)
    {
      seeking = true;
      if (spinningEnabled)
      {
        spinningEnabled = false;
        playRequested = false;
        engine.pause();
      } else
      {
        engine.seek(2000);
        if (engine.getMediaTime() / 1000000 >= trackLengths[trackId] - 1)
        {
          if (trackId < trackCount - 1) trackId++;
          playTime = 0;
          engine.loadTrack(trackId, 0, false);
        }
      }
    }
    // Holding back works the same way. Under 3 s it loads the previous track and jumps to 2 s
    // before its end: 122,000,000 µs when that track is 124 s. On the first track the same track
    // is repositioned.
    if (engine.holdAction == 5 && sliderPosition == -1)
    {
      seeking = true;
      if (spinningEnabled)
      {
        spinningEnabled = false;
        playRequested = false;
        engine.pause();
      } else
      {
        engine.seek(-2000);
        if (engine.getMediaTime() / 1000000 < 3)
        {
          if (trackId > 0) trackId--;
          playTime = 0;
          engine.loadTrack(trackId, 0, false);
          engine.setMediaTime(((int) trackLengths[trackId] - 2) * 1000000);
        }
      }
    }
    optLeft = SOFTKEY_SELECT;
    optRight = SOFTKEY_MENU;
    // Back stops the sound and returns to the menu.
    if (backKeyPressed)
    {
      engine.stopSound();
      setMode(GS_MAIN_MENU);
    }
  }

  /**
   * Returns false while the platform date input form is open, which makes paintFrame skip this
   * frame's drawing and footer.
   */
  public final boolean doBirth()
  {
    optLeft = SOFTKEY_EDIT;
    optRight = SOFTKEY_DELETE;
    // This SAVE label is replaced by drawDateField's OK later in the same frame, because
    // drawDateField runs afterwards.
    if (birthdayChars[8 - 1] != 0) optLeft = SOFTKEY_SAVE;
    if (modeStep == 0)
    {
      engine.stopSound();
      modeStep++;
    }
    // Step 2 waits for the input form to close. Unless it was cancelled, its date string is copied
    // into birthdayChars. getChars writes no terminator, but drawDateField zero-fills every slot
    // after the first zero.
    if (modeStep == 2)
    {
      if (midlet.inputForm.active) return false;
      if (!midlet.inputForm.cancelled)
      {
        birthdayStr = midlet.inputForm.dateString;
        birthdayStr.getChars(0, birthdayStr.length(), birthdayChars, 0);
      }
      midlet.inputForm = null;
      System.gc();
      modeStep = 1;
    }
    drawLogo();
    byte inputChar = 0;
    // Only digit key codes produce input, so inputChar is either a digit or 0.
    if (engine.keyCode >= '0' && engine.keyCode <= '9') inputChar = (byte) engine.keyCode;
    int length;
    // Appends a digit and a new terminator. Because length is below 8, length + 1 is at most 8,
    // which fits the 9-slot buffer. Typing 2 after "251" gives "2512".
    if (inputChar != 0 && (length = engine.textLength(birthdayChars)) < 8)
    {
      birthdayChars[length] = (char) inputChar;
      birthdayChars[length + 1] = 0;
      String digits = new String();
      for (int i = 0; birthdayChars[i] != 0; i++)
      {
        digits = digits + birthdayChars[i];
      }
      birthdayStr = digits;
    }
    // Back deletes the last digit. On this screen it never leaves.
    if ((inputChar == 8 || backKeyPressed) && (length = engine.textLength(birthdayChars)) > 0)
    {
      birthdayChars[length - 1] = 0;
      String digits = new String();
      for (int i = 0; birthdayChars[i] != 0; i++)
      {
        digits = digits + birthdayChars[i];
      }
      birthdayStr = digits;
    }
    // With fewer than 8 digits, the middle key opens the date input form prefilled with
    // birthdayStr and moves to step 2.
    if (m_middleKeyPressed && birthdayChars[8 - 1] == 0)
    {
      midlet.inputForm = new InputForm();
      midlet.inputForm.showDateInput(midlet, "Enter your day of birth:", birthdayStr, null, null, null);
      modeStep = 2;
    }
    // With all 8 digits, the middle key checks the date. A bad date or an age under 18 leads to
    // the result screen; otherwise the date is saved and the splash opens.
    if (m_middleKeyPressed && birthdayChars[8 - 1] != 0)
    {
      if (!validateBirth())
      {
        setMode(GS_RESULT);
        warningId = WARNING_BAD_DATE;
      } else if (isOver18Old())
      {
        // This writes the layout loadNext reads: the flag, then 8 digit bytes. Once saved, later
        // starts go to GS_SPLASH instead of birth entry.
        engine.openRecordStoreForWrite("profile");
        engine.writeBoolean(true);
        for (int i = 0; i < 8; i++)
        {
          engine.writeByte((byte) birthdayChars[i]);
        }
        engine.saveRecordStore();
        setMode(GS_SPLASH);
      } else
      {
        warningId = WARNING_WRONG_AGE;
        setMode(GS_RESULT);
      }
    }
    // The heading sits 30 px above centre (80 * 3 / 8), the date boxes on the centre line and the
    // note 37 px below (100 * 3 / 8).
    final int x = screenWidthD2 - 80;
    spriteBank[60].draw(x,
        screenHeightD2 - scaleToScreen(80),
        0);
    drawDateField(x, screenHeightD2, true, true);
    spriteBank[67].draw(x,
        screenHeightD2 + scaleToScreen(100),
        0);
    return true;
  }

  /**
   * Scales a layout value by 3/8, truncating: 34 gives 12 and 1300 gives 487.
   */
  public final int scaleToScreen(final int i)
  {
    return (i * 3) / 8;
  }

  public final boolean doForm()
  {
    // Focus at the start of the frame. The view scrolls only when focus differs from it, and
    // setting it to -1 on entry forces one scroll.
    int tmpCurrentField = currentField;
    switch (modeStep)
    {
      // Focus goes to the first empty text field in form order: the later assignments test earlier
      // fields, so the earliest empty one wins. An unset title, a failed submission and a return
      // from the picker each override that choice in turn.
      case 0:
        currentField = 1;
        if (birthdayChars[0] == 0) currentField = 8;
        if (phoneNumberChars[0] == 0) currentField = 5;
        if (emailChars[0] == 0) currentField = 3;
        if (lastNameChars[0] == 0) currentField = 2;
        if (firstNameChars[0] == 0) currentField = 1;
        if (title == -1)
        {
          currentField = 0;
          title = 0;
        }
        if (badData)
        {
          currentField = 8;
          badData = false;
        }
        tmpCurrentField = -1;
        if (choiceID != -1) currentField = choiceID;
        choiceID = -1;
        engine.stopSound();
        modeStep++;
        engine.resetTextInput();
        engine.resetScroll();
        engine.setTextStyle(0, 0xEEBA02);
        // falls through to the first input step
      case 1:
        // Text fields are edited through engine.editText while they have focus. When it returns
        // false, doForm returns false and the frame draws nothing more. The maximum lengths 31,
        // 31, 127, 15 and 8 each leave a slot for the terminator. When editing finishes, focus
        // moves to the next field.
        boolean okPressed = true;
        switch (currentField)
        {
          case 1:
            okPressed = engine.editText("Member Club", "Enter your name:", firstNameChars, 3, 31, true);
            break;
          case 2:
            okPressed = engine.editText("Member Club", "Enter your surname:", lastNameChars, 3, 31, true);
            break;
          case 3:
            okPressed = engine.editText("Member Club", "Enter your email address:", emailChars, 5, 127, true);
            break;
          case 5:
            okPressed = engine.editText("Member Club", "Enter your phone number:", phoneNumberChars, 2, 15, true);
            break;
          case 8:
            okPressed = engine.editText("Member Club", "Enter your birthday:", birthdayChars, 7, 8, true);
            break;
          default:
            break;
        }
        if (!okPressed) return false;
        if (engine.editFinished)
        {
          engine.editFinished = false;
          currentField++;
        }
    }
    drawLogo();
    // The scroll window runs from y 80 to the footer over content 487 px tall (1300 scaled).
    final int visibleHeight = screenHeight - 80 - arrowHeight;
    engine.setScrollArea(80, visibleHeight, scaleToScreen(1300));
    final int scroller = engine.getScrollOffset();
    engine.updateScroll();
    if (engine.isPointerActive())
    {
      // Each field's tap band is 16 px tall, starts 10 px lower on fields that have a label above
      // the box, and is cut off at the footer. Tapping an already focused non-text field activates
      // it as if the middle key were pressed; tapping any field focuses it.
      for (int i = 0; i < 11; i++)
      {
        int y = scaleToScreen(fieldY[i]) + scroller;
        if ((i < 4) || (i == 5) || (i == 7))
        {
          y += 10;
        }
        int tapHeight = 8 * 2;
        if (y < screenHeight - arrowHeight)
        {
          if (tapHeight > screenHeight - arrowHeight - y) tapHeight = screenHeight - arrowHeight - y;
          if (engine.pointerPressedIn(0, y, screenWidth - screenWidthD2 / 3, tapHeight))
          {
            if ((currentField == i) && (currentField == 0)) m_middleKeyPressed = true;
            if ((currentField == i) && (currentField == 7)) m_middleKeyPressed = true;
            if ((currentField == i) && (currentField == 4)) m_middleKeyPressed = true;
            if ((currentField == i) && (currentField == 6)) m_middleKeyPressed = true;
            if ((currentField == i) && (currentField == 9)) m_middleKeyPressed = true;
            if ((currentField == i) && (currentField == 10)) m_middleKeyPressed = true;
            currentField = i;
          }
        }
      }
    }
    // keyCode -1 and -2 move focus up and down, clamped to fields 0..10.
    if (engine.keyCode == -1) currentField--;
    if (engine.keyCode == -2) currentField++;
    currentField = engine.clamp(currentField, 0, 10);
    // Centres the focused field. Field 8 at 800 scales to 300, so with visibleHeight 100 it
    // scrolls to 250.
    if (currentField != tmpCurrentField) engine.scrollTo(scaleToScreen(fieldY[currentField]) - (visibleHeight / 2));
    optLeft = SOFTKEY_SELECT;
    optRight = SOFTKEY_BACK;
    // Text fields show Edit and Delete, so Back does not leave the form from them.
    if (currentField == 1 || currentField == 2 || currentField == 3 || currentField == 5 || currentField == 8)
    {
      optLeft = SOFTKEY_EDIT;
      optRight = SOFTKEY_DELETE;
    }
    // The middle key toggles the two opt-in flags. It opens the picker for title or country and
    // stores the field in choiceID so focus returns there.
    if (m_middleKeyPressed)
    {
      switch (currentField)
      {
        case 4:
          doHaveToReceiveSMS = !doHaveToReceiveSMS;
          break;
        case 6:
          doHaveToReceiveEmails = !doHaveToReceiveEmails;
          break;
        case 0:
          pickerType = 0;
          setMode(GS_SELECT_OPTION);
          choiceID = currentField;
          break;
        case 7:
          pickerType = 1;
          setMode(GS_SELECT_OPTION);
          choiceID = currentField;
          break;
        case 9:
          // Sending needs all five text buffers non-empty; otherwise the result screen asks for
          // every field to be filled.
          if (firstNameChars[0] != 0 && lastNameChars[0] != 0 && emailChars[0] != 0 && phoneNumberChars[0] != 0 && birthdayChars[0] != 0)
          {
            // A bad date or an under-18 age sets badData, so the result's Back returns here with
            // birthday focused.
            if (!validateBirth() || !isOver18Old())
            {
              badData = true;
              setMode(GS_RESULT);
              if (!validateBirth()) warningId = WARNING_BAD_DATE;
              else warningId = WARNING_WRONG_AGE;
              return true;
            }
            buildXmlPayload();
            String url = "https://registration.example/service/doUpload.do";
            byte bb[];
            // Upload runs in three stages, each only if the one before succeeded. done alone
            // chooses between the thanks and error messages.
            boolean done = engine.openUpload(url);
            if (done)
            {
              bb = xml.getBytes();
              done = engine.uploadFile("file1", "xxx.xml", "text/xml", bb, bb.length);
            }
            if (done) done = engine.finishUpload();
            // The response is read whether or not the upload succeeded, and the connection is
            // closed only when no response comes back.
            if ((bb = engine.readResponse()) != null)
            {
              new String(bb);
            } else
            {
              engine.closeConnection();
            }
            if (done)
            {
              setMode(GS_RESULT);
              warningId = WARNING_THANKS;
            } else
            {
              setMode(GS_RESULT);
              warningId = WARNING_ERROR;
            }
            return true;
          }
          setMode(GS_RESULT);
          warningId = WARNING_FILL_ALL_FIELDS;
          return true;
        case 10:
          setMode(GS_MAIN_MENU);
          return true;
        case 18:
          setMode(GS_MAIN_MENU);
          break;
        default:
          break;
      }
    }
    // Back leaves the form only when the right label is Back, which means focus is not on a text
    // field.
    if (backKeyPressed)
      if (optRight == SOFTKEY_BACK)
      {
        setMode(GS_MAIN_MENU);
        return true;
      }
    // Each field is drawn at its scaled y plus the scroll offset. Labels come first, with boxes 12
    // px below them (34 scaled), and focused fields get the highlighted box sprite.
    int y = scaleToScreen(fieldY[0]) + scroller;
    spriteBank4[12].draw(10, y, 0);
    y += scaleToScreen(34);
    if (currentField == 0) spriteBank[68].draw(10, y, 0);
    else spriteBank[65].draw(10, y, 0);
    y += 1;
    int x = 10 + spriteBank[68].getWidth() / 2;
    engine.drawBankEntry(menuImages, title, 0, x, y, Graphics.HCENTER | Graphics.TOP);
    y = scaleToScreen(fieldY[1]) + scroller;
    spriteBank4[2].draw(10, y, 0);
    y += scaleToScreen(34);
    if (currentField == 1) spriteBank4[13].draw(10, y, 0);
    else spriteBank4[3].draw(10, y, 0);
    engine.drawTextField(firstNameChars, 13, y + 1, spriteBank4[3].getWidth() - 4, currentField == 1);
    y = scaleToScreen(fieldY[2]) + scroller;
    spriteBank4[4].draw(10, y, 0);
    y += scaleToScreen(34);
    if (currentField == 2) spriteBank4[13].draw(10, y, 0);
    else spriteBank4[3].draw(10, y, 0);
    engine.drawTextField(lastNameChars, 13, y + 1, spriteBank4[3].getWidth() - 4, currentField == 2);
    y = scaleToScreen(fieldY[3]) + scroller;
    spriteBank4[5].draw(10, y, 0);
    y += scaleToScreen(34);
    if (currentField == 3) spriteBank4[14].draw(10, y, 0);
    else spriteBank4[6].draw(10, y, 0);
    engine.drawTextField(emailChars, 13, y + 1, spriteBank4[6].getWidth() - 4, currentField == 3);
    y = scaleToScreen(fieldY[4]) + scroller;
    if (currentField == 4) spriteBank4[15].draw(10, y, 0);
    else spriteBank4[9].draw(10, y, 0);
    if (doHaveToReceiveSMS) spriteBank4[16].draw(10, y, 0);
    spriteBank4[8].draw(40, y, 0);
    y = scaleToScreen(fieldY[5]) + scroller;
    spriteBank4[7].draw(10, y, 0);
    y += scaleToScreen(34);
    if (currentField == 5) spriteBank4[13].draw(10, y, 0);
    else spriteBank4[3].draw(10, y, 0);
    engine.drawTextField(phoneNumberChars, 13, y + 1, spriteBank4[3].getWidth() - 4, currentField == 5);
    y = scaleToScreen(fieldY[6]) + scroller;
    if (currentField == 6) spriteBank4[15].draw(10, y, 0);
    else spriteBank4[9].draw(10, y, 0);
    if (doHaveToReceiveEmails) spriteBank4[16].draw(10, y, 0);
    spriteBank4[10].draw(24, y, 0);
    y = scaleToScreen(fieldY[7]) + scroller;
    spriteBank4[20].draw(10, y, 0);
    y += scaleToScreen(34);
    if (currentField == 7) spriteBank4[14].draw(10, y, 0);
    else spriteBank4[6].draw(10, y, 0);
    // The country name is taken from menuImages group 1 through its decodeBuffer and drawn like a
    // text field.
    menuImages.selectEntry(country, 1);
    engine.drawTextField(menuImages.decodeBuffer,
        13,
        y + 1,
        spriteBank4[6].getWidth() - 4,
        false);
    drawDateField(10,
        scaleToScreen(fieldY[8]) + scroller,
        currentField == 8,
        false);
    y = scroller + scaleToScreen(850);
    spriteBank4[18].draw(10, y, 0);
    y = scroller + scaleToScreen(950);
    y += 18;
    spriteBank4[19].draw(10, y, 0);
    y = scaleToScreen(fieldY[9]) + scroller;
    y += 30;
    if (currentField == 9) spriteBank4[13].draw(10, y, 0);
    else spriteBank4[3].draw(10, y, 0);
    spriteBank2[SOFTKEY_SEND].draw(10 + spriteBank4[3].getWidth() / 2,
        y + spriteBank4[3].getHeight() / 2,
        Graphics.HCENTER | Graphics.VCENTER);
    y = scaleToScreen(fieldY[10]) + scroller;
    y += 30;
    if (currentField == 10) spriteBank4[13].draw(10, y, 0);
    else spriteBank4[3].draw(10, y, 0);
    spriteBank2[11].draw(10 + spriteBank4[3].getWidth() / 2,
        y + spriteBank4[3].getHeight() / 2,
        Graphics.HCENTER | Graphics.VCENTER);
    // Tiles a strip above the footer so that fields scrolled down are covered there.
    for (int i = 0; i < screenWidth; i += spriteBank4[17].getWidth())
    {
      spriteBank4[17].draw(i, screenHeight - arrowHeight, Graphics.BOTTOM | Graphics.LEFT);
    }
    // Redraws the logo and heading clipped to the top 79 px, covering fields scrolled up under the
    // header.
    GameDisplay.setClip(0, 0, screenWidth, 79);
    drawLogo();
    spriteBank4[0].draw(10, 12, 0);
    spriteBank4[1].draw(10, 34, 0);
    GameDisplay.setClip(0, 0, screenWidth, screenHeight);
    drawBackArrow();
    return true;
  }

  public final void pickerUnused()
  {
  }

  /**
   * List picker for the form's title or country. It returns to the form on a choice or on Back.
   */
  public final void doPickerOption()
  {
    // On the first frame the list is built with ids i + 1, 4 titles or 126 countries, so the
    // chosen id minus 1 is the stored index.
    if (modeStep == 0)
    {
      modeStep++;
      engine.clearList();
      engine.listActive = true;
      engine.listItemHeight = scaleToScreen(60);
      engine.setListStyle(0, 0xEEBA02);
      int i = 0;
      switch (pickerType)
      {
        case 0:
          while (i < 4)
          {
            engine.addListItem(i + 1, menuImages, 0, i);
            i++;
          }
          engine.setListSprites(spriteBank4[3],
              spriteBank4[13]);
          break;
        case 1:
          while (i < 126)
          {
            engine.addListItem(i + 1, menuImages, 1, i);
            i++;
          }
          engine.setListSprites(spriteBank4[6],
              spriteBank4[14]);
          break;
        default:
          break;
      }
    }
    drawLogo();
    spriteBank4[0].draw(10, 12, 0);
    switch (pickerType)
    {
      case 0:
        spriteBank4[12].draw(20, scaleToScreen(100), 0);
        break;
      case 1:
        spriteBank4[20].draw(20, scaleToScreen(100), 0);
        break;
      default:
        break;
    }
    // Back returns to the form without changing title or country.
    if (backKeyPressed) setMode(GS_DETAILS_FORM);
    engine.setListArea(0,
        scaleToScreen(140),
        screenWidth,
        screenHeight - arrowHeight - scaleToScreen(120));
    engine.paintList(Graphics.HCENTER | Graphics.TOP);
    engine.updateList();
    if (engine.isItemChosen()) switch (pickerType)
    {
      case 0:
        title = engine.getChosenItem() - 1;
        setMode(GS_DETAILS_FORM);
        break;
      case 1:
        country = engine.getChosenItem() - 1;
        setMode(GS_DETAILS_FORM);
        break;
      default:
        break;
    }
    optLeft = SOFTKEY_SELECT;
    optRight = SOFTKEY_BACK;
    // The select label is hidden while the list is being dragged.
    if (engine.listDragging) optLeft = 0;
  }

  /**
   * Draws day, month and year boxes from birthdayChars at fixed indexes 0..1, 2..3 and 4..7. On
   * birth entry it also blinks a cursor and sets the soft keys.
   */
  public final void drawDateField(final int x, final int y, final boolean selected, final boolean birthEntry)
  {
    final int dayLabelWidth = spriteBank[61].getWidth();
    final int monthLabelWidth = spriteBank[62].getWidth();
    final int yearLabelWidth = spriteBank[63].getWidth();
    final int boxWidth = spriteBank[65].getWidth();
    final int boxHeight = spriteBank[66].getHeight();
    spriteBank[61].draw(x, y, Graphics.LEFT | Graphics.VCENTER);
    // Zero-fills every slot after the first terminator, so the fixed-index reads below see 0 past
    // the typed digits.
    int i = 0;
    while (birthdayChars[i] != 0)
      i++;
    while (i < 9)
      birthdayChars[i++] = 0;
    int x2 = x + (dayLabelWidth + 2);
    if (selected) spriteBank[68].draw(x2, y, Graphics.LEFT | Graphics.VCENTER);
    else spriteBank[65].draw(x2, y, Graphics.LEFT | Graphics.VCENTER);
    final int yx = y - 5;
    int cx = x2 + 3;
    cx += engine.drawChar(birthdayChars[0], cx, yx);
    cx += engine.drawChar(birthdayChars[1], cx, yx);
    // The cursor shows in the day box until 2 digits are in, then in the month box until 4 are in,
    // then after the year box. It blinks with tick.
    if (birthEntry && birthdayChars[1] == 0 && tick) engine.drawChar('_', cx, y - 7);
    // Each box follows its label with a 2 px gap, and the next label follows the box with a 6 px
    // gap. The year uses the wider box sprites 66 and 69.
    x2 += boxWidth + 6;
    spriteBank[62].draw(x2, y, Graphics.LEFT | Graphics.VCENTER);
    x2 += monthLabelWidth + 2;
    if (selected) spriteBank[68].draw(x2, y, Graphics.LEFT | Graphics.VCENTER);
    else spriteBank[65].draw(x2, y, Graphics.LEFT | Graphics.VCENTER);
    cx = x2 + 4;
    cx += engine.drawChar(birthdayChars[2], cx, yx);
    cx += engine.drawChar(birthdayChars[3], cx, yx);
    if (birthEntry && birthdayChars[1] != 0 && birthdayChars[3] == 0 && tick) engine.drawChar('_', cx, y - 7);
    x2 += boxWidth + 6;
    spriteBank[63].draw(x2, y, Graphics.LEFT | Graphics.VCENTER);
    x2 += yearLabelWidth + 2;
    if (selected) spriteBank[69].draw(x2, y, Graphics.LEFT | Graphics.VCENTER);
    else spriteBank[66].draw(x2, y, Graphics.LEFT | Graphics.VCENTER);
    cx = x2 + 3;
    cx += engine.drawChar(birthdayChars[4], cx, yx);
    cx += engine.drawChar(birthdayChars[5], cx, yx);
    cx += engine.drawChar(birthdayChars[6], cx, yx);
    cx += engine.drawChar(birthdayChars[7], cx, yx);
    if (birthEntry && birthdayChars[3] != 0 && tick) engine.drawChar('_', cx + 3, y - 7);
    final int noteY;
    // The note goes below the boxes on birth entry and above them in the form.
    if (mode == GS_BIRTH_ENTRY) noteY = y + boxHeight;
    else noteY = y - boxHeight * 2;
    spriteBank4[11].draw(x, noteY, Graphics.LEFT | Graphics.TOP);
    // On birth entry the left label becomes OK once the eighth digit is present.
    if (birthEntry)
    {
      optRight = SOFTKEY_DELETE;
      optLeft = SOFTKEY_EDIT;
      if (birthdayChars[8 - 1] != 0) optLeft = SOFTKEY_OK;
    }
  }

  public final void doResult()
  {
    if (modeStep == 0)
    {
      engine.stopSound();
      modeStep++;
    }
    spriteBank[130].draw(screenWidthD2, screenHeightD2, Graphics.HCENTER | Graphics.VCENTER);
    // Message sprites are 131 to 135, one per warningId, drawn over the frame at 130.
    spriteBank[131 + warningId].draw(screenWidthD2, screenHeightD2, Graphics.HCENTER | Graphics.VCENTER);
    optRight = SOFTKEY_BACK;
    optLeft = 0;
    // An under-age result from birth entry offers Exit, and Back then ends the app. From the form
    // it offers Back and returns there.
    if (warningId == WARNING_WRONG_AGE && !badData) optRight = SOFTKEY_EXIT;
    spinningEnabled = false;
    engine.stopSound();
    // Bad date returns to whichever screen produced it. Thanks and error both lead to the menu.
    if (backKeyPressed) switch (warningId)
    {
      case WARNING_BAD_DATE:
        if (badData) setMode(GS_DETAILS_FORM);
        else setMode(GS_BIRTH_ENTRY);
        break;
      case WARNING_WRONG_AGE:
        if (badData) setMode(GS_DETAILS_FORM);
        else
          midlet.notifyDestroyed();
        break;
      case WARNING_FILL_ALL_FIELDS:
        setMode(GS_DETAILS_FORM);
        break;
      case WARNING_THANKS:
        setMode(GS_MAIN_MENU);
        break;
      case WARNING_ERROR:
        setMode(GS_MAIN_MENU);
        break;
      default:
        break;
    }
  }

  public final void doSplash()
  {
    optLeft = SOFTKEY_PLAY;
    optRight = SOFTKEY_MENU;
    if (modeStep == 0)
    {
      engine.stopSound();
      modeStep++;
    }
    // Play opens the player and Back opens the menu. The splash is still drawn for this frame.
    if (m_middleKeyPressed) setMode(GS_MAIN_PLAY);
    if (backKeyPressed) setMode(GS_MAIN_MENU);
    GameDisplay.setColor(0);
    GameDisplay.fillRect(engine.areaX, engine.areaY, engine.areaWidth, engine.areaHeight);
    spriteBank[6].draw(screenWidthD2, screenHeightD2 - arrowHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    // A tiled strip 75 px above the bottom carries the two header sprites.
    int y = screenHeight - 75;
    int x = 0;
    while (x < screenWidth)
    {
      spriteBank[2].draw(x, y, 0);
      x += spriteBank[2].getWidth();
    }
    y += 8;
    spriteBank[42].draw(15, y, 0);
    y += 21;
    spriteBank[43].draw(15, y, 0);
    drawBackArrow();
  }

  /**
   * Info screen. Both soft keys lead to the menu.
   */
  public final void doMessage()
  {
    if (modeStep == 0)
    {
      engine.stopSound();
      modeStep++;
    }
    drawLogo();
    optLeft = SOFTKEY_MENU;
    optRight = SOFTKEY_BACK;
    spinningEnabled = false;
    engine.stopSound();
    if (backKeyPressed)
    {
      setMode(GS_MAIN_MENU);
    }
    if (m_middleKeyPressed)
    {
      setMode(GS_MAIN_MENU);
    }
    drawBackArrow();
    int y = screenHeight - arrowHeight - 47;
    // If the text image does not fit below y 47 even without the header, only the image is drawn,
    // centred in the space above the footer.
    if (spriteBank[70].getHeight() > y)
    {
      int h = spriteBank[44].getHeight() * 2;
      h += (screenHeight - h - arrowHeight - spriteBank[70].getHeight()) / 2;
      spriteBank[70].draw(10, h, 0);
      return;
    }
    drawMenuHeader();
    y = screenHeight - arrowHeight - 47;
    y -= spriteBank[44].getHeight() * 2;
    // If it fits only without the second block, the header is kept and the image is centred below
    // y 47.
    if (spriteBank[70].getHeight() > y)
    {
      int h = 47 + (screenHeight - 47
          - arrowHeight - spriteBank[70].getHeight()) / 2;
      spriteBank[70].draw(10, h, 0);
      return;
    }
    spriteBank[44].draw(10, 47, 0);
    y = 47 + spriteBank[44].getHeight() * 2;
    spriteBank[3].draw(10, y, Graphics.LEFT | Graphics.VCENTER);
    // Otherwise the image goes below the two blocks, with the gap capped at 15 px (40 scaled).
    int gap = (screenHeight - y - arrowHeight - spriteBank[70].getHeight()) / 2;
    if (gap > scaleToScreen(40)) gap = scaleToScreen(40);
    spriteBank[70].draw(10, y + gap, 0);
  }

  // Maps taps on the soft key areas to the corresponding keys.
  public final void checkSoftKeys()
  {
    // A tap sets the same flags and key code as a key press: keyCode -7 for the right key and -6
    // for the left. keyCode -5 also counts as the middle key.
    if (engine.pointerPressedIn(screenWidth - 40 - 25, engine.screenHeight - arrowHeight, 50, arrowHeight))
    {
      backKeyPressed = true;
      engine.keyAction = 6;
      engine.keyCode = -7;
    }
    if (engine.pointerPressedIn(15, engine.screenHeight - arrowHeight, 50, arrowHeight))
    {
      m_middleKeyPressed = true;
      engine.keyAction = 5;
      engine.keyCode = -6;
    }
    if (engine.keyCode == -6 || engine.keyCode == -5) m_middleKeyPressed = true;
    if (engine.keyCode == -7) backKeyPressed = true;
  }

  /**
   * Adds a piece followed by a carriage return. buildXmlPayload sets xml to "" before the first
   * call, since += on a null String would start the text with "null".
   */
  public final void appendXml(String xml)
  {
    this.xml += xml + '\r';
  }

  // Escapes characters that would break the XML markup.
  private static String escapeXml(final String text)
  {
    if (text == null) return text;
    final StringBuffer sb = new StringBuffer();
    for (int i = 0; i < text.length(); i++)
    {
      final char c = text.charAt(i);
      switch (c)
      {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&apos;");
          break;
        default:
          sb.append(c);
          break;
      }
    }
    return sb.toString();
  }

  /**
   * Builds the registration XML from the form state into xml. It must run after the form fields
   * are filled, because it reads every buffer directly.
   */
  public final void buildXmlPayload()
  {
    xml = "";
    String title = "";
    // Titles 0..3 map to names; any other value leaves the element empty.
    switch (this.title)
    {
      case 0:
        title = "Mr";
        break;
      case 1:
        title = "Mrs";
        break;
      case 2:
        title = "Miss";
        break;
      case 3:
        title = "Ms";
        break;
      default:
        break;
    }
    firstName = engine.toText(firstNameChars);
    lastName = engine.toText(lastNameChars);
    String birthdayStr1 = "";
    // The DDMMYYYY digits d1 d2 m1 m2 y1 y2 y3 y4 are reordered to y1y2y3y4-m1m2-d1d2.
    birthdayStr1 += birthdayChars[4] + "" + birthdayChars[5] + "" + birthdayChars[6] + "" + birthdayChars[7];
    birthdayStr1 += "-" + birthdayChars[2] + "" + birthdayChars[3];
    birthdayStr1 += "-" + birthdayChars[0] + "" + birthdayChars[1];
    birthdayStr = birthdayStr1;
    email = engine.toText(emailChars);
    phoneNumber = engine.toText(phoneNumberChars);
    // Country code and promo code come from menuImages groups 2 and 3 for the chosen country.
    menuImages.selectEntry(country, 2);
    final String countryCode = engine.toText(menuImages.decodeBuffer);
    menuImages.selectEntry(country, 3);
    final String promoCode = engine.toText(menuImages.decodeBuffer);
    String s = "";
    final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    now.setTime(new Date());
    // The time is taken in GMT, as its Z says. Calendar.MONTH is zero-based, hence + 1. HOUR is 0..11
    // and AM_PM is 0 or 1, so the sum spans 0..23; 3 PM gives 3 + 12 = 15. Each part below is
    // zero-padded to two digits.
    final int fullYear = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1, day = now.get(Calendar.DATE), hour = now.get(Calendar.HOUR) + 12 * now.get(Calendar.AM_PM), minute = now.get(Calendar.MINUTE), second = now.get(Calendar.SECOND);
    s += fullYear + "-";
    if (month < 10) s += "0";
    s += month + "-";
    if (day < 10) s += "0";
    s += day + "T";
    if (hour < 10) s += "0";
    s += hour + ":";
    if (minute < 10) s += "0";
    s += minute + ":";
    if (second < 10) s += "0";
    s += second + "Z";
    final String fileDate = s;
    // One header with the file date and a record count of 1, then one Consumer element.
    appendXml("<?xml version=\"1.0\" encoding=\"UTF-8\" ?> ");
    appendXml("<ConsumerExtract>");
    appendXml("<FileHeader>");
    appendXml("<FileDate>" + fileDate + "</FileDate>");
    appendXml("<ProxyAppID>PROXY_APP_ID</ProxyAppID>");
    appendXml("<NumberOfRecords>" + 1 + "</NumberOfRecords>");
    appendXml("</FileHeader>");
    appendXml("<Consumer>");
    appendXml("<Title>" + title + "</Title>");
    appendXml("<FirstName>" + escapeXml(firstName) + "</FirstName>");
    appendXml("<LastName>" + escapeXml(lastName) + "</LastName>");
    appendXml("<DOB>" + birthdayStr + "</DOB>");
    appendXml("<Address>");
    appendXml("<CountryCode>" + countryCode + "</CountryCode>");
    appendXml("</Address>");
    appendXml("<EmailAddress>" + escapeXml(email) + "</EmailAddress>");
    appendXml("<Phone>");
    appendXml("<PhoneNumber>" + escapeXml(phoneNumber) + "</PhoneNumber>");
    appendXml("<PhoneType>" + 3 + "</PhoneType>");
    appendXml("</Phone>");
    appendXml("<PromoCode>" + promoCode + "</PromoCode>");
    appendXml("<OptInPreference>");
    // Two opt-in entries: channel 1 carries the SMS flag and channel 2 the email flag, each as
    // response 1 when set and 2 when not.
    appendXml("<BrandID>10</BrandID>");
    appendXml("<CommChannelID>1</CommChannelID>");
    if (doHaveToReceiveSMS) appendXml("<ConsumerResponse>1</ConsumerResponse>");
    else appendXml("<ConsumerResponse>2</ConsumerResponse>");
    appendXml("</OptInPreference>");
    appendXml("<OptInPreference>");
    appendXml("<BrandID>10</BrandID>");
    appendXml("<CommChannelID>2</CommChannelID>");
    if (doHaveToReceiveEmails) appendXml("<ConsumerResponse>1</ConsumerResponse>");
    else appendXml("<ConsumerResponse>2</ConsumerResponse>");
    appendXml("</OptInPreference>");
    appendXml("<CreatedTime></CreatedTime>");
    appendXml("</Consumer>");
    appendXml("</ConsumerExtract>");
  }

  /**
   * Measures the frame delta and clamps it to 0..100 ms, so a 250 ms pause counts as 100. It then
   * resets the clip to the engine's drawing area.
   */
  public final void updateTiming()
  {
    timeCounter++;
    final long timer = System.currentTimeMillis();
    frameDelta = (int) (timer - previousFrameTime);
    if (frameDelta < 0) frameDelta = 0;
    if (frameDelta > 100) frameDelta = 100;
    previousFrameTime = timer;
    elapsedTime += (frameDelta);
    final int FRAME_TIME = 1000;
    // Once the total passes 1000 ms it drops to 0 and the overshoot is discarded.
    if (elapsedTime > FRAME_TIME) elapsedTime = 0;
    GameDisplay.setClip(engine.areaX, engine.areaY, engine.areaWidth, engine.areaHeight);
  }

  /**
   * Per-frame entry point. While loading it runs one load step and draws progress; afterwards it
   * reads input, runs the current screen and draws the footer.
   */
  public final void paintFrame()
  {
    engine.setViewport(0, 0, engine.screenWidth, engine.screenHeight);
    if (loading)
    {
      // Each loading frame resets mode to 0 and then, after drawing progress, chooses birth entry
      // when no registration was read and the splash otherwise. The mode chosen on the last
      // loading frame is where normal frames begin.
      engine.frameTime = 200L;
      setMode(0);
      if (loadNext())
      {
        loading = false;
      }
      if (loadStep > 0)
      {
        doDrawLoading();
        if (!registeredInRecordStore)
        {
          setMode(GS_BIRTH_ENTRY);
          return;
        }
        setMode(GS_SPLASH);
      }
      return;
    } else
    {
      updateTiming();
      frameCount++;
      // Frames with a counter of 0 or 1 mod 4 are true and 2 or 3 are false, giving a four-frame
      // blink.
      tick = (frameCount % 4) < 2;
      clearScreen();
      // The key flags are cleared before checkSoftKeys so that each press acts for one frame only.
      backKeyPressed = false;
      m_middleKeyPressed = false;
      checkSoftKeys();
      switch (mode)
      {
        case GS_MAIN_MENU:
          doMenu();
          break;
        case GS_SPLASH:
          doSplash();
          splashShownLast = true;
          break;
        case GS_MAIN_PLAY:
          doPlayer();
          splashShownLast = false;
          break;
        case GS_INFO:
          doMessage();
          break;
        case GS_BIRTH_ENTRY:
          // Birth entry and the form return false while a platform input is active; the frame then
          // ends without drawing the footer.
          if (!doBirth()) return;
          break;
        case GS_DETAILS_FORM:
          if (!doForm()) return;
          break;
        case GS_RESULT:
          drawLogo();
          doResult();
          break;
        case GS_SELECT_OPTION:
          doPickerOption();
          break;
        default:
          break;
      }
      drawFooter();
    }
  }
}
