/*
 * Runs a tile-scrolling action game on a fixed 128 by 128 canvas. The constructor sets up fonts,
 * loads shared text, the help lines and the companion frame tables, then starts a thread whose run
 * loop calls updateGame, repaint and serviceRepaints about every 80 ms. Both updateGame and paint
 * switch on the static gameState, so each screen (splash, title menu, help, settings, level
 * loading, play, dialog, victory, purchase popups) is a pair of branches, and moving between
 * screens means assigning gameState. Key events only set and clear bits in currentKeys, which
 * updateKeys turns into edge-triggered presses once per frame. Level layers, sprites and images
 * are loaded in stages while gameState is 6 and dropped by releaseLevel, so every load path needs
 * a matching release before the next level.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that is also the Runnable for its own game thread. Nearly all game state is held in
 * static fields, so every instance would read and write one shared session; paint and updateGame
 * both depend on those fields agreeing with gameState.
 */
public final class StoneGameCanvas extends Canvas implements Runnable {
    /**
     * One pixel counter shared by drawScrollingText, drawMarquee and the dialog code. Drawing a
     * marquee and a scrolling text in the same frame would advance the same value, so callers
     * reset it to 0 whenever they start a new text.
     */
    public static int scrollOffset = 0;
    /**
     * Cleared by drawScrollingText once the whole text has crawled past its limit; states 18 and
     * 19 in updateGame wait for it to become false before moving on, and it is set back to true
     * before each new scrolling screen.
     */
    public static boolean textScrolling = true;
    public Image headImage;
    /**
     * Rows of five values read from head.bin; the drawing code uses entries 1 and 2 as the source
     * x and y inside headImage and entries 3 and 4 as the frame width and height.
     */
    public int[][] headFrames;
    /**
     * Same five-value layout as headFrames but read from daoju1.bin; drawStatusIcons uses rows 1
     * and 2 to cut the speed and power icons out of spriteImages[9].
     */
    public int[][] itemFrames;
    /**
     * dialogIndex selects the conversation of the current level (0 before play, 1 after the
     * enemies are cleared) and dialogSentence the sentence inside it. charIndex is where the
     * visible page starts in that sentence, visibleChars how many characters the page shows, and
     * charsPerLine comes from prepareDialogText; all are reset together when a dialog ends.
     */
    public static int dialogIndex = 0;
    public static int dialogSentence = 0;
    public static int charsPerLine = 0;
    public static int charIndex = 0;
    public static int visibleChars = 0;
    /**
     * Pixel sizes of the four dialog frame pieces, measured from the images in prepareDialogText
     * every time a dialog page is prepared, so they stay valid only while those images are loaded.
     */
    public int dialogCornerLeftWidth;
    public int dialogEdgeTopWidth;
    public int dialogTileWidth;
    public int dialogCornerRightWidth;
    public int dialogCornerLeftHeight;
    public int dialogEdgeHeight;
    public int dialogCornerRightHeight;
    /**
     * Recomputed at the start of each drawDialogBox call from the screen width and the frame piece
     * widths.
     */
    public int dialogTileCount;
    public Image jumpOverImage;
    public Image dialogCornerLeftImage;
    public Image dialogEdgeTopImage;
    public Image dialogTileImage;
    public Image dialogCornerRightImage;
    /**
     * Maps a dialog speaker type minus one to a row of headFrames, so type 1 draws row 1, type 2
     * row 3 and type 6 row 4; the same row gives both the clip size and the source offset of the
     * portrait.
     */
    public int[] headFrameMap = new int[]{1, 3, 5, 2, 0, 4};
    /**
     * Set by drawDialog once a speaker on that side has spoken, so the box keeps being drawn for
     * later sentences; both are cleared only when the dialog ends or is skipped.
     */
    public boolean showTopDialog;
    public boolean showBottomDialog;
    /**
     * While hintActive is true, drawStatusIcons shows textStrings[15 + hintIndex] for hintIndex 1
     * to 4 and clears the flag after 20 painted frames.
     */
    public static boolean hintActive = false;
    /**
     * Set when a monster's death roll selects an item and cleared as soon as the dropped item
     * sprite has been built.
     */
    public static boolean dropPending = false;
    public static int hintIndex = 0;
    /**
     * Set when a revive purchase succeeds in updateBuyDialog; the hero's own revived flag is set
     * at the same time.
     */
    public static boolean purchased = false;
    /**
     * Scratch array rebuilt by removeNullSprites each time it removes a slot.
     */
    public static GameSprite[] tempSprites = null;
    /**
     * Rows of three bytes from the optional object block of the mid map file; column 0 is the
     * object type, 1 the tile row and 2 the tile column, as read by drawObjectsAtOffset and
     * loadGroundImages.
     */
    public byte[][] objectMap;
    /**
     * Midpoint of the first camera range, computed in loadLevel; updateCameraLimit sets
     * scrollLocked once the hero passes it.
     */
    public static int scrollThreshold;
    public Player bgm;
    /**
     * playTrack does nothing while this is false; the settings screen and the end of the intro
     * splash set it.
     */
    public static boolean soundEnabled = false;
    /**
     * Last track number requested through playTrack; levelMusicId holds the level number passed
     * with track 5, so toggleSound can restart the right background music while a game is paused.
     */
    public static int musicId = 0;
    public static int levelMusicId = 0;
    /**
     * Help scroll position in whole lines, from 0 down to 5 - helpLineCount; drawHelpScreen adds
     * it to each line's slot.
     */
    public static int helpScrollOffset = 0;
    /**
     * About screen scroll position in lines, kept between minScrollOffset and 0 by updateGame.
     */
    public static int creditsScrollOffset = 0;
    /**
     * Lowest creditsScrollOffset, computed in initScreen from how many lines fit above the bottom
     * button area.
     */
    public static int minScrollOffset = 0;
    public Vector helpLines;
    public static int helpLineCount = 0;
    /**
     * Screen positions of the two settings options, filled in initScreen; settingsIndex picks the
     * row where the arrow is drawn.
     */
    private int[][] settingsPositions;
    /**
     * 0 selects sound on and 1 sound off; toggleSound acts on it after every change.
     */
    public static int settingsIndex = 0;
    /**
     * Pause menu cursor, wrapping in 0..4; drawMenuBox draws the highlight at this row.
     */
    public static int subMenuIndex = 0;
    /**
     * Title menu cursor, wrapping in 0..6, and also the index into menuItemImages for the picture
     * drawn in the title box.
     */
    public static int mainMenuIndex = 0;
    /**
     * Grows by one per painted frame up to 6 so the level list appears one row at a time.
     */
    public static int levelRowsShown = 0;
    public static boolean saveSucceeded = false;
    /**
     * Bounds of the level select cursor. maxSelectableLevel starts at 4 but loadProgress replaces
     * it with the stored level, so the list only offers levels up to the saved one; currentLevel
     * starts at the lower bound.
     */
    public static byte minSelectableLevel = 1;
    public static byte currentLevel = minSelectableLevel;
    public static byte selectedLevel = 1;
    public static byte maxSelectableLevel = 4;
    /**
     * Frame counter shared by the timed states 3, 10, 16, 17 and 26; each branch resets it when it
     * leaves, because the next state reuses the same counter.
     */
    private int stateTimer;
    /**
     * True while the background purchase thread is running; updateBuyDialog waits for it to clear
     * before reading purchaseResult.
     */
    private boolean purchasePending;
    /**
     * Result of the last purchase; updateBuyDialog treats 0 as success and any other value as
     * failure.
     */
    private byte purchaseResult;
    public PurchaseManager purchaser;
    /**
     * Lines of the modal popup. While non-null, paint overlays them, and updateBuyDialog uses null
     * to know the purchase thread has finished and no message is showing.
     */
    public String[] popupMessages;
    /**
     * Distinguish what a purchase popup is for; with both false the popup is the revive offer
     * opened after the hero dies.
     */
    public boolean healthPurchaseRequested;
    public boolean magicPurchaseRequested;
    public String controlHint = "按 0 键增加生命值；按 7 键增加魔法值";
    public static int stageNumber = 0;
    /**
     * False while the opening wipe of a level is running; updateGame skips input and sprite
     * updates in state 10 until paint sets it true.
     */
    public boolean transitionDone;
    public Image menuBoxCorner;
    public Image menuBoxEdge;
    public GameSprite menuHero;
    public Image cloudImage;
    private Image victoryImage;
    /**
     * Grows by 4 pixels per painted frame during the level opening wipe and the victory wipe, and
     * is reset when each wipe finishes or a new level starts.
     */
    public int wipeProgress;
    private Image endImage;
    public Image heroHeadImage;
    public Image bloodBarImage;
    /**
     * Boss health bar state, refreshed by drawHud from whichever active sprite is in its fighting
     * action; bossBarSlot is both a headFrames row and the portrait shown.
     */
    public boolean bossBarVisible;
    public int bossBarSlot;
    public int bossCurrentHp;
    public int bossMaxHp;
    /**
     * Frame counters for the hint text and the power and speed time bars, advanced in
     * drawStatusIcons and cleared whenever a level is left.
     */
    public static int hintTimer = 0;
    public static int powerTimer = 0;
    public static int speedTimer = 0;
    public Image timeBarFrame;
    public Image timeBarFill;
    public Image okButtonImage;
    public Image backButtonImage;
    /**
     * Name of the record store that holds the single saved progress byte.
     */
    public String recordStoreName = "Stone";
    /**
     * currentKeys holds the bits of keys held down now, previousKeys the bits seen on the last
     * frame and newKeyPresses the bits that went down since then.
     */
    public static int currentKeys = 0;
    public static int newKeyPresses = 0;
    public static int previousKeys = 0;
    /**
     * Set in initScreen; all layout is computed from these, and the level drawing code also
     * assumes the fixed 128 pixel height through MAP_OFFSET_Y.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    /**
     * Hero start tile read from the level map file; initLevelSprites turns them into pixels.
     */
    public int startRow;
    public int startCol;
    /**
     * Spawn groups per checkpoint, each spawn six bytes: column 1 is the kind, 2 the tile row, 3
     * the tile column, and 4 and 5 the row and column where a monster's patrol range ends.
     */
    private byte[][][] enemySpawns;
    /**
     * Decoration entries of three bytes (type, tile row, tile column) from the level map file.
     */
    private byte[][] decorLayer;
    /**
     * Rows of three bytes from the level map file; column 2 is a tile column used to set the
     * camera's left and right bounds.
     */
    public static byte[][] checkpoints = null;
    public static byte checkpointIndex = 0;
    public static boolean scrollLocked = true;
    /**
     * Pixel range the hero and camera are held inside by clampCamera; loadLevel sets the right
     * bound from the first checkpoint and updateCameraLimit raises the left bound.
     */
    public static int cameraMinX = 0;
    public static int cameraMaxX = 0;
    /**
     * Level height in pixels; clampCamera only scrolls vertically when this exceeds the screen
     * height.
     */
    public static int mapPixelHeight;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /**
     * Offsets added to every tile and object position; initScreen computes the vertical one as
     * half the spare height, which is 0 on the 128 pixel screen.
     */
    public static int MAP_OFFSET_Y;
    public static int cameraX;
    public static int cameraY;
    public static int extraOffsetY;
    public static int MAP_OFFSET_X;
    /**
     * Size of the main level layer in tiles, read from the Map file header; they bound the tile
     * loops and the cloud and marquee positions.
     */
    public static int mapCols = 0;
    public static int mapRows = 0;
    /**
     * Size of the mid layer in tiles; clouds and the level 3 objects are spaced once per mid layer
     * width.
     */
    public int midMapCols;
    public int midMapRows;
    /**
     * Tile layers indexed [row][column]; a value of 0 means no tile, and n draws cell n - 1 of the
     * tile sheet.
     */
    private byte[][] backLayer;
    private byte[][] midLayer;
    private byte[][] mainLayer;
    /**
     * Fourth layer of the level Map file; it is not drawn here.
     */
    public static byte[][] solidLayer = null;
    public static Random random = new Random();
    /**
     * The run loop executes frames while gameRunning is true and only leaves its outer loop when
     * exitRequested is set.
     */
    public static boolean gameRunning = true;
    public static boolean exitRequested = false;
    public static Image splashImage = null;
    public static Image introImage = null;
    public static Image tileSheet = null;
    /**
     * Decoration images indexed by (type + 5) % 10, so every object type maps onto one of ten
     * slots.
     */
    public Image[] groundImages = new Image[10];
    /**
     * Strings from words.bin in file order; code uses fixed slots, for example 10 to 12 for
     * settings, 16 to 19 for hints, 22 to 25 for story texts, 28 to 32 for the pause menu and 32 +
     * level for the stage title.
     */
    public static String[] textStrings = new String[50];
    /**
     * Dialog data indexed [level - 1][conversation][sentence]; the type byte chooses the speaker
     * portrait and box side.
     */
    private byte[][][] dialogTypes;
    private String[][][] dialogTexts;
    public static Font menuFont;
    public static Font titleFont;
    public static Font textFont;
    /**
     * Width of one CJK glyph in menuFont; the dialog and scrolling text code uses it as a fixed
     * per-character width to count how many characters fit on a line.
     */
    public static int charWidth;
    public static int lineHeight;
    /**
     * Slot 0 holds the hero (heroIndex) and later slots the spawns of the current checkpoint;
     * removeNullSprites shrinks the array when monsters die.
     */
    public static GameSprite[] sprites = null;
    public static GameSprite bossEffect = null;
    public static GameSprite buddhaEffect = null;
    public static CompanionSprite heroProtector = null;
    public static GameSprite droppedItem = null;
    /**
     * Background clouds for levels 1 and 2, created lazily by updateClouds and cleared by
     * releaseLevel.
     */
    public static GameSprite[] clouds = null;
    /**
     * Frame counter shared by the splash, title and settings screens; the title and settings
     * arrows jiggle when it reaches 3, and the splash screens advance when it passes 20.
     */
    public int blinkCounter;
    /**
     * Advanced by 5 per frame while loading a level; the loading work is done at fixed values of
     * it and the loading bar draws it as a width out of 80.
     */
    public int transitionStep;
    public static int heroIndex = 0;
    /**
     * Starts at 1, but initScreen switches to the splash state 2 before the game thread starts.
     */
    public static int gameState = 1;
    /**
     * State that a dialog or the intro returns to when it ends: 10 resumes play, 16 shows the
     * victory screen and 18 the ending text.
     */
    public static int returnState = 0;
    /**
     * Set when play is paused from state 10 so the settings and level select back actions return
     * to the pause menu instead of the title.
     */
    public static boolean continueEnabled = false;
    /**
     * Twelve image slots shared by all game sprites: 0 renwu, 1 renwu2, 2 guai, 3 boss2, 4 yan, 5
     * renwu3, 6 huoba, 7 box, 8 cloud1, 9 daoju, 10 qipao and 11 shitou, most loaded only when a
     * spawn needs them.
     */
    public static Image[] spriteImages = null;
    /**
     * Per-kind tables. Small kinds use kind - 1 as the index and monsters use kind / 10, so kind 5
     * reads index 4 (hp 300, 54 by 86) and kind 57 reads index 5 (hp 100, 20 by 18); drawHud also
     * reads hpTable for the boss bar maximum.
     */
    public static final int[] hpTable = {200, 250, 200, 1, 300, 100, 100, 100, 100, 100, 120, -1};
    public static final int[] widthTable = {20, 37, 20, 1, 54, 20, 11, 20, 15, 12, 13, 24};
    public static final int[] heightTable = {40, 70, 40, 1, 86, 18, 26, 24, 30, 38, 35, 25};
    /**
     * Index 0 of these sizes the kind-15 spawn.
     */
    public static final byte[] spriteWidthTable = {32, 25, 25, 25, 19, 19};
    public static final byte[] spriteHeightTable = {28, 17, 25, 25, 23, 23};
    private static final byte[] attackTable = {30, 30, 30, 0, 40, 20, 20, 20, 15, 20, 15, -1};
    public static byte[] secondaryTable = {20, 10, 20, -1, 10, 0, 0, 0, 40, 10, 40, -1};
    /**
     * Base names turned into "/name.png" resources by loadImagesByName; slots 2 and 3 are the
     * pulsing side arrows of the title box.
     */
    public Image[] titleImages;
    public String[] titleImageNames = new String[]{"title", "titlebox", "leftside", "rightside"};
    /**
     * One picture per title menu entry, indexed by mainMenuIndex.
     */
    public Image[] menuItemImages;
    public String[] menuItemNames = new String[]{"Start", "Load", "hundredBox", "Set", "Explain", "About", "Exit"};

    /**
     * Order matters: initScreen must set the fonts and charWidth before loadWords wraps the help
     * text with them, and the thread is started last so run sees loaded data. The MIDlet argument
     * is not kept.
     */
    public StoneGameCanvas(MonkeyMIDlet monkeyMIDlet) {
        initScreen();
        loadImages();
        loadWords();
        loadTileData();
        startThread();
    }

    private void startThread() {
        (new Thread(this)).start();
    }

