/*
 * Runs the application's top-level screen: it loads images and text, shows a loading bar, the
 * splash frames and an intro text, then loops at roughly 100 ms per frame until the exit state.
 * The static gameState is shared by updateGame, onPaint and processEvents; in the menu state
 * updateGame runs the blocking main menu, which launches the editor or gallery screens and returns
 * to the loop when its choices end. Saved avatars live in three parallel static arrays that
 * loadGallery and saveGallery move to and from the "galleryData" record store. Cached images are
 * acquired from one RefCache and must be released through it and nulled, because drawing and
 * reloading test these fields for null.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Game extends BaseScreen
{
  /**
   * Also the sentinel that ends the do-while in runMainMenu: any case that sets choice to -1000
   * leaves the menu.
   */
  private static final int MENU_QUIT = -1000;
  /**
   * Pairs by index with MAIN_MENU_CODES: each text id is shown as a menu item and the code in the
   * same position is what runMainMenu's switch receives.
   */
  private static final int[] MAIN_MENU_TEXTS = {15, 9, 8, 10};
  private static final int[] MAIN_MENU_CODES = {0, 8, 7, MENU_QUIT};
  public static final int[] EDITOR_MENU_TEXTS = {18, 9, 10};
  public static final int[] EDITOR_MENU_CODES = {3, 8, MENU_QUIT};
  public static final int[] GALLERY_MENU_TEXTS = {22, 23, 10};
  public static final int[] GALLERY_MENU_CODES = {10, 11, MENU_QUIT};
  public static final int[] YES_NO_OPTIONS = {5, 6};
  public static final int[] SIZE_OPTIONS = {27, 28, 29};
  private static String[] mainMenuItems;
  private static int[] mainMenuCodes;
  /**
   * Holds one of the STATE_* values; onEnter's loop stops once it becomes STATE_EXIT.
   */
  private static int gameState;
  private static final int STATE_LOADING = 0;
  private static final int STATE_SHOW_TEXT = 1;
  private static final int STATE_SPLASH_SCREEN = 2;
  private static final int STATE_BLINK_SCREEN = 4;
  private static final int STATE_MENU = 5;
  private static final int STATE_EXIT = 7;
  private static final int STATE_INITIALIZE = 3;
  public static RefCache cacheFactory;
  public static ImageLoader splashBitmap;
  public static ImageLoader systemIconsBitmap;
  public static ImageLoader coverBitmap;
  public static ImageLoader titleBitmap;
  public static ImageLoader cornerBitmap;
  public static ImageLoader logoBitmap;
  public static ImageLoader clockBitmap;
  public static ImageLoader checkBitmap;
  public static ImageLoader loadingBitmap;
  public static ImageLoader waitBitmap;
  private int aniSplashStep;
  private int[] aniSplash;
  public static int CONTENT_WIDTH;
  public static int CONTENT_HEIGHT;
  public static int ACTIONS_Y;
  private static String loadingText;
  private boolean blinkPressAnyKey;
  private int dPressAnyKeyBlink;
  private int dPressAnyKeyBlinkCounter;
  /**
   * While true the main loop skips all frame work and onPaint draws only the splash screen.
   */
  public static boolean splashScreenPending;
  public static boolean waitFrame;
  /**
   * savedNames, savedParams and savedColors are parallel: entry i of each describes the same saved
   * avatar, with a 9 by 14 parameter grid and 16 colours.
   */
  public static String[] savedNames;
  public static int[][][] savedParams;
  public static int[][] savedColors;
  public static int puzzleH;
  // bytes one saved avatar takes in the store: name (UTF, up to 15 chars), int[9][14] params, int[16] colours
  public static final int bytesPerEntry = 2 + 15 + 9 * 14 * 4 + 16 * 4;
  public static String email;
  /**
   * Palette indices into PuzzleEditor.colorPalette, reset to their defaults by each
   * createDefaultColors call.
   */
  public static int colorSlot0;
  public static int colorSlot4;
  public static int colorSlot6;
  public static int colorSlot3;
  public static int colorSlot7;
  public static int colorSlot8;
  public static int colorSlot2;
  public static int colorSlot9;
  public static int colorSlot11;
  public static int colorSlot13;
  public static int colorSlot15;

  public final void onEnter() throws Exception {
    try {
      splashScreenPending = false;
      gameState = STATE_INITIALIZE;
      // Order matters: initLayout reads the border images loaded here, and resetState needs
      // titleBitmap, which only loadMenuResources (through loadCoverResources) loads.
      loadStartupResources();
      initLayout();
      gameState = STATE_LOADING;
      loadMenuResources();
      resetState();
      busy = true;
      // 16777215 is 0xFFFFFF, white, used for every transition and blank screen here.
      GameUtils.fadeIn(this, 16777215);
      gameState = STATE_SPLASH_SCREEN;
      splashScreen();
      GameUtils.fadeIn(this, 16777215);
      cacheFactory.release(splashBitmap);
      FrameDelay.markTime();
      gameState = STATE_SHOW_TEXT;
      loadingText = TextUtil.wrapText(TextUtil.getText(0, 0), CONTENT_WIDTH);
      GameUtils.fadeOut(this, 16777215);
      refreshDisplay();
      FrameDelay.delay(2000L);
      GameUtils.fadeIn(this, 16777215);
      gameState = STATE_MENU;
      // Each pass marks the time first so sleepUntilFrame pads the work to 100 ms; in the menu
      // state updateGame blocks inside runMainMenu until the menu loop ends.
      do {
        if (!splashScreenPending) {
          FrameDelay.markTime();
          updateGame();
          processEvents();
          SlotTable.releaseDone();
          refreshDisplay();
          FrameDelay.sleepUntilFrame(100);
        }
      } while (gameState != STATE_EXIT);
      FrameDelay.markTime();
      aniSplashStep = 0;
      refreshDisplay();
      releaseAllImages();
      System.gc();
      busy = false;
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
      GameUtils.showMessage(ex.toString(), "Game run");
      busy = true;
      MainCanvas.repaintNow();
      FrameDelay.delay(10000L);
      return;
    }
  }

  private static void loadStartupResources() throws Exception {
    cacheFactory = new RefCache();
    AnimatedPanel.loadBorderImages();
    loadingBitmap = cacheFactory.acquire("loadingImage.is");
    puzzleH = 272;
    TextUtil.applyFont(Constants.fontNames[0]);
    TextUtil.parseText(TextUtil.loadText("txt.stg"));
    loadingText = TextUtil.getText(0, 1);
  }

  private static void loadCoverResources() throws Exception {
    // Loads only when coverBitmap is null, so repeated calls from runMainMenu reload after
    // releaseTransientImages has cleared it.
    if (coverBitmap == null) {
      GameUtils.collectGarbage();
      coverBitmap = cacheFactory.acquire("cover.si");
      titleBitmap = cacheFactory.acquire("title.si");
      cornerBitmap = cacheFactory.acquire("corner.si");
      logoBitmap = cacheFactory.acquire("logo.si");
      waitBitmap = cacheFactory.acquire("pencil.si");
      GameUtils.collectGarbage();
    }
  }

  private void loadMenuResources() throws Exception {
    System.gc();
    gameState = STATE_LOADING;
    // Builds a loading-bar animation centred horizontally: with centerX 120 it starts at x 60, is
    // 120 wide and 4 high, and sits just above the vertical centre.
    aniSplash = GameUtils.createAnimationFrames(MainCanvas.centerX - (MainCanvas.centerX) / 2, MainCanvas.centerY - 4 / 2 - 1, MainCanvas.centerX, 4, GameUtils.adjustBrightness(14267903, -50), 14483456, 10);
    busy = true;
    GameUtils.collectGarbage();
    splashBitmap = cacheFactory.acquire("logo.is");
    checkBitmap = cacheFactory.acquire("menuIcon.si");
    clockBitmap = cacheFactory.acquire("clock.si");
    GameUtils.collectGarbage();
    // Each font is applied in turn, so afterwards the last one is active; later code applies
    // fontNames[0] again before drawing text.
    for (int i = 0; i < Constants.fontNames.length; ++i) {
      TextUtil.applyFont(Constants.fontNames[i]);
    }
    loadCoverResources();
    GameUtils.collectGarbage();
    systemIconsBitmap = cacheFactory.acquire("systemIcons.is");
    // The gallery stays empty until runMainMenu calls loadGallery.
    savedNames = new String[0];
    savedParams = new int[0][0][0];
    savedColors = new int[0][0];
  }

  /**
   * Forces busy on only for the duration of one repaint, then restores the caller's value;
   * waitFrame keeps the passed value afterwards.
   */
  public static void setBusy(final BaseScreen guiBase, final boolean waitFrame) {
    final boolean backupBusy = guiBase.busy;
    guiBase.busy = true;
    Game.waitFrame = waitFrame;
    BaseScreen.refreshDisplay();
    guiBase.busy = backupBusy;
  }

  private static void initLayout() {
    // Keeps a 2-pixel margin on each side: a 240 by 320 clip gives a content area 236 wide and
    // 320*2/3 - 4 = 209 high, with actions placed above the bottom border frame.
    Game.CONTENT_WIDTH = MainCanvas.clipWidth - 2 * 2;
    Game.CONTENT_HEIGHT = MainCanvas.clipHeight * 2 / 3 - 2 * 2;
    Game.ACTIONS_Y = MainCanvas.clipHeight - AnimatedPanel.borderImages.frameHeight(0);
    GameUtils.gcRequests = -1;
    GameUtils.spareCount = 4;
  }

  private void resetState() {
    blinkPressAnyKey = false;
    waitFrame = false;
    dPressAnyKeyBlink = 10;
    initStaticActions();
  }

  private static void initStaticActions() {
    // Scales a side margin to 5 pixels per 240 of width and compares the avatar height available
    // on this screen with the height a 240 by 320 screen would give. On 240 by 320 both formulas
    // match (320 - title height - 230/7 - 5, with 230/7 truncated to 32), so avatarScale is the
    // fixed-point value of one.
    final int actionSide = 5 * MainCanvas.clipWidth / 240;
    final int y0 = 320 - titleBitmap.frameHeight(0) - (240 - 2 * actionSide) / 7 - actionSide;
    Constants.avatarHeight = MainCanvas.clipHeight - titleBitmap.frameHeight(0) - (MainCanvas.clipWidth - 2 * actionSide) / 7 - actionSide;
    Constants.avatarScale = GameUtils.fixedDivide(Constants.avatarHeight, y0);
  }

  /**
   * Entries are inserted at fixed positions: with saved avatars the codes become 0, 1, 2, 8, 7,
   * -1000, and each configured link is slotted in just before the last entry, so one link gives 0,
   * 1, 2, 8, 7, 1000, -1000.
   */
  private static void loadMenuTexts() throws Exception {
    mainMenuItems = GameUtils.mapToStrings(MAIN_MENU_TEXTS, 0);
    mainMenuCodes = MAIN_MENU_CODES;
    // Saved avatars add the gallery entries to the menu
    if (savedParams.length > 0) {
      mainMenuItems = GameUtils.addString(mainMenuItems, 1, TextUtil.getText(0, 16));
      mainMenuCodes = GameUtils.addInt(mainMenuCodes, 1, 1);
      mainMenuItems = GameUtils.addString(mainMenuItems, 2, TextUtil.getText(0, 17));
      mainMenuCodes = GameUtils.addInt(mainMenuCodes, 2, 2);
    }
    // Links configured in the JAD (N-Menu) go before Exit, code 1000 + N
    for (int n = 0; MenuConfig.getMenu(n) != null; ++n) {
      mainMenuItems = GameUtils.addString(mainMenuItems, mainMenuItems.length - 1, MenuConfig.getMenu(n));
      mainMenuCodes = GameUtils.addInt(mainMenuCodes, mainMenuCodes.length - 1, 1000 + n);
    }
  }

  /**
   * Releases the splash, cover and logo images and nulls the fields; drawBackground draws nothing
   * over the fill while coverBitmap is null, and loadCoverResources reloads on the next menu pass.
   */
  private static void releaseTransientImages() {
    if (splashBitmap != null) {
      cacheFactory.release(splashBitmap);
      splashBitmap = null;
    }
    if (coverBitmap != null) {
      cacheFactory.release(coverBitmap);
      coverBitmap = null;
    }
    if (logoBitmap != null) {
      cacheFactory.release(logoBitmap);
      logoBitmap = null;
    }
    System.gc();
  }

  private void releaseAllImages() {
    releaseTransientImages();
    if (titleBitmap != null) {
      cacheFactory.release(titleBitmap);
      titleBitmap = null;
    }
    if (cornerBitmap != null) {
      cacheFactory.release(cornerBitmap);
      cornerBitmap = null;
    }
    if (loadingBitmap != null) {
      cacheFactory.release(loadingBitmap);
      loadingBitmap = null;
    }
    if (waitBitmap != null) {
      cacheFactory.release(waitBitmap);
      waitBitmap = null;
    }
    // The individual releases come first, then the cache is cleared of whatever it still holds.
    cacheFactory.clear();
    System.gc();
  }

  /**
   * Writes the count, then per avatar its name, its parameter grid row by row and its colours,
   * then the email, with an empty string standing in for null. Failures are only printed, so
   * callers cannot tell whether the save happened.
   */
  public static void saveGallery() {
    try {
      MemoryMonitor recordStore;
      if (!(recordStore = new MemoryMonitor("galleryData")).exists()) {
        recordStore.create();
      }
      DataOutputStream dos = new DataOutputStream(new RecordOutputStream(recordStore));
      try {
        // loadGallery always reads exactly 9 by 14 parameters and 16 colours per entry, so the
        // arrays written here must keep that shape or every later entry is read out of step.
        dos.writeInt(savedParams.length);
        for (int i = 0; i < savedParams.length; ++i) {
          dos.writeUTF(savedNames[i]);
          for (int i1 = 0; i1 < savedParams[i].length; ++i1) {
            for (int i2 = 0; i2 < savedParams[i][i1].length; ++i2) {
              dos.writeInt(savedParams[i][i1][i2]);
            }
          }
          for (int i1 = 0; i1 < savedColors[i].length; ++i1) {
            dos.writeInt(savedColors[i][i1]);
          }
        }
        if (email != null) {
          dos.writeUTF(email);
        } else {
          dos.writeUTF("");
        }
      } finally {
        dos.close();
      }
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    }
  }

  /**
   * Without a stored gallery the arrays become empty and email empty. An exception while reading
   * is only printed, leaving any arrays already allocated here partly filled.
   */
  public static void loadGallery() {
    try {
      MemoryMonitor recordStore;
      if ((recordStore = new MemoryMonitor("galleryData")).exists()) {
        DataInputStream dis = new DataInputStream(new RecordInputStream(recordStore));
        try {
          savedNames = new String[dis.readInt()];
          savedParams = new int[savedNames.length][9][14];
          savedColors = new int[savedNames.length][16];
          for (int i = 0; i < savedNames.length; ++i) {
            savedNames[i] = dis.readUTF();
            for (int i1 = 0; i1 < savedParams[i].length; ++i1) {
              for (int i2 = 0; i2 < savedParams[i][i1].length; ++i2) {
                savedParams[i][i1][i2] = dis.readInt();
              }
            }
            for (int i1 = 0; i1 < savedColors[i].length; ++i1) {
              savedColors[i][i1] = dis.readInt();
            }
          }
          email = dis.readUTF();
        } finally {
          dis.close();
        }
      } else {
        savedParams = new int[0][0][0];
        savedColors = new int[0][0];
        savedNames = new String[0];
        email = "";
      }
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    }
  }

  /**
   * Builds a fresh default parameter grid; the second row holds fixed-point ratios from
   * fixedDivide, such as 18/10 for 1.8 in grid[1][0].
   */
  public static int[][] createDefaultParams() {
    final int[][] grid;
    GameUtils.fillArray2D(grid = new int[9][14], 0);
    grid[0][0] = 2;
    grid[0][1] = 1;
    grid[0][7] = 0;
    grid[0][2] = 0;
    grid[0][4] = 0;
    grid[0][5] = 0;
    grid[0][6] = 0;
    grid[0][13] = 1;
    grid[1][0] = GameUtils.fixedDivide(18, 10);
    grid[1][1] = GameUtils.fixedDivide(9, 10);
    grid[1][2] = GameUtils.fixedDivide(1, 4);
    grid[1][3] = GameUtils.fixedDivide(1, 3);
    grid[1][4] = GameUtils.fixedDivide(6, 10);
    grid[1][5] = GameUtils.fixedDivide(7, 10);
    grid[1][6] = GameUtils.fixedDivide(6, 10);
    grid[1][7] = GameUtils.fixedDivide(12, 10);
    grid[1][8] = GameUtils.fixedDivide(12, 10);
    grid[1][9] = GameUtils.fixedDivide(8, 10);
    grid[1][10] = GameUtils.fixedDivide(8, 10);
    grid[1][11] = GameUtils.fixedDivide(8, 10);
    grid[1][12] = GameUtils.fixedDivide(10, 10);
    return grid;
  }

  /**
   * Also resets the static colorSlot fields, so calling it discards any palette indices stored
   * there. Slots 1, 5, 10, 12 and 14 are not taken from the palette but are the colours in slots
   * 0, 4, 9, 11 and 13 darkened by 50.
   */
  public static int[] createDefaultColors() {
    final int[] row;
    GameUtils.fillArray(row = new int[16], 0);
    colorSlot0 = 0;
    colorSlot4 = 6;
    colorSlot2 = 5;
    colorSlot3 = 6;
    colorSlot7 = 6;
    colorSlot8 = 6;
    colorSlot6 = 6;
    colorSlot15 = 49;
    colorSlot9 = 6;
    colorSlot11 = 6;
    colorSlot13 = 6;
    row[0] = PuzzleEditor.colorPalette[colorSlot0];
    row[2] = PuzzleEditor.colorPalette[colorSlot2];
    row[4] = PuzzleEditor.colorPalette[colorSlot4];
    row[3] = PuzzleEditor.colorPalette[colorSlot3];
    row[7] = PuzzleEditor.colorPalette[colorSlot7];
    row[8] = PuzzleEditor.colorPalette[colorSlot8];
    row[6] = PuzzleEditor.colorPalette[colorSlot6];
    row[15] = PuzzleEditor.colorPalette[colorSlot15];
    row[9] = PuzzleEditor.colorPalette[colorSlot9];
    row[11] = PuzzleEditor.colorPalette[colorSlot11];
    row[13] = PuzzleEditor.colorPalette[colorSlot13];
    row[1] = GameUtils.adjustBrightness(row[0], -50);
    row[5] = GameUtils.adjustBrightness(row[4], -50);
    row[10] = GameUtils.adjustBrightness(row[9], -50);
    row[12] = GameUtils.adjustBrightness(row[11], -50);
    row[14] = GameUtils.adjustBrightness(row[13], -50);
    return row;
  }

  /**
   * Only splash frames listed in Constants.splashFrames are shown, each for 2 seconds; with
   * splashFrames 0 and 2, frame 0 appears without a leading transition, frame 1 is skipped and
   * frame 2 is preceded by one.
   */
  private void splashScreen() {
    for (int i = 0; i < splashBitmap.frameCount; ++i) {
      boolean bFound = false;
      for (int i1 = 0; i1 < Constants.splashFrames.length; ++i1) {
        if (i == Constants.splashFrames[i1]) {
          bFound = true;
          break;
        }
      }
      if (bFound) // Valid frame of animation
      {
        if (i > 0) {
          GameUtils.fadeIn(this, 16777215);
        }
        aniSplashStep = i;
        GameUtils.fadeOut(this, 16777215);
        refreshDisplay();
        FrameDelay.delay(2000L);
      }
    }
  }

  /**
   * Frees the transient images before the editor runs, then returns its exit code and selected
   * index; exit code 12 sends runMainMenu to case 12 to edit the saved avatar at that index.
   */
  private int[] runEditor(final int[][] params, final int[] colors, final String name) throws Exception {
    GameUtils.fadeIn(this, 16777215);
    busy = false;
    releaseTransientImages();
    final PuzzleEditor puzzleEditor;
    (puzzleEditor = new PuzzleEditor(params, colors, name)).show();
    final int exitCode = puzzleEditor.exitCode;
    final int scrollIndex = puzzleEditor.selectedIndex;
    SlotTable.reset();
    System.gc();
    TextUtil.applyFont(Constants.fontNames[0]);
    return new int[]{exitCode, scrollIndex};
  }

  /**
   * Constructs the gallery screen and reads its exit code and level index straight after
   * construction.
   */
  private int[] runGallery(final int[][][] params, final int[][] colors, final String[] names) throws Exception {
    busy = false;
    releaseTransientImages();
    final LevelSelectScreen levelSelectScreen;
    final int exitCode = (levelSelectScreen = new LevelSelectScreen(params, colors, names)).exitCode;
    final int scrollIndex = levelSelectScreen.levelIndex;
    return new int[]{exitCode, scrollIndex};
  }

  /**
   * Reloads cover images, the gallery and the menu texts on every call, so newly saved avatars
   * appear. Each switch case sets choice to the next action to run or to -1000; once the loop
   * ends, onEnter's loop calls this again while the state is still STATE_MENU, and stops once a
   * case has set STATE_EXIT.
   */
  private void runMainMenu() throws Exception {
    IDGameProgress.init();
    loadCoverResources();
    loadGallery();
    loadMenuTexts();
    TextUtil.applyFont(Constants.fontNames[0]);
    int scrollIndex = -1;
    gameState = STATE_MENU;
    busy = true;
    int choice = OptionMenu.showMenu(null, mainMenuItems, mainMenuCodes, 1, ACTIONS_Y, CONTENT_WIDTH, CONTENT_HEIGHT, 1, 2, 1, false, 0, -1, 2);
    do {
      switch (choice) {
        case MENU_QUIT:
        // A result of -1 is handled the same as choosing quit.
        case -1:
        {
          TextUtil.applyFont(Constants.fontNames[0]);
          // Index 0 of YES_NO_OPTIONS confirms; either answer ends this menu pass, but only
          // confirming sets STATE_EXIT.
          if (OptionMenu.showMenuValuesFull(TextUtil.getText(0, 4), YES_NO_OPTIONS, 1, ACTIONS_Y, CONTENT_WIDTH, CONTENT_HEIGHT, 1, 2, 0, 0, -1, 2) == 0) {
            gameState = STATE_EXIT;
            choice = -1000;
          } else {
            gameState = STATE_MENU;
            choice = -1000;
          }
          break;
        }

        case 0:
        {
          SlotTable.reset();
          final int[] result;
          // The editor's exit code becomes the next choice, and only exit code 12 carries the
          // editor's selected index along for case 12.
          if ((choice = (result = this.runEditor(createDefaultParams(), createDefaultColors(), null))[0]) == 12) {
            scrollIndex = result[1];
          }
          gameState = STATE_MENU;
          break;
        }

        case 1:
          SlotTable.reset();
          // Picking a saved name chains to case 12 with its index; cancelling, which returns -1,
          // ends the pass.
          if ((scrollIndex = OptionMenu.showMenuIndex(TextUtil.getText(1, 6), savedNames, 1, ACTIONS_Y, CONTENT_WIDTH, CONTENT_HEIGHT, 1, 2, 1, 0, -1, 2)) != -1) {
            choice = 12;
          } else {
            choice = -1000;
          }
          gameState = STATE_MENU;
          break;

        case 2:
        {
          SlotTable.reset();
          // With no saved avatars the gallery entry opens the editor on defaults, as case 0 does.
          if (savedParams.length > 0) {
            final int[] result;
            choice = (result = this.runGallery(savedParams, savedColors, savedNames))[0];
            scrollIndex = result[1];
          } else {
            final int[] result;
            if ((choice = (result = this.runEditor(createDefaultParams(), createDefaultColors(), null))[0]) == 12) {
              scrollIndex = result[1];
            }
          }
          gameState = STATE_MENU;
          break;
        }

        case 7:
        {
          TextUtil.applyFont(Constants.fontNames[0]);
          String version = "V." + AppLink.midlet.getAppProperty("MIDlet-Version");
          version += "~" + TextUtil.getText(0, 11);
          ScrollBox.showFullDialog(TextUtil.getText(0, 8), version, MainCanvas.centerX, ACTIONS_Y, CONTENT_WIDTH, CONTENT_HEIGHT, 0, 2, 0, true, -1, -1, 0);
          gameState = STATE_MENU;
          choice = -1000;
          break;
        }

        case 8:
        {
          TextUtil.applyFont(Constants.fontNames[0]);
          ScrollBox.showFullDialog(TextUtil.getText(0, 9), TextUtil.getText(0, 30), MainCanvas.centerX, ACTIONS_Y, CONTENT_WIDTH, CONTENT_HEIGHT, 0, 2, 0, true, -1, -1, 0);
          gameState = STATE_MENU;
          choice = -1000;
          break;
        }

        case 12:
        {
          SlotTable.reset();
          // the editor changes copies: the gallery keeps what was saved
          final int[][] grid = new int[9][14];
          GameUtils.copyArray2D(savedParams[scrollIndex], grid);
          final int[] row = new int[16];
          GameUtils.copyArray(savedColors[scrollIndex], row);
          final int[] result;
          // Edits the copies under the saved name, and again chains to case 12 when the editor
          // exits with 12.
          if ((choice = (result = this.runEditor(grid, row, savedNames[scrollIndex]))[0]) == 12) {
            scrollIndex = result[1];
          }
          gameState = STATE_MENU;
          break;
        }

        default:
          break;
      }
      // Codes from 1000 up ask to open a platform URL
      if (choice >= 1000) {
        // The link index is the code minus 1000, so 1001 uses the second configured message and
        // URL; a successful platform request ends the application loop, while declining or a
        // failed request keeps the menu state.
        final int messageIndex = choice - 1000;
        TextUtil.applyFont(Constants.fontNames[0]);
        if (OptionMenu.showMenuValues(MenuConfig.getMessage(messageIndex), YES_NO_OPTIONS, MainCanvas.centerX, ACTIONS_Y, CONTENT_WIDTH, CONTENT_HEIGHT, 0, 2, 0) == 0) {
          if (FrameDelay.openPlatformUrl(MenuConfig.getUrl(messageIndex))) {
            gameState = STATE_EXIT;
          } else {
            gameState = STATE_MENU;
          }
        }
        choice = -1000;
      }
    } while (choice != -1000);
  }

  /**
   * Only the blink and menu states do work here: the blink flag flips each time the counter
   * reaches a multiple of dPressAnyKeyBlink, which with 10 frames of about 100 ms is about once a
   * second.
   */
  private void updateGame() throws Exception {
    switch (gameState) {
      case STATE_INITIALIZE:
      case STATE_SHOW_TEXT:
      case STATE_LOADING:
      case STATE_EXIT:
      case STATE_SPLASH_SCREEN:
        return;

      case STATE_BLINK_SCREEN:
        if (++dPressAnyKeyBlinkCounter % dPressAnyKeyBlink != 0) {
          break;
        }
        dPressAnyKeyBlinkCounter = 0;
        blinkPressAnyKey = !blinkPressAnyKey;
        break;

      case STATE_MENU:
        runMainMenu();
        break;
    }
  }

  /**
   * Resets the clip to the full screen and fills it, then draws the cover, title and logo only
   * while the cover images are loaded.
   */
  private static void drawBackground(final Graphics g) {
    g.setClip(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
    GameUtils.fillScreen(g, 14267903);
    if (coverBitmap != null) {
      coverBitmap.drawFrame(g, 0, MainCanvas.centerX, MainCanvas.centerY, -16777213, 0);
      titleBitmap.drawFrame(g, 0, 1, 1, -16777196, 0);
      logoBitmap.drawFrame(g, 0, MainCanvas.clipWidth - 1, MainCanvas.clipHeight - systemIconsBitmap.frameHeight(0) - 2, -16777176, 0);
    }
  }

  public final void onPaint(final Graphics g) throws Exception {
    // An active message replaces the whole frame; otherwise the state's screen is drawn, then the
    // transition and any message over it.
    if (GameUtils.messageActive) {
      GameUtils.drawMessage(g);
      return;
    }
    if (!splashScreenPending) {
      switch (gameState) {
        case STATE_LOADING:
        {
          GameUtils.drawLoadingScreen(g, aniSplash, GameUtils.gcRequests, GameUtils.spareCount, 14267903);
          break;
        }

        case STATE_SHOW_TEXT:
        {
          GameUtils.fillScreen(g, 16777215);
          TextUtil.drawText(g, MainCanvas.centerX, MainCanvas.centerY, -16777213, loadingText);
          break;
        }

        case STATE_SPLASH_SCREEN:
        {
          GameUtils.fillScreen(g, 16777215);
          splashBitmap.drawFrame(g, aniSplashStep, MainCanvas.centerX, MainCanvas.centerY, -16777213, 0);
          break;
        }

        case STATE_INITIALIZE:
        {
          GameUtils.fillScreen(g, 16777215);
          break;
        }

        case STATE_MENU:
        {
          drawBackground(g);
          break;
        }

        case STATE_BLINK_SCREEN:
        {
          drawBackground(g);
          if (blinkPressAnyKey) {
            TextUtil.resetStyle();
            TextUtil.drawText(g, MainCanvas.centerX, MainCanvas.clipHeight - 3, -16777183, TextUtil.getText(0, 2));
          }
          break;
        }

        case STATE_EXIT:
        {
          g.setColor(0);
          g.fillRect(0, 0, MainCanvas.clipWidth, MainCanvas.clipHeight);
          break;
        }
      }

      GameUtils.drawTransition(g);
      if (GameUtils.messageActive) {
        GameUtils.drawMessage(g);
      }
    } else {
      GameUtils.drawSplashScreen(g);
    }
  }

  /**
   * Each SlotTable row holds a key code, a state and a counter: state -1002 advances the counter,
   * and state -1003 with key code 20 or 53 moves the blink screen to the menu before the table is
   * reset.
   */
  public static void processEvents() throws Exception {
    for (int tableIndex = 0; tableIndex < SlotTable.slots.length; ++tableIndex) {
      final int keyCode = SlotTable.slots[tableIndex][0];
      final int tableState;
      if ((tableState = SlotTable.slots[tableIndex][1]) == -1002) {
        ++SlotTable.slots[tableIndex][2];
      } else if (tableState == -1003) {
        if (keyCode == 20 || keyCode == 53) {
          if (gameState == STATE_BLINK_SCREEN) {
            gameState = STATE_MENU;
          }
        }
        SlotTable.reset();
      }
    }
  }

  /**
   * Key presses are only recorded in SlotTable here; processEvents acts on them during the next
   * frame of the main loop.
   */
  public final void onKey(final int keyCode) {
    SlotTable.acquire(keyCode);
  }

  public final void onKeyRepeat(final int keyCode) {
    SlotTable.markDone(keyCode);
  }
}