    /**
     * The screen size is fixed at 128 by 128 rather than read from the canvas, so every layout
     * value below is computed for that size.
     */
    private void initScreen() {
        this.setFullScreenMode(true);
        SCREEN_WIDTH = 128;
        System.out.println("SCREEN_WIDTH=" + SCREEN_WIDTH);
        SCREEN_HEIGHT = 128;
        System.out.println("SCREEN_HEIGHT = " + SCREEN_HEIGHT);
        MAP_OFFSET_X = 0;
        // Subtraction binds tighter than the shift, so this is (SCREEN_HEIGHT - 128) / 2, which is
        // 0 here.
        MAP_OFFSET_Y = SCREEN_HEIGHT - 128 >> 1;
        menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        // One wide glyph gives the per-character width used to count characters per line in the
        // dialog and scrolling text code.
        charWidth = menuFont.stringWidth("我");
        lineHeight = menuFont.getHeight();
        this.settingsPositions = new int[2][2];
        // With a 128 pixel screen both options sit at x 59, at y 44 and 84, twenty pixels above
        // and below the centre.
        this.settingsPositions[0][0] = (SCREEN_WIDTH >> 1) - 5;
        this.settingsPositions[0][1] = (SCREEN_HEIGHT >> 1) - 20;
        this.settingsPositions[1][0] = (SCREEN_WIDTH >> 1) - 5;
        this.settingsPositions[1][1] = (SCREEN_HEIGHT >> 1) + 20;
        // The about screen has nine lines and shows (SCREEN_HEIGHT - 20) / lineHeight of them;
        // with a 13 pixel line height 8 fit, giving -(9 - 8) - 1 = -2, so the text can scroll up
        // two lines.
        minScrollOffset = -(9 - (SCREEN_HEIGHT - 20) / lineHeight) - 1;
        // State 2 paints splashImage; drawSplash then moves to state 100 and later to the title.
        gameState = 2;
    }

    /**
     * The two splash pictures are drawn by states 2 and 100 and released by clearSplashImages or
     * releaseImages.
     */
    private static void loadImages() {
        try {
            splashImage = Image.createImage("/b.png");
            introImage = Image.createImage("/c.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * com.bin holds an entry count, then per entry a frame count followed by five bytes per frame;
     * each entry becomes one flat short array of frames * 5 values in CompanionSprite.frameData,
     * so an entry with 3 frames gives 15 shorts.
     */
    private void loadTileData() {
        try {
            InputStream in = this.getClass().getResourceAsStream("/com.bin");
            int count = in.read();
            CompanionSprite.frameData = new short[count][];

            for (int i = 0; i < count; ++i) {
                int frames = in.read();
                CompanionSprite.frameData[i] = new short[frames * 5];

                for (int j = 0; j < frames; ++j) {
                    for (int k = 0; k < 5; ++k) {
                        // InputStream.read returns an unsigned byte in 0..255, or -1 at the end of
                        // the stream, and the value is stored as is.
                        CompanionSprite.frameData[i][j * 5 + k] = (short) in.read();
                    }
                }
            }

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the word list, builds the help page from three of its strings, and leaves helpLines
     * and helpLineCount for drawHelpScreen.
     */
    private void loadWords() {
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/words.bin"));
            boolean reading = true;
            int index = -1;

            try {
                // tag 1 precedes a string, tag 23 ends the list
                while (reading) {
                    // Only tag 23 or an exception ends the loop; a tag other than 1 or 23 consumes
                    // just the tag byte and the loop reads the next one.
                    switch (in.readByte()) {
                        case 1:
                            // index starts at -1 so the first string lands in slot 0; more than
                            // fifty strings would overflow the array and end reading through the
                            // catch below.
                            textStrings[++index] = in.readUTF();
                            break;
                        case 23:
                            reading = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Slot 0 is reused as scratch for the joined help text and set back to null after
            // wrapping, so nothing else may rely on textStrings[0].
            textStrings[0] = unescapeNewlines(textStrings[21] + textStrings[20] + textStrings[37]);
            // Lines are wrapped to 20 pixels less than the screen width and broken after a comma,
            // a period or a newline where possible.
            this.helpLines = wrapText(textStrings[0], menuFont, SCREEN_WIDTH - 20, ",.\n");
            helpLineCount = this.helpLines.size();
            textStrings[0] = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Crawls text upward by 2 pixels per call, splitting it into lines of a fixed character count
     * (width / charWidth) rather than measured widths. With width 108 and 12 pixel glyphs that is
     * 9 characters per line, so a 40 character text gives 4 full lines and 4 leftover characters.
     * Text starts at y = bottom - scrollOffset, just below the bottom edge.
     */
    private static void drawScrollingText(Graphics g, String s, int color, int width, int scrollLimit, int x, int bottom) {
        g.setColor(color);
        g.setFont(menuFont);
        int perLine = width / charWidth;
        int lines = s.length() / perLine;
        int rest = s.length() % perLine;
        // The reset fires once the last line has risen scrollLimit plus the text height above its
        // start; with limit 64, 4 lines and a 13 pixel line height it fires when scrollOffset
        // reaches 114, after 57 calls, and clears textScrolling to signal the end.
        if (scrollOffset - 2 > scrollLimit + lines * lineHeight - 5) {
            scrollOffset = 0;
            textScrolling = false;
        } else {
            scrollOffset += 2;
        }

        for (int j = 0; j < lines * perLine; j += perLine) {
            g.drawSubstring(s, j, perLine, x, bottom - scrollOffset + j / perLine * lineHeight, Graphics.TOP | Graphics.LEFT);
        }

        // Leftover characters that do not fill a whole line are drawn on one more line below the
        // full ones.
        if (rest != 0) {
            g.drawSubstring(s, lines * perLine, rest, x, bottom - scrollOffset + lines * lineHeight, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Draws scrolling text on a brown background, then repaints the upper half brown again so
     * lines disappear when they reach mid-screen; the scroll limit of half the width equals half
     * the height on this square screen.
     */
    private final void drawTextScreen(Graphics g, String text) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(56, 45, 23);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        drawScrollingText(g, text, 0xffffff, SCREEN_WIDTH - 20, SCREEN_WIDTH >> 1, 10, SCREEN_HEIGHT);
        g.setColor(56, 45, 23);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT >> 1);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Loads the portrait sheet and its frame table from head.bin (a count, then five bytes per
     * frame), then the item frame table from daoju1.bin in the same format; item images themselves
     * are loaded elsewhere into spriteImages[9].
     */
    private void loadHeadData() {
        try {
            this.headImage = Image.createImage("/head.png");
            InputStream in = this.getClass().getResourceAsStream("/head.bin");
            int count = in.read();
            this.headFrames = new int[count][5];

            for (int i = 0; i < count; ++i) {
                for (int j = 0; j < 5; ++j) {
                    this.headFrames[i][j] = in.read();
                }
            }
            in.close();

            Image.createImage("/daoju.png");
            InputStream itemIn = this.getClass().getResourceAsStream("/daoju1.bin");
            int itemCount = itemIn.read();
            this.itemFrames = new int[itemCount][5];

            for (int i = 0; i < itemCount; ++i) {
                for (int j = 0; j < 5; ++j) {
                    this.itemFrames[i][j] = itemIn.read();
                }
            }
            itemIn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * dialog.bin starts with a level count; each level has two conversations, each a sentence
     * count followed by pairs of a type byte and a UTF string. The arrays are indexed [level -
     * 1][conversation][sentence].
     */
    private void loadDialogs() {
        try {
            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/dialog.bin"));
            int count = in.read();
            this.dialogTypes = new byte[count][2][];
            this.dialogTexts = new String[count][2][];

            for (int i = 0; i < count; ++i) {
                for (int j = 0; j < 2; ++j) {
                    int sentences = in.read();
                    this.dialogTypes[i][j] = new byte[sentences];
                    this.dialogTexts[i][j] = new String[sentences];

                    for (int k = 0; k < sentences; ++k) {
                        this.dialogTypes[i][j][k] = in.readByte();
                        this.dialogTexts[i][j][k] = in.readUTF();
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the next page of the current sentence, two lines at a time, and moves to the next
     * sentence when the sentence is used up. With 6 characters per line and a 20 character
     * sentence, pages start at 0 (12 chars) and 12 (8 chars); the next call reaches charIndex 20
     * and advances. After the last sentence it resets the counters, restores returnState, frees
     * the dialog images and returns true.
     */
    private final boolean advanceDialog() {
        int length = this.dialogTexts[currentLevel - 1][dialogIndex][dialogSentence].length();
        int pageSize = 2 * charsPerLine;
        charIndex += visibleChars;
        if (charIndex < length) {
            int remaining = length - charIndex;
            if (remaining > pageSize) {
                visibleChars = pageSize;
            } else if (remaining <= pageSize) {
                visibleChars = remaining;
            }
        } else if (charIndex >= length) {
            ++dialogSentence;
            if (dialogSentence > this.dialogTexts[currentLevel - 1][dialogIndex].length - 1) {
                charIndex = 0;
                scrollOffset = 0;
                dialogSentence = 0;
                // Leaving a dialog into the victory state starts the victory music here, because
                // state 16 itself never starts it.
                switch (returnState) {
                    case 16:
                        musicId = 0;
                        this.playTrack(2, -1);
                        break;
                    default:
                        break;
                }

                // Dropping held keys keeps a key pressed during the dialog from acting on the
                // restored state.
                currentKeys = 0;
                this.clearDialogSprite();
                gameState = returnState;
                this.clearDialogImages();
                this.showTopDialog = false;
                this.showBottomDialog = false;
                return true;
            }

            // Loads the next sentence's first page and resets charIndex to 0.
            this.prepareDialogText();
        }

        return false;
    }

    /**
     * Draws one dialog frame along the top or bottom edge from the corner, edge and tile images.
     * The green band behind it is skipped when returnState is 10, because the opening dialog
     * screen already fills the whole screen green.
     */
    private final void drawDialogBox(Graphics g, boolean top) {
        // One tile more than the space left by the three fixed pieces would need, so the last tile
        // overlaps rather than leaving a gap; for example (128 - (24 + 30 + 24)) / 10 + 1 = 6
        // tiles.
        this.dialogTileCount = (SCREEN_WIDTH - (this.dialogCornerLeftWidth + this.dialogEdgeTopWidth + this.dialogCornerRightWidth)) / this.dialogTileWidth + 1;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int d;
        if (top) {
            if (returnState != 10) {
                g.setColor(141, 198, 63);
                g.fillRect(0, 0, SCREEN_WIDTH, this.dialogEdgeHeight + 5);
            }

            g.setColor(0, 89, 81);
            g.fillRect(this.dialogCornerLeftWidth, 3, SCREEN_WIDTH - this.dialogCornerLeftWidth, this.dialogEdgeHeight);
            g.drawImage(this.dialogCornerLeftImage, 0, 3, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.dialogEdgeTopImage, this.dialogCornerLeftWidth, 3, Graphics.TOP | Graphics.LEFT);

            // Each tile column is drawn twice, once at the top edge and once at the corner height,
            // to form both long borders of the box.
            for (d = 0; d < this.dialogTileCount; ++d) {
                g.drawImage(this.dialogTileImage, this.dialogCornerLeftWidth + this.dialogEdgeTopWidth + d * this.dialogTileWidth - 3, 3, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.dialogTileImage, this.dialogCornerLeftWidth + this.dialogEdgeTopWidth + d * this.dialogTileWidth - 3, this.dialogCornerRightHeight, Graphics.TOP | Graphics.LEFT);
            }

            g.drawImage(this.dialogCornerRightImage, SCREEN_WIDTH, 3, Graphics.TOP | Graphics.RIGHT);
        } else {
            if (returnState != 10) {
                g.setColor(141, 198, 63);
                g.fillRect(0, SCREEN_HEIGHT - (this.dialogEdgeHeight + 5) - 5, SCREEN_WIDTH, this.dialogEdgeHeight + 5);
            }

            g.setColor(0, 89, 81);
            g.fillRect(0, SCREEN_HEIGHT - 2 - 5 - this.dialogEdgeHeight, SCREEN_WIDTH - this.dialogCornerLeftWidth, this.dialogEdgeHeight);
            // The bottom box is laid out mirrored: the left corner image goes to the right edge
            // and the edge image starts at x 0.
            g.drawImage(this.dialogCornerLeftImage, SCREEN_WIDTH, SCREEN_HEIGHT - this.dialogCornerRightHeight - 5, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(this.dialogEdgeTopImage, 0, SCREEN_HEIGHT - 2 - 5, Graphics.BOTTOM | Graphics.LEFT);
            g.drawImage(this.dialogCornerRightImage, SCREEN_WIDTH - this.dialogCornerLeftWidth, SCREEN_HEIGHT - 2 - 5, Graphics.BOTTOM | Graphics.RIGHT);

            for (d = 0; d < this.dialogTileCount; ++d) {
                g.drawImage(this.dialogTileImage, this.dialogEdgeTopWidth + d * this.dialogTileWidth - 3, SCREEN_HEIGHT - 6 - 5, Graphics.TOP | Graphics.LEFT);
                g.drawImage(this.dialogTileImage, this.dialogEdgeTopWidth + d * this.dialogTileWidth - 3, SCREEN_HEIGHT - 3 - this.dialogCornerRightHeight - 5, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Loads the five dialog images on first use (clearDialogImages drops them after each dialog),
     * measures them into the size fields, and sets up the first page of the current sentence.
     */
    private final void prepareDialogText() {
        try {
            if (this.dialogCornerLeftImage == null) {
                this.dialogCornerLeftImage = Image.createImage("/dialog1.png");
            }

            if (this.dialogEdgeTopImage == null) {
                this.dialogEdgeTopImage = Image.createImage("/dialog2.png");
            }

            if (this.dialogTileImage == null) {
                this.dialogTileImage = Image.createImage("/dialog3.png");
            }

            if (this.dialogCornerRightImage == null) {
                this.dialogCornerRightImage = Image.createImage("/dialog4.png");
            }

            if (this.jumpOverImage == null) {
                this.jumpOverImage = Image.createImage("/jumpover.png");
            }

            this.dialogCornerLeftWidth = this.dialogCornerLeftImage.getWidth();
            this.dialogEdgeTopWidth = this.dialogEdgeTopImage.getWidth();
            this.dialogTileWidth = this.dialogTileImage.getWidth();
            this.dialogCornerRightWidth = this.dialogCornerRightImage.getWidth();
            this.dialogCornerLeftHeight = this.dialogCornerLeftImage.getHeight();
            this.dialogEdgeHeight = this.dialogEdgeTopImage.getHeight();
            this.dialogCornerRightHeight = this.dialogCornerRightImage.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Characters per line follow the width left beside the corner piece minus 30 pixels of
        // margin; a 24 pixel corner with 12 pixel glyphs gives (128 - 24 - 30) / 12 = 6, so a page
        // holds 12 characters.
        charsPerLine = (SCREEN_WIDTH - this.dialogCornerLeftImage.getWidth() - 30) / charWidth;
        int length = this.dialogTexts[currentLevel - 1][dialogIndex][dialogSentence].length();
        charIndex = 0;
        int pageSize = 2 * charsPerLine;
        // A sentence that fits in one page is shown whole; otherwise the first page is exactly two
        // lines.
        if (charIndex + pageSize >= length) {
            visibleChars = length - charIndex;
        } else {
            visibleChars = pageSize;
        }

    }

    /**
     * Draws the active boxes and the current sentence. Speaker type 1 uses the top box with a
     * portrait at the left; types 2 to 9 use the bottom box with a portrait at the right. Other
     * types draw only the boxes.
     */
    private final void drawDialog(Graphics g) {
        try {
            int type;
            if (this.showTopDialog) {
                this.drawDialogBox(g, true);
            }

            if (this.showBottomDialog) {
                this.drawDialogBox(g, false);
            }

            type = this.dialogTypes[currentLevel - 1][dialogIndex][dialogSentence];
            switch (type) {
                case 1:
                    this.showTopDialog = true;
                    // The clip is the portrait frame's size placed at (3, 5), and the whole head
                    // sheet is shifted so the chosen frame lands exactly inside it.
                    g.setClip(3, 5, this.headFrames[this.headFrameMap[type - 1]][3], this.headFrames[this.headFrameMap[type - 1]][4]);
                    g.drawImage(this.headImage, -this.headFrames[this.headFrameMap[type - 1]][1] + 3, -this.headFrames[this.headFrameMap[type - 1]][2] + 5, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, SCREEN_WIDTH, this.dialogEdgeHeight);
                    // Text starts to the right of the left corner and is centred vertically in the
                    // box for two lines of text.
                    drawDialogText(g, this.dialogTexts[currentLevel - 1][dialogIndex][dialogSentence], 0xffffff, this.dialogCornerLeftWidth + 15, 5 + (this.dialogEdgeHeight - 2 * lineHeight) / 2);
                    return;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    this.showBottomDialog = true;
                    // drawRegion cuts the portrait from the sheet and centres it in the right-hand
                    // corner area of the bottom box.
                    g.drawRegion(this.headImage, this.headFrames[this.headFrameMap[type - 1]][1], this.headFrames[this.headFrameMap[type - 1]][2], this.headFrames[this.headFrameMap[type - 1]][3], this.headFrames[this.headFrameMap[type - 1]][4], Sprite.TRANS_NONE, SCREEN_WIDTH - this.dialogCornerLeftWidth / 2, SCREEN_HEIGHT - this.dialogEdgeHeight - 5 + this.dialogCornerLeftHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    g.setClip(0, SCREEN_HEIGHT - this.dialogEdgeHeight - 5, SCREEN_WIDTH, this.dialogEdgeHeight);
                    drawDialogText(g, this.dialogTexts[currentLevel - 1][dialogIndex][dialogSentence], 0xffffff, 15, SCREEN_HEIGHT - (2 * lineHeight + (this.dialogEdgeHeight - 2 * lineHeight) / 2) - 5);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws the current page: visibleChars characters starting at charIndex, in rows of
     * charsPerLine. A page of 8 characters with 6 per line gives one full row and a second row of
     * 2.
     */
    private static void drawDialogText(Graphics g, String s, int color, int x, int y) {
        g.setColor(color);
        g.setFont(menuFont);
        int lines = visibleChars / charsPerLine;
        int rest = visibleChars % charsPerLine;
        int start = charIndex;

        int j;
        for (j = 0; j < lines; ++j) {
            g.drawSubstring(s, start, charsPerLine, x, y + j * lineHeight, Graphics.TOP | Graphics.LEFT);
            start += charsPerLine;
        }

        if (rest != 0) {
            g.drawSubstring(s, start, rest, x, y + lines * lineHeight, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Turns two-character backslash-n sequences into a newline followed by a space, keeping the
     * string length unchanged; "a\nb" written as backslash and n becomes a, newline, space, b.
     */
    private static String unescapeNewlines(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;

        for (int i = 0; i < length - 1; ++i) {
            if (chars[i] == '\\' && chars[i + 1] == 'n') {
                chars[i] = '\n';
                chars[i + 1] = ' ';
            }
        }

        return new String(chars);
    }

    /**
     * Greedy line wrapping. Each pass takes the text up to the first newline when that fits;
     * otherwise it searches for the longest prefix that fits maxWidth, starting from the previous
     * line's length, then moves the break back to the last break character if there is one. The
     * stage value only labels the error message.
     */
    private static Vector wrapText(String text, Font font, int maxWidth, String breakChars) {
        Vector result = new Vector();
        int lineEnd;
        int lastLineEnd = 1;
        int stage = 0;

        try {
            while (!text.equals("")) {
                lineEnd = text.indexOf("\n");
                // A newline at index 0 gives lineEnd 0, which adds an empty line and is then
                // stripped by the newline check further down.
                if (lineEnd > 0 && font.stringWidth(text.substring(0, lineEnd - 1)) >= maxWidth) {
                    lineEnd = -1;
                }

                stage = 1;
                if (lineEnd == -1) {
                    // When the previous line's length is already beyond the remaining text, the
                    // remainder is taken whole without measuring.
                    if (lastLineEnd > text.length()) {
                        lineEnd = text.length();
                    } else {
                        // start from the previous line length and step until the line just fits
                        lineEnd = lastLineEnd;
                        // The step direction is chosen once: shrink if the starting prefix is too
                        // wide, otherwise grow.
                        int step = font.stringWidth(text.substring(0, lineEnd)) > maxWidth ? -1 : 1;
                        if (lineEnd < text.length()) {
                            // The loop stops at the first length whose prefix fits while one more
                            // character would not; reaching the end of the text also stops it.
                            while (font.stringWidth(text.substring(0, lineEnd)) > maxWidth || font.stringWidth(text.substring(0, lineEnd + 1)) <= maxWidth) {
                                lineEnd += step;
                                if (lineEnd == text.length()) {
                                    break;
                                }
                            }
                        }
                    }

                    stage = 2;
                    if (!breakChars.equals("")) {
                        int fitEnd = lineEnd;
                        if (lineEnd < text.length()) {
                            // move back to the last break character, if there is one
                            boolean found = false;
                            do {
                                // The character just before lineEnd is tested, so a comma or
                                // period stays at the end of the line it belongs to.
                                if (breakChars.indexOf(text.substring(lineEnd - 1, lineEnd)) != -1) {
                                    found = true;
                                    break;
                                }
                            } while (--lineEnd != 0);

                            // When no break character exists in the line, the measured cut is kept
                            // even though it splits a word.
                            if (!found) {
                                lineEnd = fitEnd;
                            }
                        }
                    }
                }

                stage = 3;
                // Seeding the next search with this length keeps the number of width measurements
                // per line small for text of even density.
                lastLineEnd = lineEnd;
                result.addElement(text.substring(0, lineEnd));
                if (lineEnd == text.length()) {
                    text = "";
                } else {
                    text = text.substring(lineEnd);
                    // A newline that ended the line is dropped so the next line does not start
                    // with it.
                    if (text.substring(0, 1).equals("\n")) {
                        text = text.substring(1);
                    }
                }

                stage = 4;
            }
        } catch (Exception e) {
            System.out.println("wrapText:" + e + "stage= " + stage);
        }

        return result;
    }

    /**
     * Frame loop: each pass runs one update and a synchronous repaint, then sleeps to fill 80 ms;
     * a frame that took 30 ms sleeps 50 ms, and one over 80 ms does not sleep. State 99 clears
     * gameRunning and sets exitRequested, which ends the outer loop and calls quit.
     */
    public final void run() {
        boolean running = true;
        while (running) {
            while (gameRunning) {
                long startTime = System.currentTimeMillis();

                try {
                    this.updateGame();
                    this.repaint();
                    this.serviceRepaints();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int elapsed = (int) (System.currentTimeMillis() - startTime);
                try {
                    if (elapsed < 80) {
                        Thread.sleep(80 - elapsed);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (exitRequested) {
                running = false;
                MonkeyMIDlet.instance.quit();
            }
        }

    }

    /**
     * Clears the bit that keyPressed set for the same code. Key 5 and code -5 share bit 32, so
     * releasing either clears fire even if the other is still held.
     */
    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                currentKeys &= ~2048;
                break;
            case -6:
                currentKeys &= ~8192;
                break;
            case -5:
                currentKeys &= ~32;
                break;
            case -4:
            case KEY_NUM6:
                currentKeys &= ~2;
                break;
            case -3:
            case KEY_NUM4:
                currentKeys &= ~1;
                break;
            case -2:
            case KEY_NUM8:
                currentKeys &= ~8;
                break;
            case -1:
            case KEY_NUM2:
                currentKeys &= ~4;
                break;
            case KEY_POUND:
                currentKeys &= ~128;
                break;
            case KEY_STAR:
                currentKeys &= ~1024;
                break;
            case KEY_NUM0:
                currentKeys &= ~256;
                break;
            case KEY_NUM1:
                currentKeys &= ~16;
                break;
            case KEY_NUM3:
                currentKeys &= ~512;
                break;
            case KEY_NUM5:
                currentKeys &= ~32;
                break;
            case KEY_NUM7:
                currentKeys &= ~64;
                break;
            case KEY_NUM9:
                currentKeys &= ~4096;
        }

    }

    /**
     * Sets one bit per key. Direction codes and their number keys share a bit, so KEY_NUM4 and -3
     * both set 1, and updateKeys later turns the change into a new press.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
                currentKeys |= 2048;
                break;
            case -6:
                currentKeys |= 8192;
                break;
            case -5:
                currentKeys |= 32;
                break;
            case -4:
            case KEY_NUM6:
                currentKeys |= 2;
                break;
            case -3:
            case KEY_NUM4:
                currentKeys |= 1;
                break;
            case -2:
            case KEY_NUM8:
                currentKeys |= 8;
                break;
            case -1:
            case KEY_NUM2:
                currentKeys |= 4;
                break;
            case KEY_POUND:
                currentKeys |= 128;
                break;
            case KEY_STAR:
                currentKeys |= 1024;
                break;
            case KEY_NUM0:
                currentKeys |= 256;
                break;
            case KEY_NUM1:
                currentKeys |= 16;
                break;
            case KEY_NUM3:
                currentKeys |= 512;
                break;
            case KEY_NUM5:
                currentKeys |= 32;
                break;
            case KEY_NUM7:
                currentKeys |= 64;
                break;
            case KEY_NUM9:
                currentKeys |= 4096;
        }

    }

    /**
     * A bit counts as newly pressed when it is set now and was not set on the last frame: previous
     * 1 and now 3 gives 2. Called once at the start of each updateGame.
     */
    private static void updateKeys(int keys) {
        newKeyPresses = ~previousKeys & keys;
        previousKeys = keys;
    }

    /**
     * Updates every active sprite within 150 pixels of the view, dispatching on type, then removes
     * dead monsters and may drop an item. The hero is updated when the loop reaches its type 1
     * entry; if it becomes inactive, the revive popup opens in state 20 with both purchase flags
     * false.
     */
    private final void updateSprites() {
        int index;
        if (sprites != null && sprites[heroIndex].active) {
            for (index = 0; index < sprites.length; ++index) {
                if (sprites[index] != null && sprites[index].active && sprites[index].posX > cameraX - 150 && sprites[index].posX < cameraX + SCREEN_WIDTH + 150) {
                    switch (sprites[index].type) {
                        case 1:
                            sprites[heroIndex].updateControl();
                            sprites[heroIndex].updateMovement();
                            if (sprites[heroIndex].shielded) {
                                // The protector animation runs only while the hero is shielded and
                                // wraps to frame 0 on reaching frameCount().
                                heroProtector.frame++;
                                if (heroProtector.frame == heroProtector.frameCount()) {
                                    heroProtector.frame = 0;
                                }
                            }

                            if (!sprites[index].active) {
                                gameState = 20;
                                this.popupMessages = new String[]{"发送短信启动", "复活生命", "更多信息", "请查看帮助"};
                            }
                            break;
                        case 2:
                            sprites[index].updateBoss();
                            if (bossEffect.active) {
                                bossEffect.updateBossEffect();
                            }
                            break;
                        case 4:
                            ++sprites[index].frame;
                            if (sprites[index].frame == sprites[index].frameCount() - 1) {
                                sprites[index].frame = 0;
                            }
                            break;
                        case 5:
                            sprites[index].updateBuddha();
                            if (buddhaEffect.active) {
                                buddhaEffect.updateBuddhaEffect();
                            }
                            break;
                        case 6:
                            sprites[index].updateBox();
                            break;
                        case 7:
                            sprites[index].updateBubble();
                            break;
                        case 50:
                        case 70:
                        case 80:
                        case 90:
                        case 100:
                            sprites[index].updateMonster();
                            break;
                        case 60:
                            sprites[index].updateSpook();
                            break;
                        case 110:
                            sprites[index].updateStone();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // The removal pass runs even when the hero is inactive. removeNullSprites shrinks the
        // array, so entries after a removed one move down by one slot; the hero stays at slot 0
        // because it is never set to null here.
        for (index = 0; index < sprites.length; ++index) {
            if (sprites[index] != null) {
                switch (sprites[index].type) {
                    case 50:
                    case 60:
                    case 70:
                    case 80:
                    case 90:
                    case 100:
                        if (!sprites[index].active) {
                            int deadX = sprites[index].posX;
                            int deadY = sprites[index].posY;
                            if (sprites[index].type == 60) {
                                deadY += 10;
                            }

                            sprites[index] = null;
                            removeNullSprites();
                            // a defeated monster may drop one of four items
                            int itemKind = CompanionSprite.randomBetween(0, 40);
                            // The roll falls in one of four buckets: below 5 gives item 0, 11 to
                            // 14 item 1, 21 to 24 item 2, 31 to 34 item 3, and any other value
                            // drops nothing. A roll of 22 gives item 2.
                            if (itemKind < 5) {
                                itemKind = 0;
                                dropPending = true;
                            } else if (itemKind > 10 && itemKind < 15) {
                                itemKind = 1;
                                dropPending = true;
                            } else if (itemKind > 20 && itemKind < 25) {
                                itemKind = 2;
                                dropPending = true;
                            } else if (itemKind > 30 && itemKind < 35) {
                                itemKind = 3;
                                dropPending = true;
                            }

                            if (dropPending) {
                                try {
                                    if (spriteImages[9] == null) {
                                        spriteImages[9] = Image.createImage("/daoju.png");
                                    }

                                    // Only one dropped item exists at a time; a new drop replaces
                                    // the previous one.
                                    droppedItem = new GameSprite(spriteImages, "/daoju.bin", 10, 15, 15);
                                    droppedItem.type = 10;
                                    droppedItem.action = itemKind;
                                    // The item appears 10 pixels left of and above the spot where
                                    // the monster died; type 60 deaths were moved 10 pixels lower
                                    // first.
                                    droppedItem.posX = deadX - 10;
                                    droppedItem.posY = deadY - 10;
                                    droppedItem.active = true;
                                    dropPending = false;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Removes each null slot by copying the array into one a slot shorter; [hero, a, null, b]
     * becomes [hero, a, b]. The copy goes through tempSprites and then into a new sprites array.
     */
    private static void removeNullSprites() {
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] == null) {
                tempSprites = new GameSprite[sprites.length - 1];

                int j;
                for (j = 0; j < i; ++j) {
                    tempSprites[j] = sprites[j];
                }

                for (j = i + 1; j < sprites.length; ++j) {
                    tempSprites[j - 1] = sprites[j];
                }

                sprites = new GameSprite[tempSprites.length];

                for (j = 0; j < tempSprites.length; ++j) {
                    sprites[j] = tempSprites[j];
                }
            }
        }

    }

    /**
     * Creates the clouds on first call, one per mid layer width, then moves them each frame and
     * wraps any cloud that has left the map. With mapCols 120, midMapCols 40 and 16 pixel tiles
     * that is 3 clouds at x 640, 1280 and 1920.
     */
    private final void updateClouds() {
        int i;
        if (clouds == null) {
            clouds = new GameSprite[mapCols / midMapCols];

            for (i = 0; i < clouds.length; ++i) {
                // The roll chooses the cloud's action and its altitude, 20, 30 or 40 pixels for
                // kinds 0, 1 and 2.
                int kind = CompanionSprite.randomBetween(0, 30);
                if (kind < 10) {
                    kind = 0;
                } else if (kind < 20) {
                    kind = 1;
                } else if (kind < 30) {
                    kind = 2;
                }

                try {
                    if (spriteImages[8] == null) {
                        spriteImages[8] = Image.createImage("/cloud1.png");
                    }

                    clouds[i] = new GameSprite(spriteImages, "/cloud.bin", 8, 15, 15);
                    clouds[i].type = 8;
                    clouds[i].action = kind;
                    clouds[i].posX = midMapCols * tileWidth * (i + 1);
                    clouds[i].posY = kind * 10 + 20;
                    clouds[i].active = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (clouds != null) {
            for (i = 0; i < clouds.length; ++i) {
                if (clouds[i] != null) {
                    clouds[i].updateCloud();
                    // A cloud more than 60 pixels past the left edge restarts 80 pixels beyond the
                    // map's right edge, so the clouds keep cycling.
                    if (clouds[i].posX < -60) {
                        clouds[i].posX = mapCols * tileWidth + 80;
                    }
                }
            }
        }

    }

    /**
     * Once the hero is half a screen past the previous checkpoint's column, that column becomes
     * the left camera bound so the view no longer scrolls back; with column 30 and 16 pixel tiles
     * the bound becomes 480 once posX reaches 544.
     */
    private static void updateCameraLimit() {
        try {
            if (checkpointIndex > 0 && sprites[heroIndex].posX >= checkpoints[checkpointIndex - 1][2] * tileWidth + (SCREEN_WIDTH >> 1)) {
                cameraMinX = checkpoints[checkpointIndex - 1][2] * tileWidth;
            }

            // scrollLocked is set once the hero passes the midpoint computed in loadLevel.
            if (!scrollLocked && sprites[heroIndex].posX > scrollThreshold) {
                scrollLocked = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Keeps the hero between minX and maxX - tileWidth with y at least 0, then centres the camera
     * on the hero within the bounds. With bounds 0 and 800, a hero at 300 gives cameraX 236, at 50
     * gives 0 and at 760 gives 800 - 128 = 672.
     */
    private static void clampCamera(int minX, int maxX) {
        sprites[heroIndex].posX = sprites[heroIndex].posX < minX ? minX : sprites[heroIndex].posX;
        sprites[heroIndex].posX = sprites[heroIndex].posX > maxX - tileWidth ? maxX - tileWidth : sprites[heroIndex].posX;
        sprites[heroIndex].posY = sprites[heroIndex].posY < 0 ? 0 : sprites[heroIndex].posY;
        if (sprites[heroIndex].posX < (SCREEN_WIDTH >> 1) + minX) {
            cameraX = minX;
        } else if (sprites[heroIndex].posX >= (SCREEN_WIDTH >> 1) + minX && sprites[heroIndex].posX <= maxX - (SCREEN_WIDTH >> 1)) {
            cameraX = sprites[heroIndex].posX - (SCREEN_WIDTH >> 1);
        } else if (sprites[heroIndex].posX > maxX - (SCREEN_WIDTH >> 1)) {
            // A range narrower than the screen makes maxX - SCREEN_WIDTH negative, and the camera
            // falls back to the left bound.
            cameraX = maxX - SCREEN_WIDTH;
            if (cameraX < 0) {
                cameraX = minX;
            }
        }

        // Maps no taller than the screen never scroll vertically; taller ones follow the hero the
        // same way as the horizontal case.
        if (mapPixelHeight <= SCREEN_HEIGHT) {
            cameraY = 0;
        } else if (sprites[heroIndex].posY < SCREEN_HEIGHT >> 1) {
            cameraY = 0;
        } else if (sprites[heroIndex].posY >= SCREEN_HEIGHT >> 1 && sprites[heroIndex].posY <= mapPixelHeight - (SCREEN_HEIGHT >> 1)) {
            cameraY = sprites[heroIndex].posY - (SCREEN_HEIGHT >> 1);
        } else if (sprites[heroIndex].posY > mapPixelHeight - (SCREEN_HEIGHT >> 1)) {
            cameraY = mapPixelHeight - SCREEN_HEIGHT;
        }

    }

    /**
     * Creates a fresh spriteImages array and the hero in slot 0, 24 pixels right of the start
     * tile. It needs sprites allocated by loadLevel, and it reads GameSprite.maxHp and maxMp, so
     * loadGroundImages must run first; the state 6 steps keep that order.
     */
    private final void initLevelSprites() {
        spriteImages = new Image[12];

        try {
            spriteImages[0] = Image.createImage("/renwu.png");
            spriteImages[1] = Image.createImage("/renwu2.png");
            spriteImages[5] = Image.createImage("/renwu3.png");
            spriteImages[4] = Image.createImage("/yan.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        heroIndex = 0;
        sprites[heroIndex] = new GameSprite(spriteImages, "/hero.bin", 1, 20, 40);
        sprites[heroIndex].action = 0;
        sprites[heroIndex].setPosition(startCol * tileWidth + 24, startRow * tileHeight);
        sprites[heroIndex].active = true;
        sprites[heroIndex].hp = GameSprite.maxHp;
        sprites[heroIndex].mp = GameSprite.maxMp;
        // The protector starts inactive; it is drawn and animated only while the hero is shielded.
        heroProtector = new CompanionSprite(spriteImages, "/heroprot.bin", 10, 25, 25);
        heroProtector.action = 0;
        heroProtector.active = false;
    }

    /**
     * Builds one sprite per spawn of the current checkpoint into slot j + startBufferIndex, so
     * passing 1 keeps slot 0 for the hero. For each spawn it picks the animation file by kind,
     * loads the needed image slot once, then creates the sprite with its size, position, hp and
     * attack.
     */
    private final void spawnLevelSprites(int startBufferIndex) {
        try {
            String path = null;

            for (int j = 0; j < enemySpawns[checkpointIndex].length; ++j) {
                if (enemySpawns[checkpointIndex][j][1] == 5) {
                    path = "/buddha.bin";
                    if (spriteImages[3] == null) {
                        spriteImages[3] = Image.createImage("/boss2.png");
                    }
                } else if (enemySpawns[checkpointIndex][j][1] >= 50 && enemySpawns[checkpointIndex][j][1] <= 59) {
                    path = "/bee.bin";
                    if (spriteImages[2] == null) {
                        spriteImages[2] = Image.createImage("/guai.png");
                    }
                } else if (enemySpawns[checkpointIndex][j][1] >= 60 && enemySpawns[checkpointIndex][j][1] <= 69) {
                    path = "/spook.bin";
                    if (spriteImages[2] == null) {
                        spriteImages[2] = Image.createImage("/guai.png");
                    }
                } else if (enemySpawns[checkpointIndex][j][1] >= 90 && enemySpawns[checkpointIndex][j][1] <= 99) {
                    path = "/bluefay.bin";
                    if (spriteImages[2] == null) {
                        spriteImages[2] = Image.createImage("/guai.png");
                    }
                } else if (enemySpawns[checkpointIndex][j][1] >= 110) {
                    path = "/stone.bin";
                    if (spriteImages[11] == null) {
                        spriteImages[11] = Image.createImage("/shitou.png");
                    }
                } else if (enemySpawns[checkpointIndex][j][1] == 4) {
                    path = "/huoba.bin";
                    if (spriteImages[6] == null) {
                        spriteImages[6] = Image.createImage("/huoba.png");
                    }
                } else if (enemySpawns[checkpointIndex][j][1] == 6) {
                    path = "/box.bin";
                    if (spriteImages[7] == null) {
                        spriteImages[7] = Image.createImage("/box.png");
                    }
                } else if (enemySpawns[checkpointIndex][j][1] == 7) {
                    path = "/qipao.bin";
                    if (spriteImages[10] == null) {
                        spriteImages[10] = Image.createImage("/qipao.png");
                    }
                }

                if (enemySpawns[checkpointIndex][j][1] == 15) {
                    sprites[j + startBufferIndex] = new GameSprite(spriteImages, path, 15, spriteWidthTable[0], spriteHeightTable[0]);
                    sprites[j + startBufferIndex].setPosition(enemySpawns[checkpointIndex][j][2] * tileWidth, enemySpawns[checkpointIndex][j][1] * tileHeight);
                } else {
                    if (enemySpawns[checkpointIndex][j][1] == 5) {
                        // Kind 5 also gets an inactive buddhaEffect at the same spot with attack
                        // 30; its hp and attack come from table index 4 (300 and 40).
                        sprites[j + startBufferIndex] = new GameSprite(spriteImages, path, enemySpawns[checkpointIndex][j][1], widthTable[enemySpawns[checkpointIndex][j][1] - 1], heightTable[enemySpawns[checkpointIndex][j][1] - 1]);
                        sprites[j + startBufferIndex].setPosition(enemySpawns[checkpointIndex][j][3] * tileWidth, enemySpawns[checkpointIndex][j][2] * tileHeight + 15);
                        sprites[j + startBufferIndex].action = 0;
                        sprites[j + startBufferIndex].active = true;
                        path = "/buddhaeffect.bin";
                        buddhaEffect = new GameSprite(spriteImages, path, 43, 8, 5);
                        buddhaEffect.setPosition(enemySpawns[checkpointIndex][j][3] * tileWidth, enemySpawns[checkpointIndex][j][2] * tileHeight + 15);
                        buddhaEffect.attack = 30;
                        buddhaEffect.active = false;
                        sprites[j + startBufferIndex].hp = hpTable[enemySpawns[checkpointIndex][j][1] - 1];
                        sprites[j + startBufferIndex].attack = attackTable[enemySpawns[checkpointIndex][j][1] - 1];
                    } else if (enemySpawns[checkpointIndex][j][1] == 4) {
                        sprites[j + startBufferIndex] = new GameSprite(spriteImages, path, enemySpawns[checkpointIndex][j][1], widthTable[enemySpawns[checkpointIndex][j][1] - 1], heightTable[enemySpawns[checkpointIndex][j][1] - 1]);
                        sprites[j + startBufferIndex].setPosition(enemySpawns[checkpointIndex][j][3] * tileWidth, enemySpawns[checkpointIndex][j][2] * tileHeight + 15);
                        sprites[j + startBufferIndex].action = 0;
                        sprites[j + startBufferIndex].active = true;
                    } else if (enemySpawns[checkpointIndex][j][1] == 6) {
                        sprites[j + startBufferIndex] = new GameSprite(spriteImages, path, enemySpawns[checkpointIndex][j][1], widthTable[enemySpawns[checkpointIndex][j][1] - 1], heightTable[enemySpawns[checkpointIndex][j][1] - 1]);
                        // Box props sit 22 pixels below their tile row in level 2 and 10 pixels
                        // below elsewhere, presumably to match each tile set's ground line.
                        if (currentLevel == 2) {
                            sprites[j + startBufferIndex].setPosition(enemySpawns[checkpointIndex][j][3] * tileWidth, enemySpawns[checkpointIndex][j][2] * tileHeight + 22);
                        } else {
                            sprites[j + startBufferIndex].setPosition(enemySpawns[checkpointIndex][j][3] * tileWidth, enemySpawns[checkpointIndex][j][2] * tileHeight + 10);
                        }

                        sprites[j + startBufferIndex].action = 0;
                        sprites[j + startBufferIndex].active = true;
                    } else if (enemySpawns[checkpointIndex][j][1] == 7) {
                        sprites[j + startBufferIndex] = new GameSprite(spriteImages, path, enemySpawns[checkpointIndex][j][1], widthTable[enemySpawns[checkpointIndex][j][1] - 1], heightTable[enemySpawns[checkpointIndex][j][1] - 1]);
                        sprites[j + startBufferIndex].setPosition(enemySpawns[checkpointIndex][j][3] * tileWidth, enemySpawns[checkpointIndex][j][2] * tileHeight + 25);
                        sprites[j + startBufferIndex].action = 0;
                        sprites[j + startBufferIndex].active = true;
                    }

                    if (enemySpawns[checkpointIndex][j][1] >= 50) {
                        // Monster kinds are rounded down to tens for the type, and kind / 10
                        // indexes the tables: kind 57 becomes type 50 with index 5, giving hp 100,
                        // attack 20 and size 20 by 18.
                        int monsterType = enemySpawns[checkpointIndex][j][1] / 10 * 10;
                        sprites[j + startBufferIndex] = new GameSprite(spriteImages, path, monsterType, widthTable[enemySpawns[checkpointIndex][j][1] / 10], heightTable[enemySpawns[checkpointIndex][j][1] / 10]);
                        // Each monster patrols from its spawn tile to the tile given by spawn
                        // columns 4 and 5; the vertical offset is 20 pixels in level 2 and 10
                        // elsewhere, and 5 pixels less for type 60.
                        if (currentLevel == 2) {
                            if (sprites[j + startBufferIndex].type != 60) {
                                sprites[j + startBufferIndex].setPosition(enemySpawns[checkpointIndex][j][3] * tileWidth, enemySpawns[checkpointIndex][j][2] * tileHeight + 20);
                                sprites[j + startBufferIndex].setPatrolRange(enemySpawns[checkpointIndex][j][3] * tileWidth, enemySpawns[checkpointIndex][j][2] * tileHeight + 20, enemySpawns[checkpointIndex][j][5] * tileWidth, enemySpawns[checkpointIndex][j][4] * tileHeight + 20);
                            } else if (sprites[j + startBufferIndex].type == 60) {
                                sprites[j + startBufferIndex].setPosition(enemySpawns[checkpointIndex][j][3] * tileWidth, enemySpawns[checkpointIndex][j][2] * tileHeight + 15);
                                sprites[j + startBufferIndex].setPatrolRange(enemySpawns[checkpointIndex][j][3] * tileWidth, enemySpawns[checkpointIndex][j][2] * tileHeight + 15, enemySpawns[checkpointIndex][j][5] * tileWidth, enemySpawns[checkpointIndex][j][4] * tileHeight + 15);
                            }
                        } else if (sprites[j + startBufferIndex].type != 60) {
                            sprites[j + startBufferIndex].setPosition(enemySpawns[checkpointIndex][j][3] * tileWidth, enemySpawns[checkpointIndex][j][2] * tileHeight + 10);
                            sprites[j + startBufferIndex].setPatrolRange(enemySpawns[checkpointIndex][j][3] * tileWidth, enemySpawns[checkpointIndex][j][2] * tileHeight + 10, enemySpawns[checkpointIndex][j][5] * tileWidth, enemySpawns[checkpointIndex][j][4] * tileHeight + 10);
                        } else if (sprites[j + startBufferIndex].type == 60) {
                            sprites[j + startBufferIndex].setPosition(enemySpawns[checkpointIndex][j][3] * tileWidth, enemySpawns[checkpointIndex][j][2] * tileHeight + 5);
                            sprites[j + startBufferIndex].setPatrolRange(enemySpawns[checkpointIndex][j][3] * tileWidth, enemySpawns[checkpointIndex][j][2] * tileHeight + 5, enemySpawns[checkpointIndex][j][5] * tileWidth, enemySpawns[checkpointIndex][j][4] * tileHeight + 5);
                        }

                        sprites[j + startBufferIndex].action = 0;
                        sprites[j + startBufferIndex].active = true;
                        sprites[j + startBufferIndex].hp = hpTable[enemySpawns[checkpointIndex][j][1] / 10];
                        sprites[j + startBufferIndex].attack = attackTable[enemySpawns[checkpointIndex][j][1] / 10];
                    }

                    // Memory is reclaimed after each created sprite, keeping peaks low while many
                    // images and tables load.
                    System.gc();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private final void loadBackLayer(int backLayerIndex) {
        DataInputStream in = null;

        // backmap files start with a column byte and a row byte, then one byte this code skips,
        // then the layer in readLayer's format.
        try {
            in = new DataInputStream(this.getClass().getResourceAsStream("backmap" + backLayerIndex + ".bin"));
            int cols = in.read();
            int rows = in.read();
            int size = cols * rows;
            in.read();
            this.backLayer = readLayer(in, size, cols, rows);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    private final void loadMidLayer(int midLayerIndex) {
        DataInputStream in = null;

        // midmap files share the backmap header, then hold three layers of which only the first is
        // kept; the other two are read just to move past them. An optional object block follows: a
        // flag byte 1, one skipped byte, a count and three bytes per object.
        try {
            in = new DataInputStream(this.getClass().getResourceAsStream("/midmap" + midLayerIndex + ".bin"));
            int cols = in.read();
            this.midMapCols = cols;
            int rows = in.read();
            this.midMapRows = rows;
            int size = cols * rows;
            in.read();
            this.midLayer = readLayer(in, size, cols, rows);
            readLayer(in, size, cols, rows);
            readLayer(in, size, cols, rows);
            if (in.read() == 1) {
                in.read();
                int objectCount = in.read();

                this.objectMap = new byte[objectCount][3];

                for (int i = 0; i < objectCount; ++i) {
                    for (int j = 0; j < 3; ++j) {
                        this.objectMap[i][j] = (byte) in.read();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Loads the level's layers and layout. Only level 1 has a back layer. The Map file holds a
     * column and a row byte, then four layers (the second is drawn as mainLayer, the fourth
     * becomes solidLayer), then, after a flag byte 1, the checkpoints, a skipped byte, the start
     * tile, one spawn group per checkpoint and the decorations.
     */
    private final void loadLevel(int levelIndex) {
        try {
            if (levelIndex == 1) {
                this.loadBackLayer(1);
            }

            if (levelIndex == 1) {
                this.loadMidLayer(1);
            }

            if (levelIndex == 2) {
                this.loadMidLayer(2);
            }

            if (levelIndex == 3) {
                this.loadMidLayer(3);
            }

            if (levelIndex == 4) {
                this.loadMidLayer(4);
            }

            DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/Map" + levelIndex + ".bin"));
            int cols = in.read();
            mapCols = cols;
            int rows = in.read();
            mapRows = rows;
            int size = cols * rows;
            readLayer(in, size, cols, rows);
            this.mainLayer = readLayer(in, size, cols, rows);
            readLayer(in, size, cols, rows);
            solidLayer = readLayer(in, size, cols, rows);
            if (in.read() == 1) {
                int i;
                int j;
                int k;
                int checkpointCount = in.read();
                checkpoints = new byte[checkpointCount][3];

                for (i = 0; i < checkpointCount; ++i) {
                    for (j = 0; j < 3; ++j) {
                        checkpoints[i][j] = (byte) in.read();
                    }
                }

                cameraMinX = 0;
                // The first camera range runs from 0 to the current checkpoint's column in pixels;
                // column 50 gives cameraMaxX 800.
                cameraMaxX = checkpoints[checkpointIndex][2] * tileWidth;
                // Addition binds tighter than the shift, so this is the midpoint (0 + 800) / 2 =
                // 400.
                scrollThreshold = cameraMinX + cameraMaxX >> 1;
                in.read();
                this.startRow = in.read();
                this.startCol = in.read();
                this.enemySpawns = new byte[checkpointCount][][];

                for (i = 0; i < checkpointCount; ++i) {
                    int spawnCount = in.read();
                    this.enemySpawns[i] = new byte[spawnCount][6];

                    for (j = 0; j < spawnCount; ++j) {
                        for (k = 0; k < 6; ++k) {
                            this.enemySpawns[i][j][k] = (byte) in.read();
                        }
                    }
                }

                int decorCount = in.read();
                this.decorLayer = new byte[decorCount][3];

                for (i = 0; i < decorCount; ++i) {
                    for (j = 0; j < 3; ++j) {
                        this.decorLayer[i][j] = (byte) in.read();
                    }
                }

                // Slot 0 is the hero and the rest hold the first checkpoint's spawns, matching
                // spawnLevelSprites(1).
                sprites = new GameSprite[1 + this.enemySpawns[0].length];
            }

            in.close();
            mapPixelHeight = mapRows * tileHeight;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A flag byte of 1 means rows * cols signed bytes follow in row-major order; any other flag
     * returns null and reads nothing more. With 40 columns, byte 85 goes to row 2, column 5.
     */
    private static byte[][] readLayer(DataInputStream in, int size, int cols, int rows) {
        try {
            if (in.read() == 1) {
                byte[][] layer = new byte[rows][cols];

                for (int i = 0; i < size; ++i) {
                    int row = i / cols;
                    int col = i % cols;
                    layer[row][col] = in.readByte();
                }

                return layer;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Picks the tile sheet and the hero's maximum HP and MP for the level (200, 250, 300 or 350),
     * then loads one groundimg picture per distinct (type + 5) % 10 slot; decoration type 28 maps
     * to slot 3 and loads groundimg3.png. It needs decorLayer from loadLevel.
     */
    private void loadGroundImages() {
        try {
            if (currentLevel == 1) {
                tileSheet = Image.createImage("/map1.png");
                GameSprite.maxMp = 200;
                GameSprite.maxHp = 200;
            } else if (currentLevel == 2) {
                tileSheet = Image.createImage("/map2.png");
                GameSprite.maxMp = 250;
                GameSprite.maxHp = 250;
            } else if (currentLevel == 3) {
                tileSheet = Image.createImage("/map3.png");
                GameSprite.maxMp = 300;
                GameSprite.maxHp = 300;
            } else if (currentLevel == 4) {
                tileSheet = Image.createImage("/map4.png");
                GameSprite.maxMp = 350;
                GameSprite.maxHp = 350;
            }

            for (int i = 0; i < this.decorLayer.length; ++i) {
                if (this.groundImages[(this.decorLayer[i][0] + 5) % 10] == null) {
                    this.groundImages[(this.decorLayer[i][0] + 5) % 10] = Image.createImage("/groundimg" + (this.decorLayer[i][0] + 5) % 10 + ".png");
                }
            }

            // Only level 3 draws objectMap entries, so only then are their images loaded.
            if (currentLevel == 3) {
                for (int i = 0; i < this.objectMap.length; ++i) {
                    if (this.groundImages[(this.objectMap[i][0] + 5) % 10] == null) {
                        this.groundImages[(this.objectMap[i][0] + 5) % 10] = Image.createImage("/groundimg" + (this.objectMap[i][0] + 5) % 10 + ".png");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Frees the splash and menu pictures before a level loads; loadMenuResources loads them again
     * when the title screen returns.
     */
    private void releaseImages() {
        splashImage = null;
        introImage = null;
        int i;
        if (this.titleImages != null) {
            for (i = 0; i < this.titleImages.length; ++i) {
                if (this.titleImages[i] != null) {
                    this.titleImages[i] = null;
                }
            }

            this.titleImages = null;
        }

        if (this.menuItemImages != null) {
            for (i = 0; i < this.menuItemImages.length; ++i) {
                if (this.menuItemImages[i] != null) {
                    this.menuItemImages[i] = null;
                }
            }

            this.menuItemImages = null;
        }

        this.okButtonImage = null;
        this.backButtonImage = null;
        System.gc();
    }

    private static void resetCamera() {
        cameraX = 0;
    }

    public static void resetKeys() {
        newKeyPresses = 0;
        previousKeys = 0;
        currentKeys = 0;
    }

    /**
     * Any current player is stopped and closed before the new one is created. A loop count of -1
     * repeats until stopped and 1 plays once; realize, prefetch and start follow the player
     * lifecycle order. Failures are only printed, so the game continues silently.
     */
    private void playMusic(String path, boolean loop) throws Exception {
        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            if (this.bgm != null) {
                this.stopMusic();
            }

            this.bgm = Manager.createPlayer(in, "audio/midi");
            if (loop) {
                this.bgm.setLoopCount(-1);
            } else {
                this.bgm.setLoopCount(1);
            }

            this.bgm.realize();
            this.bgm.prefetch();
            this.bgm.start();
        } catch (Exception e) {
            System.out.println("Sound :" + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Does nothing when no player exists; errors from stopping or closing are swallowed so the
     * player reference is not left half released by a thrown exception.
     */
    private void stopMusic() {
        if (this.bgm != null) {
            try {
                this.bgm.stop();
                this.bgm.close();
                this.bgm = null;
                System.gc();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Track 1 is the title tune, 2 the victory tune, 3 the failure tune and 5 the background of
     * the level given as levelIndex, with levels 1 and 2 sharing one file; 4 and unknown values
     * play nothing. Nothing plays while sound is off.
     */
    private void playTrack(int trackId, int levelIndex) {
        if (soundEnabled) {
            try {
                switch (trackId) {
                    case 1:
                        this.playMusic("/Title.mid", true);
                        break;
                    case 2:
                        this.playMusic("/Vict.mid", false);
                        break;
                    case 3:
                        this.playMusic("/Fail.mid", false);
                        break;
                    case 4:
                    default:
                        break;
                    case 5:
                        switch (levelIndex) {
                            case 1:
                                this.playMusic("/BackG1.mid", true);
                                break;
                            case 2:
                                this.playMusic("/BackG1.mid", true);
                                break;
                            case 3:
                                this.playMusic("/BackGshui.mid", true);
                                break;
                            case 4:
                                this.playMusic("/BackGdong.mid", true);
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Runs after every cursor move on the settings screen. Index 0 turns sound on and starts the
     * paused level's music when a game is in progress, otherwise the title music; index 1 turns
     * sound off and stops the player.
     */
    private void toggleSound() {
        if (settingsIndex == 0) {
            soundEnabled = true;
            if (continueEnabled) {
                musicId = 5;
                this.playTrack(5, levelMusicId);
            } else {
                musicId = 1;
                this.playTrack(1, -1);
            }
        } else {
            soundEnabled = false;
            this.stopMusic();
        }

    }

    /**
     * Drops the animated hero used on the loading and story screens; drawMenuHero recreates it
     * when needed.
     */
    private void clearDialogSprite() {
        if (this.menuHero != null) {
            this.menuHero = null;
        }

        System.gc();
    }

    /**
     * prepareDialogText reloads these pictures on demand, so they only use memory while a dialog
     * is open.
     */
    private void clearDialogImages() {
        this.dialogCornerLeftImage = null;
        this.dialogEdgeTopImage = null;
        this.dialogTileImage = null;
        this.dialogCornerRightImage = null;
        this.jumpOverImage = null;
        System.gc();
    }

    /**
     * loadMenuResources and drawMenuBox reload these on demand.
     */
    private void clearMenuImages() {
        this.okButtonImage = null;
        this.backButtonImage = null;
        System.gc();
    }

    /**
     * Drops all level data, sprites and level images and resets the checkpoint and start tile, so
     * the next level starts from checkpoint 0. The callers move gameState to a state that does not
     * draw the world at the same time.
     */
    private final void releaseLevel() {
        checkpoints = null;
        this.enemySpawns = null;
        checkpointIndex = 0;
        this.startRow = 0;
        this.startCol = 0;
        this.midLayer = null;
        this.mainLayer = null;
        this.backLayer = null;
        this.heroHeadImage = null;
        this.bloodBarImage = null;
        this.headImage = null;
        this.timeBarFrame = null;
        this.timeBarFill = null;
        int i;
        if (sprites != null) {
            for (i = 0; i < sprites.length; ++i) {
                if (sprites[i] != null) {
                    sprites[i] = null;
                }
            }

            sprites = null;
        }

        if (clouds != null) {
            for (i = 0; i < clouds.length; ++i) {
                if (clouds[i] != null) {
                    clouds[i] = null;
                }
            }

            clouds = null;
        }

        this.victoryImage = null;
        tileSheet = null;
        this.endImage = null;
        if (spriteImages != null) {
            for (i = 0; i < spriteImages.length; ++i) {
                if (spriteImages[i] != null) {
                    spriteImages[i] = null;
                }
            }

            spriteImages = null;
        }

        if (this.groundImages != null) {
            for (i = 0; i < this.groundImages.length; ++i) {
                if (this.groundImages[i] != null) {
                    this.groundImages[i] = null;
                }
            }
        }

        if (bossEffect != null) {
            bossEffect = null;
        }

        if (buddhaEffect != null) {
            buddhaEffect = null;
        }

        if (heroProtector != null) {
            heroProtector = null;
        }

        this.cloudImage = null;
        CompanionSprite.resetAll();
        System.gc();
    }

    private static void clearSplashImages() {
        splashImage = null;
        introImage = null;
        System.gc();
    }

    /**
     * Runs one frame of game logic for the current gameState; paint shows the result afterwards.
     */
    private void updateGame() {
        updateKeys(currentKeys);
        // Reached from the intro picture (state 100). After any key or six frames it frees the
        // splash pictures, switches sound on, starts the title music and opens the title menu.
        if (gameState == 3) {
            ++this.stateTimer;
            if (newKeyPresses != 0 || this.stateTimer > 5) {
                this.stateTimer = 0;
                resetKeys();
                clearSplashImages();
                soundEnabled = true;
                musicId = 1;
                this.playTrack(musicId, -1);
                gameState = 4;
            }
        }

        // key bits: 1 left, 2 right, 4 up, 8 down, 32 fire, 64 key 7, 256 key 0, 2048 right soft, 8192 left soft
        if (gameState == 4) {
            // Left and right cycle the title cursor through 0..6 with wrap-around.
            if ((newKeyPresses & 1) != 0) {
                resetKeys();
                --mainMenuIndex;
                mainMenuIndex = mainMenuIndex < 0 ? 6 : mainMenuIndex;
            } else if ((newKeyPresses & 2) != 0) {
                resetKeys();
                ++mainMenuIndex;
                mainMenuIndex = mainMenuIndex > 6 ? 0 : mainMenuIndex;
            } else if ((newKeyPresses & 2048) != 0) {
                resetKeys();
                mainMenuIndex = 0;
                this.clearMenuImages();
            } else if ((newKeyPresses & 32) != 0 || (newKeyPresses & 8192) != 0) {
                resetKeys();
                this.loadMenuResources();
                switch (mainMenuIndex) {
                    case 0:
                        gameState = 6;
                        cameraY = 0;
                        cameraX = 0;
                        break;
                    case 1:
                        this.loadProgress();
                        gameState = 25;
                        break;
                    case 2:
                        openWebPurchase();
                        break;
                    case 3:
                        gameState = 8;
                        break;
                    case 4:
                        gameState = 7;
                        break;
                    case 5:
                        gameState = 11;
                        break;
                    case 6:
                        gameState = 98;
                }

                // Returning skips the remaining state branches for this frame.
                return;
            }
        } else if (gameState == 7) {
            // Up scrolls toward the top (offset 0) and down toward 5 - helpLineCount; with 12 help
            // lines the lowest offset is -7.
            if ((newKeyPresses & 4) != 0) {
                resetKeys();
                ++helpScrollOffset;
                helpScrollOffset = helpScrollOffset > 0 ? 0 : helpScrollOffset;
            } else if ((newKeyPresses & 8) != 0) {
                resetKeys();
                --helpScrollOffset;
                helpScrollOffset = helpScrollOffset < 5 - helpLineCount ? 5 - helpLineCount : helpScrollOffset;
            } else if ((newKeyPresses & 2048) != 0) {
                resetKeys();
                helpScrollOffset = 0;
                gameState = 4;
            }
        } else if (gameState == 8) {
            // Up and down move the settings cursor between 0 and 1 without wrapping, and each move
            // applies the sound setting at once.
            if ((newKeyPresses & 4) != 0) {
                resetKeys();
                --settingsIndex;
                settingsIndex = settingsIndex < 0 ? 0 : settingsIndex;
                this.toggleSound();
            } else if ((newKeyPresses & 8) != 0) {
                resetKeys();
                ++settingsIndex;
                settingsIndex = settingsIndex > 1 ? 1 : settingsIndex;
                this.toggleSound();
            } else if ((newKeyPresses & 2048) != 0) {
                // Back leads to the pause menu when a game is in progress, otherwise to the title.
                resetKeys();
                if (continueEnabled) {
                    gameState = 9;
                } else {
                    gameState = 4;
                }
            }
        } else if (gameState == 11) {
            // About screen: back returns to the title and resets the scroll; up and down scroll
            // within minScrollOffset..0.
            if ((newKeyPresses & 2048) != 0) {
                resetKeys();
                gameState = 4;
                creditsScrollOffset = 0;
            } else if ((newKeyPresses & 4) != 0) {
                ++creditsScrollOffset;
                creditsScrollOffset = creditsScrollOffset > 0 ? 0 : creditsScrollOffset;
            } else if ((newKeyPresses & 8) != 0) {
                --creditsScrollOffset;
                creditsScrollOffset = creditsScrollOffset < minScrollOffset ? minScrollOffset : creditsScrollOffset;
            }
        } else if (gameState == 9) {
            // Pause menu: up and down wrap the cursor through 0..4, and the right soft key returns
            // to play.
            if ((newKeyPresses & 4) != 0) {
                resetKeys();
                --subMenuIndex;
                subMenuIndex = subMenuIndex < 0 ? 4 : subMenuIndex;
            } else if ((newKeyPresses & 8) != 0) {
                resetKeys();
                ++subMenuIndex;
                subMenuIndex = subMenuIndex > 4 ? 0 : subMenuIndex;
            } else if ((newKeyPresses & 2048) != 0) {
                resetKeys();
                gameState = 10;
                subMenuIndex = 0;
                this.clearMenuImages();
            } else if ((newKeyPresses & 32) != 0 || (newKeyPresses & 8192) != 0) {
                resetKeys();
                // Entry 0 returns to play, 1 opens level select, 2 settings, 3 saves and shows the
                // result in state 26, and 4 releases the level and goes back to the title with the
                // title music.
                switch (subMenuIndex) {
                    case 0:
                        subMenuIndex = 0;
                        continueEnabled = false;
                        gameState = 10;
                        this.clearMenuImages();
                        break;
                    case 1:
                        this.loadProgress();
                        gameState = 25;
                        subMenuIndex = 0;
                        break;
                    case 2:
                        subMenuIndex = 0;
                        gameState = 8;
                        break;
                    case 3:
                        saveSucceeded = false;
                        if (this.saveProgress()) {
                            saveSucceeded = true;
                        }

                        gameState = 26;
                        subMenuIndex = 0;
                        break;
                    case 4:
                        this.stopMusic();
                        this.clearMenuImages();
                        this.releaseLevel();
                        subMenuIndex = 0;
                        this.loadMenuResources();
                        continueEnabled = false;
                        currentLevel = selectedLevel = 1;
                        musicId = 1;
                        this.playTrack(1, -1);
                        gameState = 4;
                }
            }
        } else if (gameState == 26) {
            // The save result stays on screen for six frames before the pause menu returns.
            ++this.stateTimer;
            if (this.stateTimer > 5) {
                this.stateTimer = 0;
                gameState = 9;
            }
        } else if (gameState == 25) {
            // Up and down wrap within minSelectableLevel..maxSelectableLevel; with a maximum of 3,
            // down from 3 gives 1. Confirming releases the current level, clears the boss bar and
            // power-up state and loads the selected level through state 6.
            if ((newKeyPresses & 4) != 0) {
                --selectedLevel;
                selectedLevel = selectedLevel < minSelectableLevel ? maxSelectableLevel : selectedLevel;
            } else if ((newKeyPresses & 8) != 0) {
                ++selectedLevel;
                selectedLevel = selectedLevel > maxSelectableLevel ? minSelectableLevel : selectedLevel;
            } else if ((newKeyPresses & 32) != 0 || (newKeyPresses & 8192) != 0) {
                this.stopMusic();
                musicId = 0;
                currentLevel = selectedLevel;
                gameState = 6;
                this.clearMenuImages();
                this.releaseLevel();
                cameraY = 0;
                cameraX = 0;
                this.bossBarVisible = false;
                this.bossBarSlot = 0;
                this.bossCurrentHp = 0;
                this.bossMaxHp = 0;
                hintTimer = 0;
                powerTimer = 0;
                speedTimer = 0;
                GameSprite.powerActive = false;
                GameSprite.speedActive = false;
            } else if ((newKeyPresses & 2048) != 0) {
                if (continueEnabled) {
                    gameState = 9;
                } else {
                    gameState = 4;
                }
            }
        } else if (gameState == 98) {
            // State 98 stops the music and state 99 on the next frame ends the run loop and
            // requests the exit.
            this.stopMusic();
            gameState = 99;
        } else if (gameState == 99) {
            gameRunning = false;
            exitRequested = true;
        } else if (gameState == 6) {
            // level loading is spread over several frames
            this.transitionDone = false;
            // transitionStep grows by 5 each frame and work happens only at 20 through 80, so
            // loading spreads over 16 frames. The order is required: loadLevel supplies decorLayer
            // before loadGroundImages, which sets the hero maxima before initLevelSprites, which
            // runs before the spawns are added.
            GameSprite.heroFallen = false;
            this.transitionStep += 5;
            switch (this.transitionStep) {
                case 20:
                    this.releaseImages();
                    resetCamera();
                    this.loadLevel(currentLevel);
                    System.gc();
                    break;
                case 30:
                    this.loadGroundImages();
                    System.gc();
                    break;
                case 40:
                    this.loadHeadData();
                    this.loadDialogs();
                    System.gc();
                    break;
                case 50:
                    this.initLevelSprites();
                    System.gc();
                    break;
                case 60:
                    System.gc();
                    break;
                case 70:
                    this.spawnLevelSprites(1);
                    System.gc();
                    break;
                // The last step starts the level music, then shows the intro text (state 19) for
                // levels 1, 3 and 4, or goes straight to the opening dialog for level 2.
                case 80:
                    this.stopMusic();
                    musicId = 5;
                    if (currentLevel == 1) {
                        levelMusicId = 1;
                    } else if (currentLevel == 2) {
                        levelMusicId = 2;
                    } else if (currentLevel == 3) {
                        levelMusicId = 3;
                    } else if (currentLevel == 4) {
                        levelMusicId = 4;
                    }

                    this.playTrack(5, levelMusicId);
                    if (currentLevel == 1 || currentLevel == 3 || currentLevel == 4) {
                        gameState = 19;
                        textScrolling = true;
                        scrollOffset = 0;
                    } else {
                        dialogIndex = 0;
                        gameState = 13;
                        returnState = 10;
                        this.prepareDialogText();
                    }

                    this.transitionStep = 0;
                    System.gc();
            }
        } else if (gameState == 19) {
            // Any key or the end of the scrolling text opens the opening dialog with all view
            // offsets reset, returning to play (state 10) afterwards.
            if (newKeyPresses != 0 || !textScrolling) {
                scrollOffset = 0;
                dialogIndex = 0;
                cameraX = 0;
                cameraY = 0;
                extraOffsetY = 0;
                MAP_OFFSET_Y = 0;
                MAP_OFFSET_X = 0;
                gameState = 13;
                returnState = 10;
                this.prepareDialogText();
                this.clearDialogSprite();
            }
        } else {
            if (gameState == 10) {
                // The camera follows the hero every frame, but input and sprites wait until paint
                // has finished the opening wipe.
                clampCamera(cameraMinX, cameraMaxX);
                if (!this.transitionDone) {
                    return;
                }

                // Key 0 and key 7 open the health or magic purchase popup; the right soft key
                // pauses into the menu and marks the game as resumable.
                if ((newKeyPresses & 256) != 0) {
                    this.healthPurchaseRequested = true;
                    gameState = 20;
                    this.popupMessages = new String[]{"发送短信启动", "恢复生命值", "更多信息", "请查看帮助"};
                } else if ((newKeyPresses & 64) != 0) {
                    this.magicPurchaseRequested = true;
                    gameState = 20;
                    this.popupMessages = new String[]{"发送短信启动", "恢复魔法值", "更多信息", "请查看帮助"};
                } else if ((newKeyPresses & 2048) != 0) {
                    continueEnabled = true;
                    gameState = 9;
                }

                this.updateSprites();
                // Clouds exist only in levels 1 and 2, matching drawWorld.
                if (currentLevel < 3) {
                    this.updateClouds();
                }

                // Once the hero has fallen, the cloud under it is freed; drawWorld stops drawing
                // it while the flag is set.
                if (GameSprite.heroFallen) {
                    this.cloudImage = null;
                }

                updateCameraLimit();
                // stateTimer counts frames without a living enemy; after 31 such frames level 1
                // goes straight to victory, levels 2 and 3 show their closing dialog before
                // victory, and level 4 shows it before the ending text.
                if (noEnemiesAlive()) {
                    ++this.stateTimer;
                    if (this.stateTimer > 30) {
                        this.stateTimer = 0;
                        if (currentLevel == 2 || currentLevel == 3 || currentLevel == 4) {
                            gameState = 13;
                            if (currentLevel == 4) {
                                returnState = 18;
                                textScrolling = true;
                                cameraX = 0;
                                cameraY = 0;
                                extraOffsetY = 0;
                                MAP_OFFSET_Y = 0;
                                MAP_OFFSET_X = 0;
                            } else {
                                returnState = 16;
                            }

                            dialogIndex = 1;
                            this.prepareDialogText();
                        } else {
                            this.stopMusic();
                            musicId = 2;
                            this.playTrack(2, -1);
                            gameState = 16;
                        }
                    }
                }
            } else if (gameState == 13) {
                // Any key shows the next dialog page; the right soft key also skips the rest of
                // the dialog and goes straight to returnState, clearing the dialog state as
                // advanceDialog would.
                if (newKeyPresses != 0) {
                    this.advanceDialog();
                }

                if ((newKeyPresses & 2048) != 0) {
                    if (returnState == 10) {
                        gameState = 10;
                    } else if (returnState == 16) {
                        gameState = 16;
                    } else if (returnState == 18) {
                        gameState = 18;
                    }

                    charIndex = 0;
                    scrollOffset = 0;
                    dialogSentence = 0;
                    this.showTopDialog = false;
                    this.showBottomDialog = false;
                    this.clearDialogSprite();
                    this.clearDialogImages();
                }
            } else if (gameState == 16) {
                // After 31 frames of the victory picture the level is released and state 6 loads
                // the next level; before that currentLevel is raised and the boss bar and power-up
                // state cleared unless the game is on level 4.
                ++this.stateTimer;
                if (this.stateTimer > 30) {
                    this.releaseLevel();
                    this.victoryImage = null;
                    System.gc();
                    this.stateTimer = 0;
                    if (currentLevel == 4) {
                        gameState = 18;
                    } else {
                        ++currentLevel;
                        this.bossBarVisible = false;
                        this.bossBarSlot = 0;
                        this.bossCurrentHp = 0;
                        this.bossMaxHp = 0;
                        hintTimer = 0;
                        powerTimer = 0;
                        speedTimer = 0;
                        GameSprite.powerActive = false;
                        GameSprite.speedActive = false;
                    }

                    gameState = 6;
                    cameraY = 0;
                    cameraX = 0;
                    this.wipeProgress = 0;
                }
            } else if (gameState == 17) {
                // State 17 shows the ending picture for 31 frames and then returns to the title.
                ++this.stateTimer;
                if (this.stateTimer > 30) {
                    this.resetToMenu();
                }
            } else if (gameState == 18) {
                // The ending text scrolls until textScrolling clears; then everything is reset and
                // the title menu returns with its music.
                if (!textScrolling) {
                    scrollOffset = 0;
                    this.releaseLevel();
                    this.loadMenuResources();
                    continueEnabled = false;
                    currentLevel = selectedLevel = 1;
                    this.clearDialogSprite();
                    currentKeys = 0;
                    mainMenuIndex = 0;
                    this.stopMusic();
                    musicId = 1;
                    this.playTrack(1, -1);
                    gameState = 4;
                }
            } else if (gameState == 20) {
                // States 20 and 21 run the purchase popup and its result.
                this.updatePopup();
            } else if (gameState == 21) {
                this.updateBuyDialog();
            }
        }

    }

    /**
     * The right soft key declines: a revive offer returns to the title, a health or magic offer
     * returns to play. The left soft key accepts and starts the purchase on its own thread while
     * state 21 waits. Keys are reset at the end so one press is not handled twice.
     */
    private void updatePopup() {
        if ((newKeyPresses & 2048) != 0) {
            this.popupMessages = null;
            if (!this.healthPurchaseRequested && !this.magicPurchaseRequested) {
                this.resetToMenu();
            } else {
                gameState = 10;
                this.healthPurchaseRequested = false;
                this.magicPurchaseRequested = false;
            }
        } else if ((newKeyPresses & 8192) != 0 && this.popupMessages != null) {
            this.purchasePending = true;
            this.popupMessages = null;
            gameState = 21;
            (new Thread() {
                // The purchaser is created on first use. purchaseResult is stored before
                // purchasePending is cleared, and updateBuyDialog reads the result only once
                // pending is false.
                public final void run() {
                    if (StoneGameCanvas.this.purchaser == null) {
                        StoneGameCanvas.this.purchaser = new PurchaseManager();
                    }

                    StoneGameCanvas.this.purchaseResult = StoneGameCanvas.this.purchaser.purchase((byte) 12);
                    StoneGameCanvas.this.purchasePending = false;
                }
            }).start();
        }

        resetKeys();
    }

    /**
     * On success it refills HP or MP, or for a revive restores the hero 160 pixels above where it
     * fell with full stats, then resumes play. On failure it shows a failure popup; the left soft
     * key then asks again through state 20, and the right soft key gives up.
     */
    private void updateBuyDialog() {
        if (!this.purchasePending && this.popupMessages == null) {
            if (this.purchaseResult == 0) {
                if (this.healthPurchaseRequested) {
                    sprites[heroIndex].hp = GameSprite.maxHp;
                    this.healthPurchaseRequested = false;
                } else if (this.magicPurchaseRequested) {
                    sprites[heroIndex].mp = GameSprite.maxMp;
                    this.magicPurchaseRequested = false;
                } else {
                    // revive the hero above the spot where it fell
                    sprites[heroIndex].action = 0;
                    sprites[heroIndex].setPosition(sprites[heroIndex].posX, sprites[heroIndex].posY - 160);
                    sprites[heroIndex].active = true;
                    sprites[heroIndex].hp = GameSprite.maxHp;
                    sprites[heroIndex].mp = GameSprite.maxMp;
                    GameSprite.heroFallen = false;
                    purchased = true;
                    sprites[heroIndex].revived = true;
                }

                gameState = 10;
                this.popupMessages = null;
            } else {
                this.popupMessages = new String[]{"购买失败!", "请重新购买."};
            }
        }

        if (this.popupMessages != null) {
            if ((newKeyPresses & 8192) != 0) {
                if (this.purchaseResult != 0) {
                    this.popupMessages = new String[]{"确定重新购买？"};
                    gameState = 20;
                    return;
                }
            } else if ((newKeyPresses & 2048) != 0) {
                if (!this.healthPurchaseRequested && !this.magicPurchaseRequested) {
                    gameState = 4;
                    this.resetToMenu();
                } else {
                    gameState = 10;
                    this.healthPurchaseRequested = false;
                    this.magicPurchaseRequested = false;
                }

                this.popupMessages = null;
            }
        }

    }

    /**
     * Centres the lines in red and draws a white strip at the bottom with one label at each corner
     * for the two soft keys. Subtraction binds before the shift, so four 13 pixel lines start at
     * (128 - 52) / 2 = 38.
     */
    private static void drawPopup(Graphics g, String[] messages) {
        if (messages == null) {
            return;
        }
        g.setColor(255, 0, 0);
        g.setFont(menuFont);
        int y = SCREEN_HEIGHT - lineHeight * messages.length >> 1;
        for (int i = 0; i < messages.length; ++i) {
            g.drawString(messages[i], SCREEN_WIDTH >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y += lineHeight;
        }
        g.setColor(255, 255, 255);
        g.fillRect(0, SCREEN_HEIGHT - lineHeight - 1, SCREEN_WIDTH, lineHeight + 1);
        g.setColor(0);
        g.drawString("是", 0, SCREEN_HEIGHT - lineHeight, 0);
        g.drawString("否", SCREEN_WIDTH, SCREEN_HEIGHT - lineHeight, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Full return to the title: releases the level, reloads menu pictures, goes back to level 1,
     * clears boss and power-up state, resets the camera and cursor, and restarts the title music.
     */
    private void resetToMenu() {
        this.releaseLevel();
        this.loadMenuResources();
        continueEnabled = false;
        currentLevel = selectedLevel = 1;
        this.stateTimer = 0;
        this.bossBarVisible = false;
        this.bossBarSlot = 0;
        this.bossCurrentHp = 0;
        this.bossMaxHp = 0;
        hintTimer = 0;
        powerTimer = 0;
        speedTimer = 0;
        GameSprite.powerActive = false;
        GameSprite.speedActive = false;
        cameraY = 0;
        cameraX = 0;
        mainMenuIndex = 0;
        this.stopMusic();
        musicId = 1;
        this.playTrack(musicId, -1);
        gameState = 4;
    }

    /**
     * Asks the platform to open the purchase page, then quits; quit is called after
     * platformRequest returns true and again afterwards in every case.
     */
    private static void openWebPurchase() {
        try {
            boolean res = MonkeyMIDlet.instance.platformRequest("http://mbox.monternet.com/4g/w?url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DAppRequest%26cat%3D38006%26s%3DCatalog%26app%3DYOUR_APP_ID");
            if (res && MonkeyMIDlet.instance != null) {
                MonkeyMIDlet.instance.quit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            MonkeyMIDlet.instance.quit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scrolls one line of text from right to left by 5 pixels per call inside a band 10 pixels in
     * from each side. Drawn at startX - scrollOffset, so with startX 128 the text enters at the
     * right edge, and the offset wraps to 0 once it passes three screen widths (384).
     */
    private static void drawMarquee(Graphics g, String s, int color, int startX, int y) {
        g.setClip(10, y, SCREEN_WIDTH - 20, lineHeight);
        scrollOffset += 5;
        scrollOffset = scrollOffset > 3 * SCREEN_WIDTH ? 0 : scrollOffset;
        int x = startX - scrollOffset;
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Draws the screen for the current gameState and then any popup on top. The splash states
     * advance inside drawSplash, so states 2 and 100 move on at the paint rate rather than in
     * updateGame.
     */
    public final void paint(Graphics g) {
        try {
            switch (gameState) {
                case 2:
                    fillWhite(g);
                    drawSplash(g, splashImage, 100);
                    break;
                case 4:
                    drawTitleScreen(g);
                    break;
                case 6:
                    fillBrown(g);
                    drawLoadingBar(g, this.transitionStep);
                    // The hero runs right as loading progresses, starting at x 24 and moving 5
                    // pixels per loading frame.
                    drawMenuHero(g, 1, this.transitionStep + (SCREEN_WIDTH - 80 >> 1), SCREEN_HEIGHT / 3);
                    break;
                case 7:
                    drawSky(g);
                    drawHelpScreen(g, helpScrollOffset);
                    drawBottomButton(g, this.backButtonImage, 0xff0000, false);
                    break;
                case 8:
                    drawSky(g);
                    drawSettingsScreen(g);
                    drawBottomButton(g, this.backButtonImage, 0xff0000, false);
                    break;
                case 9:
                    drawWorld(g);
                    drawMenuBox(g);
                    break;
                case 10:
                    drawWorld(g);
                    // opening wipe of the level view
                    if (!this.transitionDone) {
                        // Two grey bars cover the view and shrink away from the centre by 4 pixels
                        // per frame; after 16 frames transitionDone is set and play input starts.
                        g.setColor(112, 112, 112);
                        this.wipeProgress += 4;
                        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT / 2 - this.wipeProgress);
                        g.fillRect(0, SCREEN_HEIGHT / 2 + this.wipeProgress, SCREEN_WIDTH, SCREEN_HEIGHT / 2 - this.wipeProgress);
                        if (this.wipeProgress >= SCREEN_HEIGHT / 2) {
                            this.transitionDone = true;
                            this.wipeProgress = 0;
                        }
                    }

                    // The reminder marquee shows near the right end of the map, or near the top in
                    // level 2, where the exit presumably lies.
                    if (currentLevel != 2 && sprites[heroIndex].posX >= (mapCols - 3) * tileWidth && sprites[heroIndex].posX <= (mapCols - 2) * tileWidth) {
                        drawMarquee(g, "你必须打死所有的妖怪才能过关", 0xffffff, SCREEN_WIDTH, 40);
                    } else if (currentLevel == 2 && sprites[heroIndex].posY >= 0 && sprites[heroIndex].posY <= 3 * tileWidth) {
                        drawMarquee(g, "你必须打死所有的妖怪才能过关", 0xffffff, SCREEN_WIDTH, 40);
                    }
                    break;
                case 11:
                    drawSky(g);
                    drawAboutScreen(g);
                    drawBottomButton(g, this.backButtonImage, 0xff0000, false);
                    break;
                case 13:
                    fillBrown(g);
                    // The opening dialog is drawn over a green card with the stage title from
                    // textStrings[32 + level]; other dialogs are drawn over the level view.
                    if (returnState == 10) {
                        g.setColor(141, 198, 63);
                        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        g.setColor(255, 255, 255);
                        stageNumber = currentLevel;
                        g.drawString("第" + stageNumber + "回" + textStrings[32 + stageNumber], SCREEN_WIDTH / 2, this.dialogEdgeHeight + 5, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        drawWorld(g);
                    }

                    drawDialog(g);
                    drawBottomButton(g, this.jumpOverImage, 0xff0000, false);
                    break;
                case 16:
                    drawVictory(g);
                    break;
                case 17:
                    drawEnding(g);
                    break;
                case 18:
                    fillBrown(g);
                    drawTextScreen(g, textStrings[25]);
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    drawMenuHero(g, 1, SCREEN_WIDTH >> 1, SCREEN_HEIGHT / 3);
                    break;
                case 19:
                    fillBrown(g);
                    if (textScrolling) {
                        if (currentLevel == minSelectableLevel) {
                            drawTextScreen(g, textStrings[22]);
                        } else if (currentLevel == 3) {
                            drawTextScreen(g, textStrings[23]);
                        } else if (currentLevel == 4) {
                            drawTextScreen(g, textStrings[24]);
                        }
                    }

                    drawMenuHero(g, 2, SCREEN_WIDTH >> 1, SCREEN_HEIGHT / 3);
                    break;
                case 20:
                    drawWorld(g);
                    break;
                case 21:
                    drawWorld(g);
                    break;
                case 25:
                    drawSky(g);
                    drawLevelSelect(g);
                    drawBottomButton(g, this.backButtonImage, 0xff0000, false);
                    drawBottomButton(g, this.okButtonImage, 0xff0000, true);
                    break;
                case 26:
                    drawWorld(g);
                    if (saveSucceeded) {
                        g.setColor(0xff0000);
                        g.setFont(titleFont);
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        g.drawString(textStrings[26], SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1) - 20, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.setColor(0xff0000);
                        g.setFont(titleFont);
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        g.drawString(textStrings[27], SCREEN_WIDTH >> 1, (SCREEN_HEIGHT >> 1) - 20, Graphics.TOP | Graphics.HCENTER);
                    }
                    break;
                case 100:
                    fillWhite(g);
                    drawSplash(g, introImage, 3);
                    // Menu pictures are loaded while the intro shows so the title screen can draw
                    // them at once.
                    this.loadMenuResources();
            }

            if (this.popupMessages != null) {
                drawPopup(g, this.popupMessages);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws the pause menu: a box four glyphs wide and five lines tall, its corners from one image
     * mirrored and rotated and its edges tiled, then the five labels from textStrings[28..32] with
     * a rectangle around the selected row. With 12 pixel glyphs and 13 pixel lines the text area
     * starts at (40, 18).
     */
    private final void drawMenuBox(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_WIDTH);

        try {
            if (this.okButtonImage == null) {
                this.okButtonImage = Image.createImage("/ok.png");
            }

            if (this.backButtonImage == null) {
                this.backButtonImage = Image.createImage("/back.png");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            if (this.menuBoxCorner == null) {
                this.menuBoxCorner = Image.createImage("/boxside1.png");
            }

            if (this.menuBoxEdge == null) {
                this.menuBoxEdge = Image.createImage("/boxside2.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int left = (SCREEN_WIDTH >> 1) - 2 * charWidth;
        int top = SCREEN_HEIGHT / 2 - 2 * lineHeight - 20;
        g.setColor(0xfdc689);
        g.fillRect(left - 5, top - 5, 4 * charWidth + 10, 5 * lineHeight + 10);
        g.drawRegion(this.menuBoxCorner, 0, 0, this.menuBoxCorner.getWidth(), this.menuBoxCorner.getHeight(), Sprite.TRANS_NONE, left - 5, top - 5, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(this.menuBoxCorner, 0, 0, this.menuBoxCorner.getWidth(), this.menuBoxCorner.getHeight(), Sprite.TRANS_MIRROR, left + 4 * charWidth + 5, top - 5, Graphics.TOP | Graphics.RIGHT);
        g.drawRegion(this.menuBoxCorner, 0, 0, this.menuBoxCorner.getWidth(), this.menuBoxCorner.getHeight(), Sprite.TRANS_MIRROR_ROT180, left - 5, top + 5 * lineHeight + 5, Graphics.BOTTOM | Graphics.LEFT);
        g.drawRegion(this.menuBoxCorner, 0, 0, this.menuBoxCorner.getWidth(), this.menuBoxCorner.getHeight(), Sprite.TRANS_ROT180, left + 4 * charWidth + 5, top + 5 * lineHeight + 5, Graphics.BOTTOM | Graphics.RIGHT);

        int i;
        for (i = 0; i < (4 * charWidth + 5) / this.menuBoxEdge.getWidth(); ++i) {
            g.drawImage(this.menuBoxEdge, left + i * this.menuBoxEdge.getWidth(), top - 5, Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.menuBoxEdge, left + i * this.menuBoxEdge.getWidth(), top + 5 * lineHeight + 5, Graphics.BOTTOM | Graphics.LEFT);
        }

        for (i = 0; i < (5 * lineHeight + 5) / this.menuBoxEdge.getWidth(); ++i) {
            g.drawRegion(this.menuBoxEdge, 0, 0, this.menuBoxEdge.getWidth(), this.menuBoxEdge.getHeight(), Sprite.TRANS_ROT90, left - 5, top + i * this.menuBoxEdge.getWidth(), Graphics.TOP | Graphics.LEFT);
            g.drawRegion(this.menuBoxEdge, 0, 0, this.menuBoxEdge.getWidth(), this.menuBoxEdge.getHeight(), Sprite.TRANS_ROT90, left + 4 * charWidth + 5, top + i * this.menuBoxEdge.getWidth(), Graphics.TOP | Graphics.RIGHT);
        }

        g.setColor(0xff00ff);
        g.drawRect((SCREEN_WIDTH >> 1) - 2 * charWidth, top + subMenuIndex * lineHeight, 4 * charWidth, lineHeight);
        g.drawString(textStrings[28], SCREEN_WIDTH >> 1, top, Graphics.TOP | Graphics.HCENTER);
        top += lineHeight;
        g.drawString(textStrings[29], SCREEN_WIDTH >> 1, top, Graphics.TOP | Graphics.HCENTER);
        top += lineHeight;
        g.drawString(textStrings[30], SCREEN_WIDTH >> 1, top, Graphics.TOP | Graphics.HCENTER);
        top += lineHeight;
        g.drawString(textStrings[31], SCREEN_WIDTH >> 1, top, Graphics.TOP | Graphics.HCENTER);
        top += lineHeight;
        g.drawString(textStrings[32], SCREEN_WIDTH >> 1, top, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_WIDTH);
    }

    /**
     * Animates a separate hero sprite on the loading and story screens: it cycles through the
     * frames of action animIndex, wrapping with the frame count of that action, and zeroes the
     * camera around the draw.
     */
    private void drawMenuHero(Graphics g, int animIndex, int x, int y) {
        try {
            if (spriteImages == null) {
                spriteImages = new Image[12];
            }

            if (spriteImages[0] == null) {
                spriteImages[0] = Image.createImage("/renwu.png");
            }

            if (spriteImages[5] == null) {
                spriteImages[5] = Image.createImage("/renwu3.png");
            }

            cameraY = 0;
            cameraX = 0;
            if (this.menuHero == null) {
                this.menuHero = new GameSprite(spriteImages, "/hero.bin", 100, 10, 10);
            }

            this.menuHero.active = true;
            this.menuHero.action = animIndex;
            cameraY = 0;
            cameraX = 0;
            this.menuHero.setPosition(x, y);
            ++this.menuHero.frame;
            this.menuHero.frame %= this.menuHero.actionFrames[animIndex].length;
            this.menuHero.draw(g);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws sprites back to front: props 4 and 6, visible spooks, bosses and monsters (from slot 1
     * on), the hero with its shield, bubbles of type 7 on top, then the dropped item. Most passes
     * skip sprites more than 20 pixels outside the view.
     */
    private static void drawSprites(Graphics g) {
        try {
            int i;
            for (i = 0; i < sprites.length; ++i) {
                if (sprites[i] != null && sprites[i].posX > cameraX - 20 && sprites[i].posX < cameraX + SCREEN_WIDTH + 20) {
                    switch (sprites[i].type) {
                        case 4:
                        case 6:
                            sprites[i].draw(g);
                    }
                }
            }

            for (i = 0; i < sprites.length; ++i) {
                if (sprites[i] != null && sprites[i].active && sprites[i].type == 60 && sprites[i].visible) {
                    sprites[i].draw(g);
                }
            }

            for (i = 1; i < sprites.length; ++i) {
                if (sprites[i] != null && sprites[i].posX > cameraX - 20 && sprites[i].posX < cameraX + SCREEN_WIDTH + 20) {
                    switch (sprites[i].type) {
                        case 2:
                            sprites[i].draw(g);
                            if (bossEffect.active) {
                                bossEffect.draw(g);
                            }
                            break;
                        case 5:
                            sprites[i].draw(g);
                            if (buddhaEffect.active) {
                                buddhaEffect.draw(g);
                            }
                            break;
                        case 50:
                        case 70:
                        case 80:
                        case 90:
                        case 100:
                        case 110:
                            sprites[i].draw(g);
                    }
                }
            }

            sprites[heroIndex].draw(g);
            if (sprites[heroIndex].shielded) {
                heroProtector.draw(g);
            }

            for (i = 0; i < sprites.length; ++i) {
                if (sprites[i] != null && sprites[i].posX > cameraX - 20 && sprites[i].posX < cameraX + SCREEN_WIDTH + 20 && sprites[i].type == 7) {
                    sprites[i].draw(g);
                }
            }

            if (droppedItem != null && droppedItem.posX > cameraX - 20 && droppedItem.posX < cameraX + SCREEN_WIDTH + 20) {
                droppedItem.draw(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the play view back to front: background, back and mid layers, clouds, main tiles,
     * objects, sprites, foreground objects, then the HUD, status icons, control hint and the cloud
     * under the hero.
     */
    private final void drawWorld(Graphics g) {
        fillBrown(g);
        if (currentLevel == 1) {
            this.drawBackLayer(g);
        }

        drawMidLayer(g);
        if (currentLevel < 3 && clouds != null) {
            for (int i = 0; i < clouds.length; ++i) {
                if (clouds[i] != null && clouds[i].posX > cameraX - 60 && clouds[i].posX < cameraX + SCREEN_WIDTH + 60) {
                    clouds[i].draw(g);
                }
            }
        }

        drawMainLayer(g);
        int i;
        if (currentLevel == 3) {
            // In level 3 objects 28 and 34 are drawn on the parallax layer, repeated once per mid
            // layer width across the map.
            for (i = 0; i < mapCols / this.midMapCols; ++i) {
                for (int j = 0; j < this.objectMap.length; ++j) {
                    if (this.objectMap[j][0] == 28 || this.objectMap[j][0] == 34) {
                        this.drawObjectsAtOffset(g, this.groundImages[(this.objectMap[j][0] + 5) % 10], this.objectMap, this.objectMap[j][0], i);
                    }
                }
            }
        }

        // Decoration types 30 and 33 are drawn after the sprites in level 3 so they appear in
        // front of them; other levels draw every other type behind the sprites.
        if (currentLevel != 3) {
            for (i = 0; i < this.decorLayer.length; ++i) {
                if (this.decorLayer[i][2] * tileWidth > cameraX - 40 && this.decorLayer[i][2] * tileWidth < cameraX + SCREEN_WIDTH + 20 && this.decorLayer[i][0] != 30 && this.decorLayer[i][0] != 33) {
                    drawObjectsOfType(g, this.groundImages[(this.decorLayer[i][0] + 5) % 10], this.decorLayer, this.decorLayer[i][0]);
                }
            }
        }

        drawSprites(g);
        if (currentLevel == 3) {
            for (i = 0; i < this.decorLayer.length; ++i) {
                if (this.decorLayer[i][2] * tileWidth > cameraX - 40 && this.decorLayer[i][2] * tileWidth < cameraX + SCREEN_WIDTH + 20 && (this.decorLayer[i][0] == 30 || this.decorLayer[i][0] == 33)) {
                    drawObjectsOfType(g, this.groundImages[(this.decorLayer[i][0] + 5) % 10], this.decorLayer, this.decorLayer[i][0]);
                }
            }
        }

        this.drawHud(g);
        this.drawStatusIcons(g);
        drawMarquee(g, this.controlHint, 0xffffff, SCREEN_WIDTH, SCREEN_HEIGHT - lineHeight);
        if ((currentLevel == 1 || currentLevel == 2) && !GameSprite.heroFallen) {
            try {
                if (this.cloudImage == null) {
                    this.cloudImage = Image.createImage("/cloud2.png");
                }

                // The cloud is centred a quarter tile below the hero's anchor in screen
                // coordinates.
                g.drawImage(this.cloudImage, sprites[heroIndex].posX + MAP_OFFSET_X - cameraX, sprites[heroIndex].posY + MAP_OFFSET_Y - cameraY + extraOffsetY + (tileHeight >> 2), Graphics.HCENTER | Graphics.VCENTER);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows the victory picture while brown bars close in from the top and bottom by 4 pixels per
     * frame; wipeProgress is reset when state 16 ends.
     */
    private final void drawVictory(Graphics g) {
        if (this.victoryImage == null) {
            try {
                this.victoryImage = Image.createImage("/vict.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(this.victoryImage, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.HCENTER | Graphics.VCENTER);
        g.setColor(56, 45, 23);
        this.wipeProgress += 4;
        g.fillRect(0, 0, SCREEN_WIDTH, this.wipeProgress);
        g.fillRect(0, SCREEN_HEIGHT - this.wipeProgress, SCREEN_WIDTH, this.wipeProgress);
    }

    private final void drawEnding(Graphics g) {
        if (this.endImage == null) {
            try {
                this.endImage = Image.createImage("/end.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(this.endImage, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the hero portrait and HP and MP bars, then a boss bar for the last active sprite found
     * in its fighting action. Each bar is the same picture clipped to width * value / maximum + 1
     * pixels, so a 40 pixel picture at 100 of 200 HP shows 21 pixels.
     */
    private final void drawHud(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

        try {
            if (this.heroHeadImage == null) {
                this.heroHeadImage = Image.createImage("/hero_head.png");
            }

            if (this.bloodBarImage == null) {
                this.bloodBarImage = Image.createImage("/blood_blue.png");
            }

            if (sprites[heroIndex] != null) {
                g.drawImage(this.heroHeadImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                g.setClip(25, 8, this.bloodBarImage.getWidth() * sprites[heroIndex].hp / GameSprite.maxHp + 1, 5);
                g.drawImage(this.bloodBarImage, 25, 9, Graphics.TOP | Graphics.LEFT);
                g.setClip(25, 15, this.bloodBarImage.getWidth() * sprites[heroIndex].mp / GameSprite.maxMp, 5);
                g.drawImage(this.bloodBarImage, 25, 12, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                if (sprites != null) {
                    for (int i = 0; i < sprites.length; ++i) {
                        if (sprites[i] != null && sprites[i].active) {
                            switch (sprites[i].type) {
                                case 5:
                                    // Each boss kind pairs a headFrames row with its hpTable
                                    // maximum; a boss whose hp reaches 0 hides the bar.
                                    if (sprites[i].action == 4) {
                                        this.bossBarSlot = 0;
                                        this.bossCurrentHp = sprites[i].hp;
                                        this.bossMaxHp = hpTable[4];
                                        if (this.bossCurrentHp > 0) {
                                            this.bossBarVisible = true;
                                        } else {
                                            this.bossBarVisible = false;
                                        }
                                    }
                                    break;
                                case 50:
                                    if (sprites[i].action == 2) {
                                        this.bossBarSlot = 3;
                                        this.bossCurrentHp = sprites[i].hp;
                                        this.bossMaxHp = hpTable[5];
                                        if (this.bossCurrentHp > 0) {
                                            this.bossBarVisible = true;
                                        } else {
                                            this.bossBarVisible = false;
                                        }
                                    }
                                    break;
                                case 60:
                                    if (sprites[i].action == 2) {
                                        this.bossBarSlot = 5;
                                        this.bossCurrentHp = sprites[i].hp;
                                        this.bossMaxHp = hpTable[6];
                                        if (this.bossCurrentHp > 0) {
                                            this.bossBarVisible = true;
                                        } else {
                                            this.bossBarVisible = false;
                                        }
                                    }
                                    break;
                                case 90:
                                    if (sprites[i].action == 2) {
                                        this.bossBarSlot = 4;
                                        this.bossCurrentHp = sprites[i].hp;
                                        this.bossMaxHp = hpTable[9];
                                        if (this.bossCurrentHp > 0) {
                                            this.bossBarVisible = true;
                                        } else {
                                            this.bossBarVisible = false;
                                        }
                                    }
                            }
                        }
                    }

                    // The boss portrait sits at the top-right and its bar just below it at the
                    // frame's height.
                    if (this.bossBarVisible) {
                        g.setClip(SCREEN_WIDTH - this.headFrames[this.bossBarSlot][3], 0, this.headFrames[this.bossBarSlot][3], this.headFrames[this.bossBarSlot][4]);
                        g.drawImage(this.headImage, SCREEN_WIDTH - this.headFrames[this.bossBarSlot][3] - this.headFrames[this.bossBarSlot][1], -this.headFrames[this.bossBarSlot][2], Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        g.setColor(255, 55, 5);
                        g.drawRect(SCREEN_WIDTH - this.bloodBarImage.getWidth() - 5, this.headFrames[this.bossBarSlot][4], this.bloodBarImage.getWidth(), 4);
                        g.setClip(SCREEN_WIDTH - this.bloodBarImage.getWidth() - 5, this.headFrames[this.bossBarSlot][4], this.bloodBarImage.getWidth() * this.bossCurrentHp / this.bossMaxHp + 1, 4);
                        g.drawImage(this.bloodBarImage, SCREEN_WIDTH - this.bloodBarImage.getWidth() - 3, this.headFrames[this.bossBarSlot][4] + 1, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only bosses and monsters count as enemies; props, bubbles and stones never keep a level from
     * ending.
     */
    private static boolean noEnemiesAlive() {
        for (int i = 0; i < sprites.length; ++i) {
            if (sprites[i] != null) {
                switch (sprites[i].type) {
                    case 2:
                    case 5:
                    case 50:
                    case 60:
                    case 70:
                    case 80:
                    case 90:
                    case 100:
                        if (sprites[i].active) {
                            return false;
                        }
                }
            }
        }

        return true;
    }

    /**
     * Draws every object of one type on the parallax layer: positions scroll at a third of the
     * camera speed and are shifted by segmentIndex mid layer widths. Each image is bottom-centred
     * on its tile, so row 5 gives a baseline one tile lower at y 96 before offsets.
     */
    private final void drawObjectsAtOffset(Graphics g, Image image, byte[][] objectMap, int objectType, int segmentIndex) {
        if (objectMap != null) {
            int count = objectMap.length;

            for (int i = 0; i < count; ++i) {
                if (objectMap[i][0] == objectType) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    int x = objectMap[i][2] * tileWidth + (tileWidth >> 1) + MAP_OFFSET_X - cameraX / 3 + segmentIndex * this.midMapCols * tileWidth;
                    int y = (objectMap[i][1] + 1) * tileHeight + MAP_OFFSET_Y + extraOffsetY - cameraY;
                    g.setClip(x - (width >> 1), y - height, width, height);
                    g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }

            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }

    /**
     * Draws every entry of the given type with its image bottom-centred on the tile, the anchor x
     * at the tile centre and the base at the bottom of the tile row.
     */
    private static void drawObjectsOfType(Graphics g, Image image, byte[][] objectMap, int objectType) {
        if (objectMap != null) {
            int count = objectMap.length;

            for (int i = 0; i < count; ++i) {
                if (objectMap[i][0] == objectType) {
                    int width = image.getWidth();
                    int height = image.getHeight();
                    int x = objectMap[i][2] * tileWidth + (tileWidth >> 1) + MAP_OFFSET_X - cameraX;
                    int y = (objectMap[i][1] + 1) * tileHeight + MAP_OFFSET_Y + extraOffsetY - cameraY;
                    g.setClip(x - (width >> 1), y - height, width, height);
                    g.drawImage(image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
                }
            }

            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
    }

    /**
     * Draws the visible part of the main layer. With cameraX 100 the first column is 6 drawn 4
     * pixels left, and the last is (100 + 128) / 16 = 14. A tile is drawn by clipping to its cell
     * and shifting the whole sheet.
     */
    private void drawMainLayer(Graphics g) {

        if (currentLevel == 5) {
            MAP_OFFSET_Y = 0;
        }

        int offsetX = cameraX % tileWidth;
        int offsetY = cameraY % tileHeight;
        int firstCol = cameraX / tileWidth;
        int firstRow = cameraY / tileHeight;
        int lastCol = (cameraX + SCREEN_WIDTH) / tileWidth > mapCols - 1 ? mapCols - 1 : (cameraX + SCREEN_WIDTH) / tileWidth;
        int lastRow = (cameraY + SCREEN_HEIGHT) / tileHeight > mapRows - 1 ? mapRows - 1 : (cameraY + SCREEN_HEIGHT) / tileHeight;
        lastCol = lastCol == mapCols ? mapCols - 1 : lastCol;
        // One extra row covers the partial row at the bottom, limited to the last map row.
        lastRow = ++lastRow == mapRows ? mapRows - 1 : lastRow;

        for (int row = firstRow; row <= lastRow; ++row) {
            for (int col = firstCol; col <= lastCol; ++col) {
                if (this.mainLayer[row][col] != 0) {
                    int x = (col - firstCol) * tileWidth - offsetX + MAP_OFFSET_X;
                    int y = (row - firstRow) * tileHeight - offsetY + MAP_OFFSET_Y + extraOffsetY;
                    g.setClip(x, y, tileWidth, tileHeight);
                    // tiles per row of the level's tile sheet
                    int sheetCols = 9;
                    if (currentLevel == 3) {
                        sheetCols = 12;
                    } else if (currentLevel == 4) {
                        sheetCols = 7;
                    }

                    // Tile n is cell n - 1 of the sheet: with 9 columns, tile 12 is column 2, row
                    // 1, so the sheet is drawn 32 pixels left and 16 up.
                    int tileCol = (this.mainLayer[row][col] - 1) % sheetCols;
                    int tileRow = (this.mainLayer[row][col] - 1) / sheetCols;
                    g.drawImage(tileSheet, x - tileCol * tileWidth, y - tileRow * tileHeight, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
            }
        }
    }

    /**
     * Shows the hint text for 20 frames, and while power or speed is active draws its icon and a
     * time bar that fills over powerDuration frames and then starts over.
     */
    private void drawStatusIcons(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setFont(menuFont);
        if (hintActive) {
            g.setColor(255, 255, 255);
            g.setFont(menuFont);
            ++hintTimer;
            if (hintTimer >= 20) {
                hintTimer = 0;
                hintActive = false;
            }

            if (hintIndex == 1) {
                g.drawString(textStrings[16], 0, SCREEN_HEIGHT - 20, Graphics.TOP | Graphics.LEFT);
            } else if (hintIndex == 2) {
                g.drawString(textStrings[17], 0, SCREEN_HEIGHT - 20, Graphics.TOP | Graphics.LEFT);
            } else if (hintIndex == 3) {
                g.drawString(textStrings[18], 0, SCREEN_HEIGHT - 20, Graphics.TOP | Graphics.LEFT);
            } else if (hintIndex == 4) {
                g.drawString(textStrings[19], 0, SCREEN_HEIGHT - 20, Graphics.TOP | Graphics.LEFT);
            }
        }

        if (GameSprite.powerActive || GameSprite.speedActive) {
            try {
                if (this.timeBarFrame == null) {
                    this.timeBarFrame = Image.createImage("/timebar1.png");
                }

                if (this.timeBarFill == null) {
                    this.timeBarFill = Image.createImage("/timebar2.png");
                }

                if (spriteImages[9] == null) {
                    spriteImages[9] = Image.createImage("/daoju.png");
                }

                int iconHeight = spriteImages[9].getHeight();
                if (GameSprite.powerActive) {
                    ++powerTimer;
                    if (powerTimer >= GameSprite.powerDuration) {
                        powerTimer = 0;
                    }

                    // The icon is cut from the item sheet using itemFrames rows 2 and 1, and each
                    // time bar sits beside its icon 10 pixels lower.
                    g.setClip(0, this.heroHeadImage.getHeight(), this.itemFrames[2][3], iconHeight);
                    g.drawImage(spriteImages[9], -this.itemFrames[2][1], this.heroHeadImage.getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.drawImage(this.timeBarFrame, this.itemFrames[2][3], this.heroHeadImage.getHeight() + 10, Graphics.TOP | Graphics.LEFT);
                    g.setClip(this.itemFrames[2][3] + 4, this.heroHeadImage.getHeight(), this.timeBarFill.getWidth() * powerTimer / GameSprite.powerDuration, this.timeBarFrame.getHeight() + this.itemFrames[2][3]);
                    g.drawImage(this.timeBarFill, this.itemFrames[2][3] + 4, this.heroHeadImage.getHeight() + 11, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }

                if (GameSprite.speedActive) {
                    ++speedTimer;
                    if (speedTimer >= GameSprite.powerDuration) {
                        speedTimer = 0;
                    }

                    g.setClip(0, this.heroHeadImage.getHeight() + iconHeight, this.itemFrames[1][3], iconHeight);
                    g.drawImage(spriteImages[9], -this.itemFrames[1][1], this.heroHeadImage.getHeight() + iconHeight, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    g.drawImage(this.timeBarFrame, this.itemFrames[1][3], this.heroHeadImage.getHeight() + 10 + iconHeight, Graphics.TOP | Graphics.LEFT);
                    g.setClip(this.itemFrames[1][3] + 4, this.heroHeadImage.getHeight(), this.timeBarFill.getWidth() * speedTimer / GameSprite.powerDuration, this.timeBarFrame.getHeight() + this.itemFrames[1][3] + iconHeight);
                    g.drawImage(this.timeBarFill, this.itemFrames[1][3] + 4, this.heroHeadImage.getHeight() + 11 + iconHeight, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        }

    }

    private void drawBackLayer(Graphics g) {
        // far background scrolls at a sixth of the camera speed
        int scrollX = cameraX / 6;
        // Only eight rows are drawn; with cameraX 600 the layer is at 100, so drawing starts at
        // column 6 shifted 4 pixels.
        int offsetX = scrollX % tileWidth;
        int offsetY = 0;
        int firstCol = scrollX / tileWidth;
        int firstRow = 0;
        int lastCol = (scrollX + SCREEN_WIDTH) / tileWidth > mapCols - 1 ? mapCols - 1 : (scrollX + SCREEN_WIDTH) / tileWidth;
        lastCol = lastCol == mapCols ? mapCols - 1 : lastCol;

        for (int row = firstRow; row <= 7; ++row) {
            for (int col = firstCol; col <= lastCol; ++col) {
                try {
                    int layerCol = col;
                    int screenCol = col - firstCol;
                    // Columns past the layer width wrap around, so a 20 column background repeats:
                    // column 25 draws column 5.
                    if (layerCol >= this.backLayer[row].length) {
                        layerCol = col % this.backLayer[row].length;
                    }

                    if (this.backLayer[row][layerCol] != 0) {
                        int x = screenCol * tileWidth - offsetX + MAP_OFFSET_X;
                        int y = (row - firstRow) * tileHeight - offsetY + MAP_OFFSET_Y + extraOffsetY;
                        g.setClip(x, y, tileWidth, tileHeight);
                        int sheetCols = 9;
                        if (currentLevel == 3) {
                            sheetCols = 12;
                        } else if (currentLevel == 4) {
                            sheetCols = 7;
                        }

                        int tileCol = (this.backLayer[row][layerCol] - 1) % sheetCols;
                        int tileRow = (this.backLayer[row][layerCol] - 1) / sheetCols;
                        g.drawImage(tileSheet, x - tileCol * tileWidth, y - tileRow * tileHeight, Graphics.TOP | Graphics.LEFT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private void drawMidLayer(Graphics g) {

        if (currentLevel == 5) {
            MAP_OFFSET_Y = 0;
        }

        // middle layer scrolls at a third of the camera speed
        int scrollX = cameraX / 3;
        // With cameraX 600 the layer is at 200, so drawing starts at column 12 shifted 8 pixels;
        // columns past the layer width wrap the same way as the back layer.
        int offsetX = scrollX % tileWidth;
        int offsetY = 0;
        int firstCol = scrollX / tileWidth;
        int firstRow = 0;
        int lastCol = (scrollX + SCREEN_WIDTH) / tileWidth > mapCols - 1 ? mapCols - 1 : (scrollX + SCREEN_WIDTH) / tileWidth;
        int lastRow = SCREEN_HEIGHT / tileHeight > this.midMapRows - 1 ? this.midMapRows - 1 : SCREEN_HEIGHT / tileHeight;
        lastCol = lastCol == mapCols ? mapCols - 1 : lastCol;
        lastRow = ++lastRow == this.midMapRows ? this.midMapRows - 1 : lastRow;

        for (int row = firstRow; row <= lastRow; ++row) {
            for (int col = firstCol; col <= lastCol; ++col) {
                int layerCol = col;
                int screenCol = col - firstCol;
                if (layerCol >= this.midLayer[row].length) {
                    layerCol = col % this.midLayer[row].length;
                }

                if (this.midLayer[row][layerCol] != 0) {
                    int x = screenCol * tileWidth - offsetX + MAP_OFFSET_X;
                    int y = (row - firstRow) * tileHeight - offsetY + MAP_OFFSET_Y + extraOffsetY;
                    g.setClip(x, y, tileWidth, tileHeight);
                    int sheetCols = 9;
                    if (currentLevel == 3) {
                        sheetCols = 12;
                    } else if (currentLevel == 4) {
                        sheetCols = 7;
                    }

                    int tileCol = (this.midLayer[row][layerCol] - 1) % sheetCols;
                    int tileRow = (this.midLayer[row][layerCol] - 1) / sheetCols;
                    g.drawImage(tileSheet, x - tileCol * tileWidth, y - tileRow * tileHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Loads "/name.png" for each name; a picture that fails to load leaves a null entry instead of
     * aborting the others.
     */
    private static Image[] loadImagesByName(String[] nameList) {
        if (nameList == null) {
            return null;
        } else {
            Image[] imageArray = new Image[nameList.length];

            for (int i = 0; i < nameList.length; ++i) {
                imageArray[i] = loadImageSafe("/" + nameList[i] + ".png");
            }

            return imageArray;
        }
    }

    private static Image loadImageSafe(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("getImage err:" + e + " filename=" + path);
            return null;
        }
    }

    /**
     * Loads the title and menu pictures and the ok and back buttons, each only when absent, so it
     * can be called every frame of state 100.
     */
    private void loadMenuResources() {
        try {
            if (this.titleImages == null) {
                this.titleImages = loadImagesByName(this.titleImageNames);
            }

            if (this.menuItemImages == null) {
                this.menuItemImages = loadImagesByName(this.menuItemNames);
            }

            if (this.okButtonImage == null) {
                this.okButtonImage = Image.createImage("/ok.png");
            }

            if (this.backButtonImage == null) {
                this.backButtonImage = Image.createImage("/back.png");
            }
        } catch (Exception e) {
            System.out.println("loadMenuResources err:" + e);
            e.printStackTrace();
        }

    }

    private static void drawSky(Graphics g) {
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(154, 210, 255);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Draws the settings title and the two options, with an arrow beside the selected one that
     * moves 2 pixels left every fourth frame.
     */
    private final void drawSettingsScreen(Graphics g) {
        g.setColor(0x8c6238);
        g.setClip(10, 10, SCREEN_WIDTH - 20, SCREEN_HEIGHT - 20);
        g.setFont(textFont);
        g.drawString(textStrings[10], SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 2, Graphics.TOP | Graphics.HCENTER);
        g.setFont(menuFont);
        this.blinkCounter = ++this.blinkCounter > 3 ? 0 : this.blinkCounter;
        if (this.blinkCounter == 3) {
            drawArrow(g, this.settingsPositions[settingsIndex][0] - 20, this.settingsPositions[settingsIndex][1] + 8, 0xff, 8);
        } else {
            drawArrow(g, this.settingsPositions[settingsIndex][0] - 18, this.settingsPositions[settingsIndex][1] + 8, 0xff, 8);
        }

        g.setColor(0x8c6238);
        g.drawString(textStrings[11], this.settingsPositions[0][0], this.settingsPositions[0][1], Graphics.TOP | Graphics.LEFT);
        g.drawString(textStrings[12], this.settingsPositions[1][0], this.settingsPositions[1][1], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the nine about lines from textStrings[1..9] moved up by the scroll offset, then arrows
     * showing which directions can still scroll: only down at the top, only up at the bottom and
     * both in between.
     */
    private final void drawAboutScreen(Graphics g) {
        g.setColor(0x8c6238);
        g.setFont(titleFont);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT - 20);
        int top = creditsScrollOffset * lineHeight;

        for (int i = 0; i < 9; ++i) {
            g.drawString(textStrings[1 + i], 5, top + i * lineHeight + 10, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (creditsScrollOffset == 0) {
            drawArrow(g, SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 15, 0xff0000, 32);
        } else if (creditsScrollOffset == minScrollOffset) {
            drawArrow(g, SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 3, 0xff0000, 16);
        } else {
            drawArrow(g, SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 3, 0xff0000, 16);
            drawArrow(g, SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 15, 0xff0000, 32);
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Places the title and help lines on a grid of ninths of the screen height: with scroll 0 the
     * title is at 128 / 9 - 10 = 4 and the first line at 128 * 2 / 9 - 10 = 18. Arrows show the
     * directions that can still scroll.
     */
    private final void drawHelpScreen(Graphics g, int scroll) {
        g.setColor(0x8c6238);
        ++scroll;
        g.setClip(0, SCREEN_HEIGHT / 9 - 10, SCREEN_WIDTH, SCREEN_HEIGHT * 8 / 9);
        g.drawString(textStrings[15], SCREEN_WIDTH / 2 - 25, SCREEN_HEIGHT * scroll / 9 - 10, Graphics.TOP | Graphics.LEFT);
        g.setFont(menuFont);

        for (int i = 0; i < helpLineCount; ++i) {
            g.drawString((String) this.helpLines.elementAt(i), 10, SCREEN_HEIGHT * (i + 1 + scroll) / 9 - 10, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, SCREEN_HEIGHT * 8 / 9, SCREEN_WIDTH, SCREEN_HEIGHT / 9 + 5);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        if (helpScrollOffset == 0) {
            drawArrow(g, SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 15, 0xff0000, 32);
        } else if (helpScrollOffset == 5 - helpLineCount) {
            drawArrow(g, SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 3, 0xff0000, 16);
        } else {
            drawArrow(g, SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 3, 0xff0000, 16);
            drawArrow(g, SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 15, 0xff0000, 32);
        }

        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Draws a six-line filled triangle whose tip lies 12 pixels from (x, y): dir 4 points left, 8
     * right, 16 up and 32 down.
     */
    private static void drawArrow(Graphics g, int x, int y, int color, int dir) {
        g.setColor(color);

        for (int i = 0; i < 6; ++i) {
            switch (dir) {
                case 4:
                    g.drawLine(x - 12 + i, y - i, x - 12 + i, y + i);
                    break;
                case 8:
                    g.drawLine(x + 12 - i, y - i, x + 12 - i, y + i);
                    break;
                case 16:
                    g.drawLine(x - i, y - 12 + i, x + i, y - 12 + i);
                    break;
                case 32:
                    g.drawLine(x - i, y + 12 - i, x + i, y + 12 - i);
            }
        }

    }

    /**
     * Draws a button picture in the bottom-left corner when left is true, otherwise in the
     * bottom-right corner, 5 pixels above the bottom edge.
     */
    private static void drawBottomButton(Graphics g, Image btn, int color, boolean left) {
        g.setClip(0, SCREEN_HEIGHT - 30, SCREEN_WIDTH, 30);
        g.setColor(color);
        if (left) {
            g.drawImage(btn, 0, SCREEN_HEIGHT - 5, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            g.drawImage(btn, SCREEN_WIDTH, SCREEN_HEIGHT - 5, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    /**
     * Draws the title picture, the box with the picture of the selected menu entry, and the two
     * side arrows that move 5 pixels inward every fourth frame.
     */
    private final void drawTitleScreen(Graphics g) {
        g.setColor(253, 198, 137);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(this.titleImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.drawImage(this.titleImages[1], 28, 43, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.menuItemImages[mainMenuIndex], 31, 58, Graphics.TOP | Graphics.LEFT);
        this.blinkCounter = ++this.blinkCounter > 3 ? 0 : this.blinkCounter;
        if (this.blinkCounter == 3) {
            g.drawImage(this.titleImages[2], 25, 70, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(this.titleImages[3], 55, 70, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(this.titleImages[2], 20, 70, Graphics.TOP | Graphics.RIGHT);
            g.drawImage(this.titleImages[3], 60, 70, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Lists levels in pages of six, revealing one more row per frame. With level 4 selected the
     * page starts at level 1; rows stop at maxSelectableLevel, and a red marker and arrow point at
     * the selected row.
     */
    private final void drawLevelSelect(Graphics g) {
        g.setFont(menuFont);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        int centerX = SCREEN_WIDTH >> 1;
        if (levelRowsShown < 6) {
            ++levelRowsShown;
        }

        int firstLevel = (selectedLevel - 1) / 6 * 6;

        for (byte row = 0; row < levelRowsShown && row + firstLevel < maxSelectableLevel; ++row) {
            if (firstLevel + row == selectedLevel - 1) {
                g.setColor(0xff0000);
                g.fillRect(centerX - 33, 10 + row * (lineHeight + 2) + 5, 6, 4);
                drawArrow(g, centerX - 35, 10 + row * (lineHeight + 2) + 7, 0xff0000, 8);
            }

            g.setColor(0xff00ff);
            g.drawString("第" + (row + firstLevel + 1) + "关", centerX - charWidth, 10 + row * (lineHeight + 2) + 1, Graphics.TOP | Graphics.LEFT);
        }

        drawArrow(g, SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 3, 0xff0000, 16);
        drawArrow(g, SCREEN_WIDTH >> 1, SCREEN_HEIGHT - 15, 0xff0000, 32);
    }

    private static void fillWhite(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    private static void fillBrown(Graphics g) {
        g.setColor(56, 45, 23);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Shows the picture centred and moves to nextState after 21 painted frames.
     */
    private void drawSplash(Graphics g, Image img, int nextState) {
        g.drawImage(img, SCREEN_WIDTH >> 1, SCREEN_HEIGHT >> 1, Graphics.HCENTER | Graphics.VCENTER);
        ++this.blinkCounter;
        if (this.blinkCounter > 20) {
            this.blinkCounter = 0;
            gameState = nextState;
        }

    }

    /**
     * An 80 pixel bar filled to progress pixels, labelled progress * 100 / 80 percent; progress 40
     * shows 50%.
     */
    private static void drawLoadingBar(Graphics g, int progress) {
        g.setColor(0xffffff);
        g.fillRect(SCREEN_WIDTH - 80 >> 1, SCREEN_HEIGHT / 2 + 10, 80, 3);
        g.setColor(0xff0000);
        g.fillRect(SCREEN_WIDTH - 80 >> 1, SCREEN_HEIGHT / 2 + 10, progress, 3);
        g.setColor(0xffffff);
        g.drawString(progress * 100 / 80 + "%", (SCREEN_WIDTH >> 1) + 10, SCREEN_HEIGHT / 2 + 20, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Keeps the highest level reached as a single byte in record 1 of the store; a stored 2 is
     * raised to 3 when saving on level 3 but stays 2 when saving on level 1. Returns false if any
     * record store call fails.
     */
    private final boolean saveProgress() {
        try {
            byte[] data = new byte[]{currentLevel};
            RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                byte[] record = store.getRecord(1);
                if (record[0] < currentLevel) {
                    store.setRecord(1, data, 0, data.length);
                }
            }

            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates the record with the current level if the store is empty, then sets
     * maxSelectableLevel from the stored byte so level select offers only levels up to the saved
     * one.
     */
    private final void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore(this.recordStoreName, true);
            if (store.getNumRecords() == 0) {
                byte[] data = new byte[]{currentLevel};
                store.addRecord(data, 0, data.length);
            }

            byte[] record = store.getRecord(1);
            maxSelectableLevel = record[0];
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
