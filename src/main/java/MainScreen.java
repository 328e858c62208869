/*
 * Runs the game's front-end screens and in-game overlays on a fixed 240 by 320 canvas. A state
 * byte chooses what drawState paints each frame and how handleKeys reacts. Screens that need other
 * images go through requestLoad, which parks the screen in loading state -1. Once drawLoadingBar
 * has painted that state and armed reloadPending, loadResources does the loading and sets the next
 * state. Draw routines set the soft-key labels for the frame, and drawBottomBar consumes them.
 * Slide-in panels share slideOffset and frameCounter, and static tick counters advanced by
 * advanceTick drive the pulsing colors.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Screen state lives in instance fields. The tick counters, texts, option flags, cursor image,
 * bottomDrawn and wudiState are static, so any code that reads them shares one copy.
 */
public final class MainScreen {
    /**
     * Within this class only entry 4 is read, by drawPanel when fill is false.
     */
    public static final int[] palette = {0, 2431779, 1253927, 2438201, 9588225, 3883330, 6311773};
    /**
     * Read as pulseColors[Math.abs(pulseTick) % 11], so the colour steps along this
     * rising-then-falling list once per tick. pulseTick is a byte and wraps from 127 to -128;
     * Math.abs keeps the index non-negative. For example, -128 gives 128 % 11 = 7, and 13 gives 2.
     */
    public static final int[] pulseColors = {13277957, 12882436, 12421379, 12025603, 11630082, 11234561, 10773504,
            11234561, 11630082, 12025603, 12882436};
    public static byte pulseTick = 0;
    public static byte slowTick = 0;
    public static byte slowerTick = 0;
    public static byte phase = 0;
    public Image iconImage;
    public Image rowImage;
    public Image rowHighlight;
    public Image[] titleImages;
    public Image bannerImage;
    public Image bannerBgImage;
    public Image menuImage;
    public Image selectImage;
    public Image hpImage;
    public Image itemImage;
    public Image numberImage;
    public Image alphaImage;
    public Image uiImage;
    public Image uiAltImage;
    public Image buttonImage;
    public Image bossImage;
    public Image boxImage;
    public Image listBgImage;
    public Image listIconImage;
    public Image arrowImage;
    public Image phoneImage;
    public Image goodsImage;
    public Image slgImage;
    /**
     * Fetched from IMidlet.getFontInstance in load -1 and null before that. The paged-text, story
     * and choice code in handleKeys and setSpeaker call into it, so they must not run before that
     * load.
     */
    private TextUtil font;
    /**
     * Filled once by the constructor from the language file. Every screen looks its strings up
     * here by fixed index.
     */
    public static String[] texts;
    public GameState game;
    public Animation cgPlayer;
    public ScreenFader fader;
    /**
     * Three flags, indexed by settingIndex on the settings screen. Entry 0 is copied into
     * SoundManager.enabled. Entry 1 is stored under the "cm" key as 1 for on and 2 for off. Entry
     * 2 is only toggled and drawn here.
     */
    public static boolean[] optionStates;
    public Image[] splashImages;
    /**
     * Background fill for each splash image, parallel to splashImages.
     */
    public int[] splashColors;
    private byte splashIndex;
    /**
     * Shared counter. The splash screen counts it up to 15 per image, and the slide panels count
     * it to 5 as a hold time once fully open. resetSlide and the splash step both zero it.
     */
    private byte frameCounter;
    public SoundManager sound;
    /**
     * Set to true whenever the left soft key is drawn; nothing here clears it.
     */
    public static boolean bottomDrawn;
    /**
     * Set during a frame through setLabels and cleared again by drawBottomBar. A label shows only
     * on frames where some draw call set it. Only its null state is checked, plus whether the
     * right label equals "CLOSE".
     */
    private String leftLabel;
    private String rightLabel;
    public static Image cursorImage;
    /**
     * Current open height of a slide panel. Each panel draws at this height and then grows it by a
     * fixed step until the target height.
     */
    private byte slideOffset;
    /**
     * Set by main-menu entry 1 just before load 4, so that loadResources takes maxIndex from the
     * saved level instead of progressLevel. loadResources clears it again.
     */
    private boolean resumeFromSaved;
    public static int wudiState = 0;
    /**
     * True after enterBattle. BACK from settings, text pages and confirm prompts then returns to
     * pause state 13 instead of menu state 1, and drawMessageBar skips painting the title
     * background.
     */
    private boolean fromBattle;
    /**
     * Story-screen step. 0 shows pages of text over the image; 1 fades out and then requests load
     * 7.
     */
    private byte battleStep;
    /**
     * Screen selector: -2 splash, -1 loading, 0 sound on/off prompt, 1 main menu, 2 wait for any
     * key, 3 title slide-in, 4 intro animation, 5 fade to state 2, 6 and 8 paged text, 7 settings,
     * 9 story, 10/14/15 confirm prompts, 11 map, 12 one-frame banner, 13 pause menu, 17
     * delete-record prompt, 18 no-record notice. Change it only through setState so the side
     * effects there run.
     */
    public byte state = 0;
    private short titleX = 0;
    private short titleBandX = 0;
    /**
     * Title slide positions used by state 3. titleYOffset is also set to 320 by load 3 and to 300
     * when the intro ends.
     */
    private short titleYOffset = 0;
    /**
     * Reused as the main-menu rotation index, the pause-menu row and the selected map node.
     * setState(1 or 13) and requestLoad reset it to 0; load 4 sets it to maxIndex.
     */
    private byte selectedIndex;
    /**
     * Map node remembered by enterProgress. Load 5 starts level savedIndex + 1.
     */
    private byte savedIndex;
    /**
     * Highest map node that can be selected and connected by stripes. Load 4 sets it to the level
     * count minus one, clamped to at least 0.
     */
    private byte maxIndex = 3;
    private byte settingIndex;
    private boolean scrollingActive;
    private boolean textStarted;
    private byte textIndex;
    /**
     * Set to the chosen map node plus one; isProgressDone compares it with
     * GameState.progressLevel.
     */
    private int progress = 0;
    /**
     * Per-slot x offsets of the main-menu icons while they fan out or gather back. Allocated on
     * the first drawMenuBar call.
     */
    private short[] itemOffsets;
    public boolean menuClosing;
    /**
     * X of the menu label frame. setState puts it at 240 so the frame slides in from the right
     * edge.
     */
    private short menuSlide;
    /**
     * 0 to 5, advanced once per settled menu frame to nudge the arrow after the label right by up
     * to 5 px.
     */
    private byte textScroll = 0;
    /**
     * Colour cycle for the blocks of the loading bar.
     */
    public static final int[] noiseColors = {2248787, 2318945, 2387558, 2327666, 2134122, 2141036, 2147689,
            2153826, 2160472, 2147689, 2134122};
    private int noiseCount = 0;
    private int noiseOffset = 0;
    public byte introStep = 0;
    /**
     * Height of the central band in the intro and story screens; the black bars share the
     * remaining 320 - panelHeight px.
     */
    public int panelHeight = 170;
    /**
     * Index into the arrays passed to drawChoiceList, always one of the slots listed in
     * choiceList. choicePos is its position within that list.
     */
    public byte currentChoice = 0;
    /**
     * Column within the current row's values; wraps over 0..maxSubIndex, where maxSubIndex is set
     * by the last drawChoiceList.
     */
    public byte subIndex = 0;
    private byte visibleRows = 0;
    private byte maxSubIndex = 0;
    public byte selectedValue;
    /**
     * Value of subIndex when drawChoiceList drew its highlight, or -1 if no column was
     * highlighted. It is passed to game.useItem.
     */
    private byte hotIndex;
    public Vector choiceList;
    public byte choicePos;
    private boolean currentDisabled;
    private Image avatarImage;
    private String speakerName;
    /**
     * Pixels by which the speaker portrait is still pushed down; it counts down by 15 per
     * drawSpeakerBox frame.
     */
    private byte avatarOffset;
    private byte shakeX;
    private byte shakeY;
    /**
     * Step 0 to 5 of the portrait shake cycle in drawPlayerPanel: x goes out and back, then y
     * does.
     */
    private byte shakeState;
    private Object[] messageLines;
    /**
     * Gate for loadResources. Only drawLoadingBar sets it, so a requested load runs after the
     * loading screen has been painted at least once. setState to any state but -1 clears it.
     */
    private boolean reloadPending = false;
    /**
     * Load case that loadResources runs for the current request.
     */
    public byte pendingLoad = 0;

    /**
     * Sets up the splash screen with the splash images, texts and title images. Errors are printed
     * and swallowed, so a failed resource leaves later fields null and the state unchanged.
     */
    public MainScreen(GameState game) {
        try {
            optionStates = new boolean[]{true, true, true};
            byte[] saved;
            // The settings screen stores option 1 under this key as 1 for on and 2 for off. A
            // stored 1 turns it on, any other byte turns it off, and a null result keeps the
            // default true.
            if ((saved = Preferences.accessBytes(false, "cm", new byte[1])) != null) {
                optionStates[1] = saved[0] == 1;
            }
            this.game = game;
            splashImages = new Image[]{Image.createImage("/res/net.png"), Image.createImage("/res/sp.png")};
            splashColors = new int[]{16777215, 14190872};
            texts = LangLoader.load("/res/txt.lang");
            titleImages = new Image[]{Image.createImage("/res/title0.png"), Image.createImage("/res/title1.png"),
                    Image.createImage("/res/title2.png")};
            // The splash state steps through splashImages and then requests load -1.
            setState((byte) -2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String[] getTexts() {
        return texts;
    }

    /**
     * Clips to a 9 by 9 cell at the bottom-left and draws the arrow strip 9 px to the left, so the
     * strip's second 9-px frame shows. The y offset of currentTimeMillis % 3 makes it bob 0 to 2
     * px.
     */
    public final void drawCursor(Graphics g) {
        if (cursorImage == null) {
            return;
        }
        g.setClip(0, 311, 9, 9);
        g.drawImage(cursorImage, -9, 311 - (int) (System.currentTimeMillis() % 3L), 0);
    }

    /**
     * buttonImage is a three-column, two-row sheet, and only its top row is shown here. The left
     * key uses column 0; the right key uses column 1 for "CLOSE" and column 2 otherwise. For
     * example, a 90 by 40 sheet gives 30 by 20 keys at y 300, and CLOSE draws the sheet at x 180
     * so column 1 lands in the clip at 210.
     */
    public final void drawBottomBar(Graphics g) {
        if (buttonImage == null) {
            return;
        }
        int w = buttonImage.getWidth() / 3;
        int h = buttonImage.getHeight() / 2;
        int t = 320 - h;
        if (leftLabel != null) {
            g.setClip(0, t, w, h);
            g.drawImage(buttonImage, 0, t, 0);
            bottomDrawn = true;
        }
        if (rightLabel != null) {
            int rx = 240 - w;
            if (rightLabel.equals("CLOSE")) {
                g.setClip(rx, t, w, h);
                g.drawImage(buttonImage, rx - w, t, 0);
            } else {
                g.setClip(rx, t, w, h);
                g.drawImage(buttonImage, rx - w * 2, t, 0);
            }
        }
        OverlayDrawer.resetClip(g);
        // Labels are cleared after each draw, so every frame has to set them again.
        leftLabel = null;
        rightLabel = null;
    }

    public final void setLabels(String left, String right) {
        leftLabel = left;
        rightLabel = right;
    }

    /**
     * Slides a centred one-message panel open by 8 px per frame. Message 0 uses text 76 with icon
     * 2; any other value uses text 77 with icon 6. With a line height of 16 the target is 32: four
     * growing frames, then frameCounter counts 0 to 5 at full size, and the call returns true on
     * the sixth of those. resetSlide must run before the next panel.
     */
    public final boolean drawCenterMessage(Graphics g, byte message) {
        byte targetHeight = (byte) (TextUtil.lineHeight() * 2);
        // The panel's top sits at (320 - height) / 2, so it opens outward from the vertical
        // centre.
        short y = (short) ((320 - slideOffset) / 2);
        drawTiledFrame(g, -2, y, 244, slideOffset, 5);
        String text = texts[message == 0 ? 76 : 77];
        // Icons are square, so the icon's height is used as its width when centring icon plus
        // text.
        int x = (240 - (short) (iconImage.getHeight() + TextUtil.textWidth(text))) / 2;
        drawIcon(g, x, y + (targetHeight - iconImage.getHeight()) / 2, message == 0 ? (byte) 2 : (byte) 6);
        TextUtil.drawText(g, text, x + iconImage.getHeight(), y + (targetHeight - TextUtil.lineHeight()) / 2,
                message == 0 ? 16777215 : 16711680, 0, 20);
        if (slideOffset >= targetHeight) {
            slideOffset = targetHeight;
            if (frameCounter++ >= 5) {
                return true;
            }
        } else {
            slideOffset += 8;
        }
        return false;
    }

    /**
     * Draws a static two-line panel with no slide or key check. A pulsing square frames the icon
     * at the left, and the two text lines are centred on x 120. The first line is a fixed prefix
     * followed by msg, and the second line is detail.
     */
    public final void drawGainPopup(Graphics g, String msg, String detail, byte icon) {
        String title = "\u5f97\u5230" + msg;
        int panelH = (TextUtil.lineHeight() + 2) * 2;
        int topY = (320 - panelH) / 2;
        drawFramedTiles(g, 12, topY, 216, panelH, false);
        g.setColor(pulseColors[Math.abs(pulseTick) % pulseColors.length]);
        byte boxSize = (byte) (iconImage.getHeight() + 8);
        g.drawRect(17, topY + (panelH - boxSize) / 2, boxSize, boxSize);
        drawIcon(g, 17 + (boxSize - iconImage.getHeight()) / 2,
                topY + (panelH - boxSize) / 2 + (boxSize - iconImage.getHeight()) / 2, icon);
        int textY = topY + 2;
        TextUtil.drawText(g, title, 120, textY, 16777215, 0, 17);
        TextUtil.drawText(g, detail, 120, textY + (TextUtil.lineHeight() + 2), 16777215, 0, 17);
    }

    /**
     * Must run before each slide panel, because all of them continue from the current slideOffset
     * and frameCounter.
     */
    public final void resetSlide() {
        frameCounter = 0;
        slideOffset = 0;
    }

    /**
     * Panel three lines tall across the width, with the image vertically centred on it. The image
     * is loaded on first use and kept, because releaseResources does not clear slgImage. Only the
     * OK label is set; the caller handles the key.
     */
    public final void drawBattleStart(Graphics g) {
        if (slgImage == null) {
            try {
                slgImage = Image.createImage("/res/slg.png");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String title = "\u6218\u6597\u5f00\u59cb";
        int dw = TextUtil.lineHeight() * 3;
        int y = (320 - dw) / 2;
        drawTiledFrame(g, -2, y, 244, dw, 2);
        g.drawImage(slgImage, 5, y - (slgImage.getHeight() - dw) / 2, 0);
        int tx = 5 + slgImage.getWidth() + 10;
        TextUtil.drawText(g, title, 120, y + TextUtil.lineHeight() / 2, 16777215, 0, 17);
        TextUtil.drawText(g, "\u5fc5\u987b\u6d88\u706d\u6240\u6709\u654c\u4eba", tx - 5,
                y + TextUtil.lineHeight() + TextUtil.lineHeight() / 2, 16776960, 0, 20);
        setLabels("OK", null);
    }

    /**
     * Slides open by 7 px per frame to 1.5 lines, for example 0, 7, 14, 21, then clamped to 24
     * with a line height of 16. After five held frames frameCounter stays pinned at 5, the OK
     * label shows, and every later call returns true while key 65536 or 262144 is pressed.
     */
    public final boolean drawInfoPanel(Graphics g) {
        byte dw = (byte) (TextUtil.lineHeight() + TextUtil.lineHeight() / 2);
        short y = (short) ((320 - slideOffset) / 2);
        String text = texts[79];
        short totalWidth = (short) (TextUtil.textWidth(text) + 40);
        drawFramedTiles(g, (240 - totalWidth) / 2 - 20, y, totalWidth + 40, slideOffset, true);
        TextUtil.drawText(g, text, 120, y + (dw - TextUtil.lineHeight()) / 2, 16777215, 0, 17);
        if (slideOffset >= dw) {
            slideOffset = dw;
            if (frameCounter++ >= 5) {
                frameCounter = 5;
                setLabels("OK", null);
                if (KeyState.isPressed(65536) || KeyState.isPressed(262144)) {
                    return true;
                }
            }
        } else {
            slideOffset += 7;
        }
        return false;
    }

    /**
     * Same slide and key rules as drawInfoPanel, with the header placed at 3/10 of the free
     * height. stats must hold at least three values, one per label row. Each value is drawn from
     * the digit strip as "/" plus the number, starting at x 120.
     */
    public final boolean drawStatGainPanel(Graphics g, byte[] stats) {
        byte dw = (byte) (TextUtil.lineHeight() + TextUtil.lineHeight() / 2);
        short y = (short) ((320 - slideOffset) / 10 * 3);
        String header = texts[73];
        short headerWidth = (short) (iconImage.getHeight() + TextUtil.textWidth(header));
        drawFramedTiles(g, (240 - headerWidth) / 2 - 20, y, headerWidth + 40, slideOffset, false);
        int headerX = (240 - headerWidth) / 2;
        drawIcon(g, headerX, y + (dw - iconImage.getHeight()) / 2, (byte) 2);
        TextUtil.drawText(g, header, headerX + iconImage.getHeight(), y + (dw - TextUtil.lineHeight()) / 2,
                16777215, 0, 20);
        String[] statLabels = {"\u5f97\u5230\u7ecf\u9a8c\u503c", "\u5f97\u5230\u5149\u660e\u77f3",
                "\u4f53\u529b\u503c\u589e\u5f3a"};
        // Three rows plus 5 px above, between and below them, plus 10. With a line height of 16
        // that is 48 + 20 + 10 = 78.
        int statBoxHeight = TextUtil.lineHeight() * statLabels.length + 5 * (statLabels.length + 1) + 10;
        short boxY = (short) (y + (dw + 10));
        drawTiledFrame(g, (240 - headerWidth) / 2 - 25, boxY, headerWidth + 50, statBoxHeight, 1);
        short labelY = (short) (boxY + 5);
        for (int i = 0; i < statLabels.length; i++) {
            TextUtil.drawText(g, statLabels[i], 120, labelY, 16777215, 0, 24);
            drawNumberText(g, "/" + stats[i], 120, labelY + (TextUtil.lineHeight() - numberImage.getHeight()) / 2);
            labelY += TextUtil.lineHeight() + 5;
        }
        if (slideOffset >= dw) {
            slideOffset = dw;
            if (frameCounter++ >= 5) {
                frameCounter = 5;
                setLabels("OK", null);
                if (KeyState.isPressed(65536) || KeyState.isPressed(262144)) {
                    return true;
                }
            }
        } else {
            slideOffset += 7;
        }
        return false;
    }

    /**
     * Returns -1 until the panel is open and held for five frames. Then it returns 0 while key
     * 65536 or 262144 is pressed and 1 while key 131072 is pressed. The panel grows 10 px per
     * frame and sits at 4/10 of the free height.
     */
    public final byte drawChoicePanel(Graphics g) {
        byte dw = (byte) ((TextUtil.lineHeight() + 5) * 3);
        short y = (short) ((320 - slideOffset) / 10 * 4);
        String header = texts[74];
        short headerWidth = (short) (iconImage.getHeight() + TextUtil.textWidth(header));
        drawFramedTiles(g, (240 - headerWidth) / 2 - 20, y, headerWidth + 40, slideOffset, false);
        int headerX = (240 - headerWidth) / 2;
        short textY = (short) (y + 5);
        drawIcon(g, headerX, textY, (byte) 6);
        TextUtil.drawText(g, header, headerX + iconImage.getHeight(), textY, 16711680, 0, 20);
        TextUtil.drawText(g, texts[75], 120, textY + TextUtil.lineHeight() + 5, 16777215, 0, 17);
        if (slideOffset >= dw) {
            slideOffset = dw;
            if (frameCounter++ >= 5) {
                frameCounter = 5;
                setLabels("OK", "CLOSE");
                if (KeyState.isPressed(65536) || KeyState.isPressed(262144)) {
                    return 0;
                }
                if (KeyState.isPressed(131072)) {
                    return 1;
                }
            }
        } else {
            slideOffset += 10;
        }
        return -1;
    }

    /**
     * Called once per frame from elsewhere. phase cycles 0 to 5 and pulseTick rises on every call.
     * slowTick rises when the new phase is 0, 2 or 4 (three calls in six), and slowerTick when it
     * is 0 or 4 (two in six).
     */
    public static void advanceTick() {
        phase++;
        if (phase >= 6) {
            phase = 0;
        }
        pulseTick++;
        if (phase % 2 == 0) {
            slowTick++;
        }
        if (phase % 4 == 0) {
            slowerTick++;
        }
    }

    /**
     * Title image 0 is right-aligned at the top and image 1 sits bottom-left. Once
     * releaseResources has nulled the images, the whole screen is filled instead.
     */
    private void drawTitleScreen(Graphics g) {
        if (titleImages == null) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            return;
        }
        g.drawImage(titleImages[0], 240 - titleImages[0].getWidth(), 0, 0);
        OverlayDrawer.resetClip(g);
        g.drawImage(titleImages[1], 0, 320 - titleImages[1].getHeight(), 0);
    }

    /**
     * Runs from drawMenuBar once the closing animation has settled. selectedIndex is the position
     * in mainMenuItems of the front icon. Sound is stopped first, so each branch starts silent;
     * the fall-through back to state 1 restarts the menu track.
     */
    private void handleMenuSelect() {
        sound.stop();
        switch (selectedIndex) {
            case 0:
                requestLoad((byte) 3);
                return;
            case 1:
                resumeFromSaved = true;
                requestLoad((byte) 4);
                return;
            case 2:
                setState((byte) 7);
                return;
            case 3:
                font.showText(texts[41], 200, 220, 1);
                setState((byte) 6);
                return;
            case 4:
                font.showText(texts[40], 200, 220, 1);
                setState((byte) 8);
                return;
            case 5:
                // In a build that keeps a record, this entry clears it when saveData exists and the
                // menu comes back; without one, it opens the exit prompt.
                if (GameState.hasSave) {
                    if (GameState.saveData != null) {
                        GameState.clearSave();
                    }
                    break;
                }
                setState((byte) 10);
                return;
            case 6:
                if (GameState.hasSave) {
                    setState((byte) 10);
                    return;
                }
                break;
            default:
                break;
        }
        // An entry that changes no state shows the menu again.
        setState((byte) 1);
    }

    /**
     * Map confirm path. The chosen node is remembered for load 5, the map images are dropped, and
     * the level is started. For example, node 2 leads to startLevel(3) and progress 3.
     */
    public final void enterProgress() {
        savedIndex = selectedIndex;
        progress = selectedIndex + 1;
        listBgImage = null;
        listIconImage = null;
        requestLoad((byte) 5);
    }

    /**
     * Reacts to at most one key per call for the current state. Most branches return right after
     * handling a key, so in each state a pressed key earlier in the chain wins over later ones.
     */
    public final void handleKeys() {
        switch (state) {
            case 0:
                // Both soft keys leave this prompt for load 1; they differ only in turning sound
                // on or off first.
                if (KeyState.isPressed(65536) || KeyState.isPressed(262144)) {
                    SoundManager.enabled = true;
                    requestLoad((byte) 1);
                } else if (KeyState.isPressed(131072)) {
                    SoundManager.enabled = false;
                    requestLoad((byte) 1);
                }
                optionStates[0] = SoundManager.enabled;
                return;
            case 1:
                // Keys 1/4 rotate back and keys 2/8 rotate forward through mainMenuItems with
                // wrap-around. For example, with seven items, back from 0 gives 6.
                if (KeyState.isPressed(1) || KeyState.isPressed(4)) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        return;
                    }
                    selectedIndex = (byte) (ByteTables.mainMenuItems.length - 1);
                    return;
                }
                if (KeyState.isPressed(2) || KeyState.isPressed(8)) {
                    if (selectedIndex < ByteTables.mainMenuItems.length - 1) {
                        selectedIndex++;
                        return;
                    }
                    selectedIndex = 0;
                    return;
                }
                // progressLevel is reset before any choice. When unlocked, entry 0 asks to delete
                // the record (state 17). When not unlocked, entry 1 shows state 18. When unlocked,
                // entry 1 depends on the stored "store" value: 0 calls GoSmsPage(1), 2 closes the
                // menu, and any other value does nothing. Every other case closes the menu, which
                // later runs handleMenuSelect.
                if (KeyState.isPressed(262144) || KeyState.isPressed(65536)) {
                    GameState.progressLevel = 0;
                    if (GameState.isUnlocked() && selectedIndex == 0) {
                        setState((byte) 17);
                        return;
                    }
                    if (!GameState.isUnlocked() && selectedIndex == 1) {
                        setState((byte) 18);
                        return;
                    }
                    if (GameState.isUnlocked() && selectedIndex == 1) {
                        int sc = Preferences.readInt("store", Preferences.storeDefault);
                        System.out.println("sc : " + sc);
                        if (sc == 0) {
                            IMidlet.iMidlet.GoSmsPage(1);
                            break;
                        }
                        if (sc == 2) {
                            menuClosing = true;
                        }
                        return;
                    }
                    menuClosing = true;
                    return;
                }
                if (KeyState.isPressed(131072)) {
                    setState((byte) 10);
                    return;
                }
                break;
            // Any key goes through load 2, which rebuilds the main menu.
            case 2:
                if (KeyState.anyPressed()) {
                    requestLoad((byte) 2);
                }
                break;
            case 4:
                return;
            // Key 1 and key 2 page the text back and forward; key 131072 leaves to pause or menu
            // depending on fromBattle.
            case 6:
            case 8:
                if (KeyState.isPressed(1)) {
                    font.rewind();
                    return;
                }
                if (KeyState.isPressed(2)) {
                    font.advanceText();
                    return;
                }
                if (KeyState.isPressed(131072)) {
                    setState(fromBattle ? (byte) 13 : (byte) 1);
                    return;
                }
                break;
            case 7:
                // Leaving the settings screen writes option 1 back under "cm" as 1 for on and 2
                // for off; the other two options are not stored here.
                if (KeyState.isPressed(131072)) {
                    setState(fromBattle ? (byte) 13 : (byte) 1);
                    byte[] bs = {2};
                    if (optionStates[1]) {
                        bs[0] = 1;
                    }
                    Preferences.accessBytes(true, "cm", bs);
                    return;
                }
                if (KeyState.isPressed(1)) {
                    // settingIndex wraps over settingNames, and it also indexes optionStates. That
                    // array has three entries, so settingNames may not list more than three
                    // settings.
                    settingIndex--;
                    if (settingIndex < 0) {
                        settingIndex = (byte) (ByteTables.settingNames.length - 1);
                        return;
                    }
                    break;
                }
                if (KeyState.isPressed(2)) {
                    settingIndex++;
                    if (settingIndex > (byte) (ByteTables.settingNames.length - 1)) {
                        settingIndex = 0;
                        return;
                    }
                    break;
                }
                // Only keys 262144 and 65536 toggle; any other key leaves the settings unchanged.
                if (!KeyState.isPressed(262144) && !KeyState.isPressed(65536)) {
                    break;
                }
                optionStates[settingIndex] = !optionStates[settingIndex];
                // Sound follows option 0 at once. Toggling option 0 plays track 2 with repeat
                // count 1.
                SoundManager.enabled = optionStates[0];
                if (settingIndex == 0) {
                    playSound((byte) 2, 1);
                    return;
                }
                break;
            case 9:
                // Only acts once scrollingActive is set by drawState and the text has no page
                // left; until then the key pages through the current text inside advanceText.
                if (scrollingActive && (KeyState.isPressed(262144) || KeyState.isPressed(65536))
                        && !font.advanceText()) {
                    // Clearing textStarted makes drawState show the next entry of storyPages on
                    // its next frame.
                    textStarted = false;
                    // After the last of storyPages, the text box is hidden and battleStep 1
                    // fades out towards load 7.
                    if (textIndex >= ByteTables.storyPages.length - 1) {
                        scrollingActive = false;
                        battleStep++;
                        fader.setFade(25, 0, 225);
                        fader.fadeAlpha = 0;
                        return;
                    }
                    textIndex++;
                    return;
                }
                break;
            case 10:
            case 14:
            case 15:
                // OK in state 10 calls game.confirmExit. In state 14 it releases the level fader
                // and goes back to the menu through load 2. In state 15 it restarts the remembered
                // level through load 5. BACK returns to pause or menu.
                if (KeyState.isPressed(65536) || KeyState.isPressed(262144)) {
                    switch (state) {
                        case 10:
                            game.confirmExit();
                            break;
                        case 14:
                            if (GameState.levelFader != null) {
                                GameState.levelFader.release();
                            }
                            requestLoad((byte) 2);
                            break;
                        case 15:
                            requestLoad((byte) 5);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (KeyState.isPressed(131072)) {
                    setState(fromBattle ? (byte) 13 : (byte) 1);
                    return;
                }
                break;
            case 11:
                // on the map, keys 2/4 step back and keys 1/8 step forward
                if (KeyState.isPressed(2) || KeyState.isPressed(4)) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        return;
                    }
                    break;
                }
                if (KeyState.isPressed(1) || KeyState.isPressed(8)) {
                    // Movement stops at 0 and at maxIndex; unlike the menus it does not wrap.
                    if (selectedIndex < maxIndex) {
                        selectedIndex++;
                        return;
                    }
                    break;
                }
                if (KeyState.isPressed(131072)) {
                    requestLoad((byte) 2);
                    return;
                }
                if (!KeyState.isPressed(262144) && !KeyState.isPressed(65536)) {
                    break;
                }
                // The stored "wudi" value picks the outcome: 0 calls GoSmsPage(2), 3 enters the
                // level, and any other value does nothing.
                wudiState = Preferences.readInt("wudi", Preferences.wudiDefault);
                System.out.println("WuDi : " + wudiState);
                if (wudiState == 0) {
                    IMidlet.iMidlet.GoSmsPage(2);
                    return;
                }
                if (wudiState == 3) {
                    enterProgress();
                    return;
                }
                break;
            case 12:
                return;
            case 13:
                // Keys 1 and 2 wrap over pauseMenuItems.
                if (KeyState.isPressed(1)) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                        return;
                    }
                    selectedIndex = (byte) (ByteTables.pauseMenuItems.length - 1);
                    return;
                }
                if (KeyState.isPressed(2)) {
                    if (selectedIndex < ByteTables.pauseMenuItems.length - 1) {
                        selectedIndex++;
                        return;
                    }
                    selectedIndex = 0;
                    return;
                }
                if (KeyState.isPressed(262144) || KeyState.isPressed(65536)) {
                    // Index 0 resumes sound and play; 1, 2, 4 and 5 open the prompt states 15, 7,
                    // 14 and 10; 3 shows text 41 as paged text.
                    switch (selectedIndex) {
                        case 0:
                            sound.resume();
                            game.resumeGame();
                            break;
                        case 1:
                            setState((byte) 15);
                            break;
                        case 2:
                            setState((byte) 7);
                            break;
                        case 3:
                            font.showText(texts[41], 200, 220, 1);
                            setState((byte) 6);
                            break;
                        case 4:
                            setState((byte) 14);
                            break;
                        case 5:
                            setState((byte) 10);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // BACK clears fromBattle before resuming, so later sub-screens return to the main
                // menu.
                if (KeyState.isPressed(131072)) {
                    fromBattle = false;
                    sound.resume();
                    game.resumeGame();
                    return;
                }
                break;
            case 17:
                // After reset, setState(1) puts selectedIndex at 0 and the menu closes at once, so
                // handleMenuSelect runs entry 0 and requests load 3.
                if (KeyState.isPressed(262144) || KeyState.isPressed(65536)) {
                    GameState.resetGame();
                    setState((byte) 1);
                    menuClosing = true;
                    return;
                }
                if (KeyState.isPressed(131072)) {
                    setState((byte) 1);
                    return;
                }
                break;
            case 18:
                if (KeyState.isPressed(131072)) {
                    setState((byte) 1);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * True once progress has reached GameState.progressLevel, for example progress 3 against a
     * level of 2 or 3.
     */
    public final boolean isProgressDone() {
        if (progress >= GameState.progressLevel) {
            return true;
        }
        return false;
    }

    /**
     * Entering -1 keeps reloadPending as requestLoad left it; any other state clears it, so a
     * pending load cannot run after leaving the loading screen.
     */
    public final void setState(byte newState) {
        state = newState;
        if (newState != -1) {
            reloadPending = false;
        }
        // The menus start with the first entry selected and the label frame off-screen at x 240.
        // State 1 also forgets fromBattle and starts track 1 with repeat count -1.
        if (newState == 1 || newState == 13) {
            selectedIndex = 0;
            menuClosing = false;
            menuSlide = 240;
            if (newState == 1) {
                fromBattle = false;
                playSound((byte) 1, -1);
            }
        }
    }

    /**
     * Sound is paused rather than stopped, so resuming from the pause menu continues it.
     * fromBattle makes every back path return to this menu.
     */
    public final void enterBattle() {
        fromBattle = true;
        sound.pause();
        setState((byte) 13);
    }

    /**
     * menuImage is a grid of square cells, each half the image height. Row 0 column 0 is the
     * normal slot background and row 1 column 0 the highlighted one. Column index + 1 of row 0 is
     * the icon, so index 2 with 36-px cells draws the sheet at x - 108.
     */
    private void drawSelectItem(Graphics g, int x, int y, byte index, boolean highlighted) {
        byte itemSize = (byte) (menuImage.getHeight() / 2);
        if (highlighted) {
            OverlayDrawer.resetClip(g);
            // selectImage is reloaded here because releaseResources drops it.
            if (selectImage == null) {
                try {
                    selectImage = Image.createImage("/res/select.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            g.drawImage(selectImage, x - (selectImage.getHeight() - itemSize) / 2,
                    y - (selectImage.getHeight() - itemSize) / 2, 0);
            g.setClip(x, y, itemSize, itemSize);
            g.drawImage(menuImage, x, y - itemSize, 0);
            g.drawImage(menuImage, x - (index + 1) * itemSize, y, 0);
            return;
        }
        g.setClip(x, y, itemSize, itemSize);
        g.drawImage(menuImage, x, y, 0);
        g.drawImage(menuImage, x - (index + 1) * itemSize, y, 0);
    }

    /**
     * The item in slot k is (k + selectedIndex) % n, so the menu rotates and slot 0, drawn last on
     * top and highlighted, shows the selection. When opening, slot k moves left by 3(k + 1) px per
     * frame until -18k. With seven items startX is 136, and slot 3 goes 0, -12, -24, -36, -48,
     * -60, then is clamped to -54.
     */
    private void drawMenuBar(Graphics g) {
        if (itemOffsets == null) {
            itemOffsets = new short[ByteTables.mainMenuItems.length];
        }
        int startX = 10 + 18 * ByteTables.mainMenuItems.length;
        int labelY = 246 + (37 - (TextUtil.lineHeight() + 4)) / 2;
        OverlayDrawer.resetClip(g);
        drawTiledFrame(g, menuSlide, labelY, 244, TextUtil.lineHeight() + 4, 2);
        // Stays true only if the label frame and every slot have settled this frame.
        boolean done = true;
        // Closing moves the frame right by 20 and the icons back by 17 per frame. When opening,
        // the frame is clamped at -2 if the next 30-px step would pass it.
        if (menuClosing) {
            if (menuSlide >= 240) {
                menuSlide = 240;
            } else {
                done = false;
                menuSlide += 20;
            }
        } else if (menuSlide <= -2) {
            menuSlide = -2;
        } else if (menuSlide - 30 <= -2) {
            menuSlide = -2;
        } else {
            menuSlide -= 30;
        }
        for (byte slot = (byte) (ByteTables.mainMenuItems.length - 1); slot >= 0; slot--) {
            drawSelectItem(g, startX + itemOffsets[slot], 246,
                    (byte) ((slot + selectedIndex) % ByteTables.mainMenuItems.length), slot == 0);
            if (menuClosing) {
                if (itemOffsets[slot] >= 0) {
                    itemOffsets[slot] = 0;
                } else {
                    itemOffsets[slot] += 17;
                    done = false;
                }
            } else if (itemOffsets[slot] <= -(18 * slot)) {
                itemOffsets[slot] = (short) -(18 * slot);
            } else {
                itemOffsets[slot] -= 3 * (slot + 1);
                done = false;
            }
        }
        OverlayDrawer.resetClip(g);
        // Once closing has settled, the chosen entry runs. While open, the label and a bouncing
        // arrow are drawn after the icons.
        if (done) {
            if (menuClosing) {
                handleMenuSelect();
                return;
            }
            String label = texts[ByteTables.mainMenuItems[selectedIndex]];
            int labelStart = startX + 37;
            TextUtil.drawText(g, label, labelStart, labelY + 2, 16777215,
                    pulseColors[Math.abs(pulseTick) % pulseColors.length], 20);
            drawSideIcon(g, labelStart + textScroll + TextUtil.textWidth(label),
                    labelY + 2 + (TextUtil.lineHeight() - arrowImage.getHeight()) / 2, (byte) 3);
            if (textScroll >= 5) {
                textScroll = 0;
                return;
            }
            textScroll++;
        }
    }

    /**
     * Draws thickness parallel lines between two points, using one colour for the first line,
     * another for the last and a third between them. Segments with a horizontal span of 40 px or
     * less are thickened sideways; wider ones are thickened downward, so steep and shallow map
     * paths both keep their width.
     */
    private static void drawStripe(Graphics g, short x1, short y1, short x2, short y2, byte thickness) {
        int lighter = 10079334;
        int darker = 10092390;
        int shadow = 3368448;
        for (int i = 0; i < thickness; i++) {
            if (i == 0) {
                g.setColor(lighter);
            } else if (i == thickness - 1) {
                g.setColor(shadow);
            } else {
                g.setColor(darker);
            }
            if (Math.abs(x2 - x1) <= 40) {
                g.drawLine(x1 + i, y1, x2 + i, y2);
            } else {
                g.drawLine(x1, y1 + i, x2, y2 + i);
            }
        }
    }

    /**
     * Black bars above and below a centred band of the given height, each with a three-line border
     * at its inner edge. A band of 256 leaves 32-px bars.
     */
    private void drawLetterbox(Graphics g, int letterboxHeight) {
        g.setColor(0);
        g.fillRect(0, 0, 240, (320 - letterboxHeight) / 2);
        g.fillRect(0, 320 - (320 - letterboxHeight) / 2, 240, (320 - letterboxHeight) / 2);
        drawHorizontalLines(g, 0, (320 - letterboxHeight) / 2, 240, 3);
        drawHorizontalLines(g, 0, 320 - (320 - letterboxHeight) / 2, 240, 3);
    }

    /**
     * Paints one frame of the current state and may change state as animations finish, then keeps
     * the looping music going. The caller draws the bottom bar afterwards from the labels set
     * here.
     */
    public final void drawState(Graphics g) {
        int lineH = TextUtil.lineHeight();
        int centerY = (320 - lineH) / 2;
        switch (state) {
            case -2: {
                g.setColor(splashColors[splashIndex]);
                g.fillRect(0, 0, 240, 320);
                Image img = splashImages[splashIndex];
                g.drawImage(img, (240 - img.getWidth()) / 2, (320 - img.getHeight()) / 2, 0);
                // Each splash image shows for 15 frames. After the last one requestLoad switches
                // the state in the same frame, so the index past the end is never read.
                frameCounter++;
                if (frameCounter >= 15) {
                    splashIndex++;
                    frameCounter = 0;
                    if (splashIndex >= splashImages.length) {
                        requestLoad((byte) -1);
                    }
                }
                break;
            }
            // The first frame here arms reloadPending through drawLoadingBar.
            case -1:
                drawLoadingBar(g);
                break;
            case 0: {
                String message = texts[15];
                drawTitleScreen(g);
                int y = centerY - 3 - phoneImage.getHeight();
                drawTiledFrame(g, -2, y - 2, 244, phoneImage.getHeight() + lineH + 4, 3);
                g.drawImage(phoneImage, (240 - phoneImage.getWidth()) / 2, y, 0);
                TextUtil.drawText(g, message, 120, y + phoneImage.getHeight(), 16777215, 6710886, 17);
                setLabels("OK", "CLOSE");
                break;
            }
            case 1:
                drawBackground(g);
                drawMenuBar(g);
                setLabels("OK", "CLOSE");
                break;
            case 2: {
                drawBackground(g);
                String message = texts[16];
                drawTiledFrame(g, -2, centerY - 3, 244, lineH + 6, 3);
                TextUtil.drawText(g, message, 120, centerY - 3 + (lineH + 6) / 2, 16777215,
                        pulseColors[Math.abs(pulseTick) % pulseColors.length], 3);
                break;
            }
            // While the fade-in runs, image 0 slides left 1 px per frame to right-aligned, image 1
            // slides right to x 0, and image 2 rises 10 px per frame. When image 2 reaches the
            // bottom edge, a new fade starts and state 5 takes over.
            case 3:
                g.drawImage(titleImages[0], titleX, 0, 0);
                fader.drawFade(g, 0, 0, 0);
                if (fader.isFadeIn()) {
                    if (titleX <= 240 - titleImages[0].getWidth()) {
                        titleX = (short) (240 - titleImages[0].getWidth());
                    } else {
                        titleX--;
                    }
                    g.drawImage(titleImages[1], titleBandX, 320 - titleImages[1].getHeight(), 0);
                    if (titleBandX >= 0) {
                        titleBandX = 0;
                    } else {
                        titleBandX++;
                    }
                    g.drawImage(titleImages[2], 240 - titleImages[2].getWidth() / 10 * 8, titleYOffset, 0);
                    if (titleYOffset <= 320 - titleImages[2].getHeight()) {
                        titleYOffset = (short) (320 - titleImages[2].getHeight());
                        setState((byte) 5);
                        fader.setFadeColor(16777215, 0);
                        fader.setFade(25, 0, 255);
                    } else {
                        titleYOffset -= 10;
                    }
                    OverlayDrawer.resetClip(g);
                    drawBanner(g);
                    return;
                }
                OverlayDrawer.resetClip(g);
                drawBanner(g);
                break;
            case 4:
                // When the intro and its fade end, the fader and slide start values are prepared
                // for state 3, with state 12 drawn for one frame in between.
                if (updateIntro(g)) {
                    setState((byte) 12);
                    fader.setFade(25, 0, 225);
                    fader.fadeAlpha = 255;
                    titleBandX = (short) (240 - titleImages[1].getWidth());
                    titleYOffset = 300;
                }
                break;
            case 5:
                // Once the fade-out completes, music stops and the screen waits for any key in
                // state 2.
                drawBackground(g);
                fader.drawFade(g, 0, 0, 0);
                if (fader.isFadeOut()) {
                    setState((byte) 2);
                    sound.stop();
                }
                break;
            case 6:
            case 8:
                drawPageIndicator(g);
                setLabels(null, "BACK");
                break;
            case 7: {
                drawTitleScreen(g);
                setLabels("OK", "BACK");
                int rowH = TextUtil.lineHeight() + 2;
                byte[] labels = ByteTables.settingNames;
                int rowY = 50;
                for (int i = 0; i < labels.length; i++) {
                    if (i == settingIndex) {
                        drawPanel(g, -2, rowY - 1, 244, rowH, 3, true);
                    }
                    TextUtil.drawText(g, texts[labels[i]] + " |", 118, rowY, 16777215, 6710886, 24);
                    switch (i) {
                        case 0:
                            TextUtil.drawText(g, texts[ByteTables.onOffLabels[optionStates[i] ? 0 : 1]], 122, rowY,
                                    16777215, 6710886, 20);
                            break;
                        case 1:
                            TextUtil.drawText(g, texts[ByteTables.optionOnOffLabels[optionStates[i] ? 0 : 1]], 122,
                                    rowY, 16777215, 6710886, 20);
                            break;
                        case 2:
                            TextUtil.drawText(g, texts[ByteTables.onOffLabels[optionStates[i] ? 0 : 1]], 122, rowY,
                                    16777215, 6710886, 20);
                            break;
                        default:
                            break;
                    }
                    rowY = rowY + rowH + 3;
                }
                if (settingIndex != 1) {
                    return;
                }
                // Both description lists are drawn with the length of optionOnLines, so optionOffLines
                // must have at least as many entries.
                int listH = ByteTables.optionOnLines.length * rowH;
                int listY = 280 - listH;
                drawTiledFrame(g, -2, listY, 244, listH, 2);
                byte[] lines = optionStates[settingIndex] ? ByteTables.optionOnLines : ByteTables.optionOffLines;
                for (int i = 0; i < ByteTables.optionOnLines.length; i++) {
                    TextUtil.drawText(g, texts[lines[i]], 120, listY, 16777215, 6710886, 17);
                    listY += rowH;
                }
                break;
            }
            // Step 0 fades in and then shows the current story page beside the boss image. Step 1
            // fades out with the image 15 px higher and then requests load 7.
            case 9: {
                switch (battleStep) {
                    case 0:
                        if (titleImages != null) {
                            g.drawImage(titleImages[2], 0, (320 - panelHeight) / 2, 20);
                        }
                        if (fader.isFadeIn()) {
                            if (!textStarted) {
                                textStarted = true;
                                font.showText(texts[ByteTables.storyPages[textIndex]],
                                        240 - bossImage.getWidth() - 10, bossImage.getHeight(), 1);
                            }
                            scrollingActive = true;
                        } else {
                            fader.drawFade(g, 0, 0, 0);
                        }
                        OverlayDrawer.resetClip(g);
                        break;
                    case 1:
                        if (titleImages != null) {
                            g.drawImage(titleImages[2], 0, (320 - panelHeight) / 2 - 15, 20);
                        }
                        fader.drawFade(g, 0, 0, 0);
                        if (fader.isFadeFinished()) {
                            requestLoad((byte) 7);
                        }
                        break;
                    default:
                        break;
                }
                OverlayDrawer.resetClip(g);
                g.setColor(0);
                // The black bars here use a third of the free height each, not the half used by
                // the letterbox helper.
                g.fillRect(0, 0, 240, (320 - panelHeight) / 3);
                g.fillRect(0, 320 - (320 - panelHeight) / 3, 240, (320 - panelHeight) / 3);
                drawHorizontalLines(g, 0, (320 - panelHeight) / 3, 240, 3);
                int by = 320 - (320 - panelHeight) / 3;
                drawHorizontalLines(g, 0, by, 240, 3);
                if (scrollingActive) {
                    int y = by - bossImage.getHeight() - 5;
                    drawTiledFrame(g, -2, y, 244, bossImage.getHeight() + 2, 2);
                    g.drawImage(bossImage, 5, y, 0);
                    TextUtil.setFontColors(true, 16777215, 6710886);
                    TextUtil.drawTextAt(g, 5 + bossImage.getWidth(), y, 20, 16777215);
                    setLabels("OK", null);
                }
                break;
            }
            case 10:
                drawMessageBar(g, texts[72]);
                setLabels("OK", "BACK");
                break;
            // Ten map nodes at fixed coordinates, taken from the first ten entries of xs, ys and
            // frames. Stripes connect node i to node i - 1 for every i up to maxIndex, so maxIndex
            // 3 draws 1-0, 2-1 and 3-2. listIconImage is a row of 30 by 39 frames: nodes past
            // maxIndex show frame 0 and reachable ones show frames[i]. The selected node gets
            // itemImage above it and its name below.
            case 11: {
                g.drawImage(listBgImage, 0, 0, 0);
                short[] xs = {71, 30, 78, 115, 175, 164, 140, 38, 118, 195, 110, 198};
                short[] ys = {242, 186, 143, 217, 247, 190, 140, 82, 66, 97, 54, 26};
                byte[] frames = {1, 2, 4, 6, 2, 5, 3, 2, 1, 3, 4, 5, 6};
                String[] maps = {"\u5149\u660e\u5c9b", "\u68ee\u6797", "\u5149\u660e\u8def\u53e3",
                        "\u81ea\u7531\u5e7f\u573a", "\u9ed8\u8272\u68ee\u6797", "\u672b\u65e5\u6d1e\u7a74",
                        "\u653e\u9010\u9ad8\u5730", "\u9b54\u6751", "\u5730\u7262\u6697\u5f71", "\u9b54\u7a9f"};
                drawLetterbox(g, 256);
                for (int i = 0; i < 10; i++) {
                    OverlayDrawer.resetClip(g);
                    if (i > 0 && i <= maxIndex) {
                        drawStripe(g, xs[i], ys[i], xs[i - 1], ys[i - 1], (byte) 4);
                    }
                }
                for (int i = 0; i < 10; i++) {
                    g.setClip(xs[i] - 15, ys[i] - 19, 30, 39);
                    if (i > maxIndex) {
                        g.drawImage(listIconImage, xs[i] - 15, ys[i] - 19, 0);
                    } else {
                        g.drawImage(listIconImage, xs[i] - 15 - frames[i] * 30, ys[i] - 19, 0);
                    }
                    if (selectedIndex == i) {
                        OverlayDrawer.resetClip(g);
                        g.drawImage(itemImage, xs[i] - itemImage.getWidth() / 2, ys[i] - itemImage.getHeight() - 13,
                                0);
                        TextUtil.drawText(g, maps[selectedIndex], xs[i], ys[i] + 13, 16777215,
                                pulseColors[Math.abs(pulseTick) % pulseColors.length], 17);
                    }
                }
                setLabels("OK", "BACK");
                break;
            }
            // Draws the banner for one frame only, then hands over to the title slide-in.
            case 12: {
                int y = bannerImage.getHeight() / 2;
                g.drawImage(bannerBgImage, 25, y, 0);
                g.drawImage(bannerImage, 10, 0, 0);
                setState((byte) 3);
                break;
            }
            // Rows are line height plus 2 px, centred vertically in a frame sized to fit, with the
            // selected row in its own colour.
            case 13: {
                int listH = ByteTables.pauseMenuItems.length * (2 + TextUtil.lineHeight()) + 2;
                int y = (320 - listH) / 2;
                drawTiledFrame(g, -2, y, 244, listH, 4);
                int rowY = y + 2;
                for (int i = 0; i < ByteTables.pauseMenuItems.length; i++) {
                    TextUtil.drawText(g, texts[ByteTables.pauseMenuItems[i]], 120, rowY,
                            i == selectedIndex ? 16711680 : 16777215, 0, 17);
                    rowY += 2 + TextUtil.lineHeight();
                }
                setLabels("OK", "BACK");
                break;
            }
            case 14:
                drawMessageBar(g, texts[71]);
                setLabels("OK", "BACK");
                break;
            case 15:
                drawMessageBar(g, texts[75]);
                setLabels("OK", "BACK");
                break;
            case 17:
            case 18:
                setLabels(state == 17 ? "OK" : null, "BACK");
                TextUtil.drawText(g, state == 17 ? "\u8bb0\u5f55\u5c06\u88ab\u5220\u9664?" : "\u6ca1\u6709\u8bb0\u5f55\uff01",
                        120, centerY, 16777215, 0, 17);
                break;
            default:
                break;
        }
        if (SoundManager.enabled) {
            switch (state) {
                case 1:
                    // While the menu is shown with sound on, the menu track is re-issued on every
                    // frame that player 1 reports REALIZED. State 4 does the same for track 0.
                    if (sound.players[1].getState() == Player.REALIZED) {
                        playSound((byte) 1, -1);
                    }
                    break;
                case 4:
                    try {
                        if (sound.players[0].getState() == Player.REALIZED) {
                            playSound((byte) 0, -1);
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Same pulsing message as state 2, but the caller supplies the bar position and height.
     */
    public final void drawHintBar(Graphics g, int offset, int barH) {
        drawBackground(g);
        String message = texts[16];
        drawTiledFrame(g, -2, offset - 3, 244, barH + 6, 3);
        TextUtil.drawText(g, message, 120, offset - 3 + (barH + 6) / 2, 16777215,
                pulseColors[Math.abs(pulseTick) % pulseColors.length], 3);
    }

    /**
     * Restarts the menu track in state 1 or the intro track in state 4 with repeat count -1, when
     * sound is on.
     */
    public final void onResume() {
        if (SoundManager.enabled) {
            switch (state) {
                case 1:
                    playSound((byte) 1, -1);
                    break;
                case 4:
                    playSound((byte) 0, -1);
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * A one-line bar centred on the screen. With fromBattle set, whatever was drawn earlier in the
     * frame stays visible around it.
     */
    private void drawMessageBar(Graphics g, String message) {
        int barH = TextUtil.lineHeight();
        int y = (320 - barH) / 2;
        if (!fromBattle) {
            drawBackground(g);
        }
        drawTiledFrame(g, -2, y - 3, 244, barH + 6, 3);
        TextUtil.drawText(g, message, 120, y - 3 + (barH + 6) / 2, 16777215, 6710886, 3);
    }

    /**
     * Full-height frame with the paged text at (20, 50) and a "page/count" label from the digit
     * strip near the bottom, one-based, for example "2/5".
     */
    private void drawPageIndicator(Graphics g) {
        OverlayDrawer.resetClip(g);
        drawTitleScreen(g);
        drawTiledFrame(g, -2, 37, 244, 240, 4);
        TextUtil.setFontColors(true, 16777215, 4272681);
        TextUtil.drawTextAt(g, 20, 50, 20, 16777215);
        String pageInfo = (TextUtil.pageIndex() + 1) + "/" + TextUtil.pageCount();
        drawNumberText(g, pageInfo, 109, 305);
    }

    /**
     * numberImage holds 7 by 7 glyphs in one row: digits 0 to 9 in columns 0 to 9 and '/' in
     * column 10. The text should hold only those characters. For "3/12" the glyph columns are 3,
     * 10, 1 and 2, drawn 7 px apart starting at startX.
     */
    private void drawNumberText(Graphics g, String text, int startX, int y) {
        char[] digits = text.toCharArray();
        byte[] values = text.getBytes();
        int x = startX;
        for (int i = 0; i < digits.length; i++) {
            g.setClip(x, y, 7, 7);
            if (digits[i] == '/') {
                g.drawImage(numberImage, x - 70, y, 0);
            } else {
                g.drawImage(numberImage, x - (values[i] - 48) * 7, y, 0);
            }
            x += 7;
        }
        OverlayDrawer.resetClip(g);
    }

    /**
     * Each title layer is skipped when the images are released, but the banner is always drawn, so
     * bannerImage must be loaded.
     */
    private void drawBackground(Graphics g) {
        if (titleImages != null) {
            g.drawImage(titleImages[0], 240 - titleImages[0].getWidth(), 0, 0);
        }
        OverlayDrawer.resetClip(g);
        if (titleImages != null) {
            g.drawImage(titleImages[1], 0, 320 - titleImages[1].getHeight(), 0);
        }
        if (titleImages != null) {
            g.drawImage(titleImages[2], 240 - titleImages[2].getWidth() / 10 * 8,
                    320 - titleImages[2].getHeight(), 0);
        }
        drawBanner(g);
    }

    private void drawBanner(Graphics g) {
        int bannerY = bannerImage.getHeight() / 2;
        g.drawImage(bannerBgImage, 25, bannerY, 0);
        g.drawImage(bannerImage, 10, 0, 0);
    }

    /**
     * Draws a framed bar of 40 blocks, 5 px each from x 18, whose colour index is (noiseOffset +
     * 40 + 11 - i) % 11. With noiseOffset 0 the blocks start at colours 7, 6, 5 and so on, and
     * each frame shifts them by one, so the colours run along the bar.
     */
    private void drawLoadingBar(Graphics g) {
        OverlayDrawer.resetClip(g);
        drawTitleScreen(g);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        noiseCount = 40;
        int bx = 12;
        int by = 270;
        int bw = 216;
        int bh = 17;
        g.setColor(0);
        g.fillRect(bx, by, bw, bh);
        g.setColor(9276042);
        g.fillRect(bx + 2, by + 2, bw - 4, bh - 4);
        g.setColor(0);
        g.fillRect(bx + 3, by + 3, bw - 6, bh - 6);
        for (int i = 0; i < noiseCount; i++) {
            drawAlignedRect(g, 18 + i * 5, 276, 5, 5, 20,
                    noiseColors[(noiseOffset + noiseCount + noiseColors.length - i) % noiseColors.length]);
        }
        TextUtil.drawText(g, texts[70], bx + 5, by - TextUtil.lineHeight() - 2, 16777215, 6710886, 20);
        noiseOffset++;
        // Wrapping keeps the counter far from overflow; the colour index only needs it modulo 11.
        if (noiseOffset > 999999) {
            noiseOffset = 0;
        }
        // Arms loadResources only after the loading screen has been painted.
        reloadPending = true;
    }

    /**
     * Letterbox with a 288-px band, leaving 16-px bars.
     */
    public final void drawTopBar(Graphics g) {
        drawLetterbox(g, 288);
    }

    /**
     * Plays the intro clips in order. Each time drawFrame returns true, introStep moves on, up to
     * 5. At step 5 the fader runs and the method returns true once it finishes; before that the
     * letterbox bars cover the area outside panelHeight.
     */
    private boolean updateIntro(Graphics g) {
        cgPlayer.startAnimation(introStep, 1);
        if (cgPlayer.drawFrame(g, 120, 160) && introStep < 5) {
            introStep++;
        }
        if (introStep >= 5) {
            fader.drawFade(g, 0, 0, 0);
            if (fader.isFadeFinished()) {
                return true;
            }
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, (320 - panelHeight) / 2);
            g.fillRect(0, 320 - (320 - panelHeight) / 2, 240, (320 - panelHeight) / 2);
            drawHorizontalLines(g, 0, (320 - panelHeight) / 2, 240, 3);
            drawHorizontalLines(g, 0, 320 - (320 - panelHeight) / 2, 240, 3);
        }
        return false;
    }

    /**
     * Lists the indexes of true entries as strings and selects the first. For {false, true, true}
     * the list is "1", "2" and currentChoice becomes 1. validSlots needs at least one true entry;
     * otherwise elementAt(0) throws ArrayIndexOutOfBoundsException.
     */
    public final void setChoices(boolean[] validSlots) {
        choicePos = 0;
        if (choiceList == null) {
            choiceList = new Vector();
        }
        choiceList.removeAllElements();
        for (int i = 0; i < validSlots.length; i++) {
            if (validSlots[i]) {
                choiceList.addElement(i + "");
            }
        }
        currentChoice = Byte.parseByte((String) choiceList.elementAt(choicePos));
    }

    /**
     * Draws a column of 21-px rows sliced from rowImage, with a 6-px top cap and a 7-px bottom
     * cap; hidden rows take no space. The current row gets the highlight and the command name, and
     * a disabled row gets icon 0 over its own. The arrays are parallel and indexed by slot. The
     * method also records selectedValue, maxSubIndex, hotIndex and currentDisabled for
     * handleChoiceKeys.
     */
    public final void drawChoiceList(Graphics g, byte[] choices, boolean[] enabled, byte[][] values,
            boolean[] visible) {
        hotIndex = -1;
        visibleRows = 0;
        int iconX = 10;
        int rowStartY = 10;
        int rowLeft = 10;
        int rowHeight = 21;
        byte iconSize = (byte) iconImage.getHeight();
        g.setClip(10, 10, rowImage.getWidth(), 6);
        g.drawImage(rowImage, 10, 10, 0);
        int markerX = 10 + (24 - iconSize) / 2;
        rowStartY += 6;
        for (int i = 0; i < choices.length; i++) {
            iconX = markerX;
            g.setClip(10, rowStartY, rowImage.getWidth(), rowHeight);
            g.drawImage(rowImage, 10, rowStartY - 6, 0);
            if (visible[i]) {
                visibleRows++;
                if (currentChoice == i) {
                    int textX;
                    // With a value list, each value icon is drawn 24 px further right, with the
                    // highlight under column subIndex. Three values give maxSubIndex 2 and put the
                    // name at x 82.
                    if (values[i] != null && enabled[i]) {
                        maxSubIndex = (byte) (values[i].length - 1);
                        int highlightX = 10;
                        for (int j = 0; j < values[i].length; j++) {
                            if (subIndex == j) {
                                hotIndex = subIndex;
                                g.setClip(0, 0, 240, 320);
                                g.drawImage(rowHighlight, highlightX - 3, rowStartY - 4, 0);
                            }
                            drawIcon(g, iconX, rowStartY + 1, values[i][j]);
                            iconX += 24;
                            highlightX += 24;
                        }
                        textX = highlightX;
                    } else {
                        maxSubIndex = 0;
                        g.setClip(0, 0, 240, 320);
                        g.drawImage(rowHighlight, 7, rowStartY - 4, 0);
                        drawIcon(g, markerX, rowStartY + 1, choices[i]);
                        textX = iconX + (iconSize + 3);
                    }
                    selectedValue = choices[currentChoice];
                    String text = texts[ByteTables.commandNames[choices[currentChoice]]];
                    g.setClip(0, 0, 240, 320);
                    TextUtil.drawText(g, text, textX + 2, rowStartY + 1,
                            pulseColors[Math.abs(pulseTick) % pulseColors.length], 16777215, 20);
                } else {
                    drawIcon(g, markerX, rowStartY + 1, choices[i]);
                }
                if (!enabled[i]) {
                    drawIcon(g, markerX, rowStartY + 1, (byte) 0);
                }
                iconX = rowLeft;
                rowStartY += rowHeight;
            }
        }
        currentDisabled = !enabled[currentChoice];
        g.setClip(iconX, rowStartY, rowImage.getWidth(), 7);
        g.drawImage(rowImage, iconX, rowStartY - rowImage.getHeight() + 7, 0);
    }

    /**
     * iconImage is a row of square frames as wide as the image is tall. Frame index is shown by
     * shifting the sheet left, so index 2 with 16-px frames draws the sheet at x - 32.
     */
    private void drawIcon(Graphics g, int x, int y, byte index) {
        byte iconSize = (byte) iconImage.getHeight();
        g.setClip(x, y, iconSize, iconSize);
        g.drawImage(iconImage, x - index * iconSize, y, 0);
        OverlayDrawer.resetClip(g);
    }

    /**
     * Keys 1 and 2 step through choiceList with wrap-around and reset the column. Keys 4 and 8
     * wrap the column over 0..maxSubIndex. Key 262144 uses the current value unless its row is
     * disabled. All of these rely on the values from the last drawChoiceList.
     */
    public final void handleChoiceKeys() {
        if (KeyState.isPressed(1)) {
            subIndex = 0;
            choicePos--;
            if (choicePos < 0) {
                choicePos = (byte) (choiceList.size() - 1);
            }
            currentChoice = Byte.parseByte((String) choiceList.elementAt(choicePos));
            return;
        }
        if (KeyState.isPressed(2)) {
            subIndex = 0;
            choicePos++;
            if (choicePos >= choiceList.size()) {
                choicePos = 0;
            }
            currentChoice = Byte.parseByte((String) choiceList.elementAt(choicePos));
            return;
        }
        if (KeyState.isPressed(4)) {
            subIndex--;
            if (subIndex < 0) {
                subIndex = maxSubIndex;
                return;
            }
        } else if (KeyState.isPressed(8)) {
            subIndex++;
            if (subIndex > maxSubIndex) {
                subIndex = 0;
                return;
            }
        } else if (KeyState.isPressed(262144) && !currentDisabled) {
            game.useItem(selectedValue, hotIndex);
        }
    }

    public final boolean canAdvance() {
        // True when key 2 or 262144 is pressed and the text has no page left; with a page left,
        // the key turns to it instead.
        if ((KeyState.isPressed(2) || KeyState.isPressed(262144)) && !font.advanceText()) {
            return true;
        }
        return false;
    }

    /**
     * Starts the text in a 210 by 54 area. A portrait sets avatarOffset to its height so it rises
     * into view; with a null portrait the old offset is kept.
     */
    public final void setSpeaker(String text, String speaker, Image portrait) {
        avatarImage = portrait;
        speakerName = speaker;
        font.showText(text, 210, 54, 0);
        if (portrait != null) {
            avatarOffset = (byte) portrait.getHeight();
        }
    }

    public final void drawExpBar(Graphics g, int exp, int maxExp, byte[] items) {
        // The shifts cancel, so scale is 120 / maxExp in integer division; maxExp 40 gives 3, a
        // 60-px bar and labels such as "30/120" for exp 10. maxExp must not be 0, and values above
        // 120 give scale 0.
        byte scale = (byte) ((120 << 10) / (maxExp << 10));
        // The fill length is exp * scale / 2 px, on the same scale as the width and the label.
        drawProgressBar(g, 7, 291, maxExp * scale / 2, 6, exp * scale / 2, 0, 6710886, 16476988, 14422530);
        drawNumberText(g, (exp * scale) + "/" + (maxExp * scale), 70, 290);
        drawItemIcons(g, items, 240 - boxImage.getWidth() - 5, 5);
    }

    /**
     * Lays boxes from right to left, skipping counts of 0 or less, with frame i of goodsImage and
     * the count at the box's lower right. For {0, 2, 1} item 1 sits at left and item 2 one box
     * width further left.
     */
    private void drawItemIcons(Graphics g, byte[] items, int left, int y) {
        byte itemSize = (byte) goodsImage.getHeight();
        int startX = left;
        for (int i = 0; i < items.length; i++) {
            if (items[i] > 0) {
                g.drawImage(boxImage, startX, y, 0);
                int iconX = startX + (boxImage.getWidth() - itemSize) / 2;
                int iconY = y + (boxImage.getHeight() - itemSize) / 2;
                g.setClip(iconX, iconY, itemSize, itemSize);
                g.drawImage(goodsImage, iconX - i * itemSize, iconY, 0);
                drawNumberText(g, "" + items[i], startX + boxImage.getWidth() - numberImage.getHeight(),
                        y + boxImage.getHeight() - numberImage.getHeight());
                startX -= boxImage.getWidth();
            }
        }
        OverlayDrawer.resetClip(g);
    }

    /**
     * Shows atk and brightMoney at the top left with icons 2 and 4. A bottom panel holds the
     * shaking portrait in a pulsing 40 by 40 frame plus three bars. maxExp must not be 0.
     */
    public final void drawPlayerPanel(Graphics g, Image portrait, int hp, int maxHp, int exp, int maxExp,
            int expBarWidth, int atk, int brightMoney, byte[] items) {
        byte iconSize = (byte) iconImage.getHeight();
        byte numH = (byte) numberImage.getHeight();
        int panelTop = 320 - TextUtil.lineHeight() - 46;
        drawIcon(g, 5, 5, (byte) 2);
        drawNumberText(g, "" + atk, 5 + iconSize, 5 + iconSize - numH);
        drawIcon(g, 5 + iconSize + 20, 5, (byte) 4);
        drawNumberText(g, "" + brightMoney, 5 + iconSize + 20 + iconSize, 5 + iconSize - numH);
        drawTiledFrame(g, -4, panelTop, 248, 46, 3);
        g.setClip(5, panelTop + 3, 40, 40);
        g.drawImage(portrait, 5 - (portrait.getWidth() - 40) / 2 + shakeX,
                panelTop + 3 - (portrait.getHeight() - 40) / 2 + shakeY, 0);
        // Each call advances the shake one pixel: x to -15, to 15 and back to 0, then the same on
        // y. One full cycle takes 120 calls.
        switch (shakeState) {
            case 0:
                shakeX--;
                if (shakeX <= -15) {
                    shakeState = 1;
                }
                break;
            case 1:
                shakeX++;
                if (shakeX >= 15) {
                    shakeState = 2;
                }
                break;
            case 2:
                shakeX--;
                if (shakeX <= 0) {
                    shakeX = 0;
                    shakeState = 3;
                }
                break;
            case 3:
                shakeY--;
                if (shakeY <= -15) {
                    shakeState = 4;
                }
                break;
            case 4:
                shakeY++;
                if (shakeY >= 15) {
                    shakeState = 5;
                }
                break;
            case 5:
                shakeY--;
                if (shakeY <= 0) {
                    shakeY = 0;
                    shakeState = 0;
                }
                break;
            default:
                break;
        }
        OverlayDrawer.resetClip(g);
        g.setColor(pulseColors[Math.abs(pulseTick) % pulseColors.length]);
        g.drawRect(5, panelTop + 3, 40, 40);
        int hpY = panelTop + 40 - hpImage.getHeight() + 3;
        g.drawImage(hpImage, 50, hpY, 0);
        int barBottom = hpY + hpImage.getHeight();
        int barX = 50 + (hpImage.getWidth() + 1);
        // The max HP bar is drawn full at its own length; the HP bar fills hp of its maxHp width.
        drawProgressBar(g, barX, barBottom - 7 - 4 + 3, maxHp, 7, maxHp, 0, 6710886, 9631899, 959516);
        drawNumberText(g, maxHp + "/" + maxHp, barX + 2 + maxHp + 3, barBottom - 7 - 4 + 3);
        drawProgressBar(g, barX, barBottom - 24 + 4, maxHp, 7, hp, 0, 6710886, 5634559, 290286);
        drawNumberText(g, hp + "/" + maxHp, barX + 2 + maxHp + 3, barBottom - 24 + 4);
        // The exp bar is filled pct pixels inside expBarWidth, for example exp 30 of 60 gives 50,
        // labelled "50/" plus expBarWidth.
        int pct = exp * 100 / maxExp;
        drawProgressBar(g, barX, barBottom - 36 + 4, expBarWidth, 7, pct, 0, 6710886, 16476988, 14422530);
        drawNumberText(g, pct + "/" + expBarWidth, barX + 2 + expBarWidth + 3, barBottom - 36 + 4);
        drawItemIcons(g, items, 240 - boxImage.getWidth() - 5, 5);
    }

    /**
     * value is the fill length in pixels. Row 0 and rows 2 to height - 2 use the fill colour, and
     * row 1 the highlight colour; a height of 7 fills rows 2 to 5 in the loop. A value of 0 still
     * draws a 1-px column.
     */
    private static void drawProgressBar(Graphics g, int x, int y, int width, int height, int value,
            int borderColor, int backColor, int highlightColor, int fillColor) {
        g.setColor(backColor);
        g.fillRect(x, y, width + 1, height);
        g.setColor(borderColor);
        g.drawRect(x - 1, y - 1, width + 2, height);
        g.setColor(highlightColor);
        g.drawLine(x, y + 1, x + value, y + 1);
        g.setColor(fillColor);
        g.drawLine(x, y, x + value, y);
        for (int k = 0; k < height - 3; k++) {
            g.drawLine(x, y + k + 2, x + value, y + k + 2);
        }
    }

    /**
     * A 70-px panel with the portrait right-aligned above it. The portrait is clipped to its own
     * box and drawn avatarOffset px lower, so a height of 50 rises through 50, 35, 20 and 5 to 0.
     * The speaker name sits above the panel, and arrow frame 1 shows while more text remains.
     */
    public final void drawSpeakerBox(Graphics g) {
        int panelY = 256 - TextUtil.lineHeight() - 10;
        drawFramedTiles(g, 2, panelY - 3, 234, 70, true);
        if (avatarImage != null) {
            g.setClip(240 - avatarImage.getWidth(), panelY - 5 - avatarImage.getHeight(), avatarImage.getWidth(),
                    avatarImage.getHeight());
            g.drawImage(avatarImage, 240 - avatarImage.getWidth(),
                    panelY - 5 - avatarImage.getHeight() + avatarOffset, 0);
        }
        OverlayDrawer.resetClip(g);
        if (avatarOffset - 15 <= 0 || avatarOffset <= 0) {
            avatarOffset = 0;
        } else {
            avatarOffset -= 15;
        }
        TextUtil.setFontColors(true, 5810897, 1066849);
        TextUtil.setFontColors(true, 16777215, 4272681);
        font.drawNameText(g, speakerName + ":", 5 + (TextUtil.textWidth(speakerName + ":") + 8) / 2,
                panelY - TextUtil.lineHeight() - 9, 17, 0);
        TextUtil.setFontColors(true, 16777215, 4272681);
        TextUtil.drawTextAt(g, 8, panelY + 5, 20, 16777215);
        if (TextUtil.hasMoreText()) {
            drawSideIcon(g, 120, panelY - 3 + 64, (byte) 1);
        }
    }

    /**
     * Wraps to 216 px; drawMessageBox sizes itself from the result, so this must run first.
     */
    public final void setMessage(String text) {
        messageLines = null;
        messageLines = TextUtil.wrapText(text, 216);
    }

    /**
     * Height is the number of lines times (line height + 2), plus 8, ending 20 px above the bottom
     * edge. Three 16-px lines give 62 px at y 238.
     */
    public final void drawMessageBox(Graphics g) {
        byte lineH = (byte) (2 + TextUtil.lineHeight());
        short panelH = (short) (messageLines.length * lineH + 8);
        int panelY = 320 - panelH - 20;
        drawPanel(g, -4, panelY, 248, panelH, 3, true);
        TextUtil.setFontColors(true, 16711680, 16777215);
        TextUtil.drawTextLines(g, messageLines, 12, panelY + 4, 20, 16777215);
    }

    /**
     * A null notice draws nothing. Text wraps at 190 px: several lines start at x 25, and a single
     * line is centred on 120. OK appears once GameState.noticeDelay has run out.
     */
    public final void drawNotice(Graphics g, String notice) {
        if (notice == null) {
            return;
        }
        Object[] lines = TextUtil.wrapText(notice, 190);
        int panelH = lines.length * TextUtil.lineHeight() + (lines.length - 1) * TextUtil.lineGap;
        int panelY = (320 - panelH) / 2;
        drawPanel(g, 10, panelY - 3, 220, panelH + 6, 3, true);
        if (lines.length > 1) {
            TextUtil.drawTextLines(g, lines, 25, panelY, 20, 16777215);
        } else {
            TextUtil.drawTextLines(g, lines, 120, panelY, 17, 16777215);
        }
        if (GameState.noticeDelay <= 0) {
            setLabels("OK", null);
        }
    }

    /**
     * Fills the box with the pulse colour or palette[4], then draws border rings outward. One
     * colour lines the outer top and left edges and the inner bottom and right; a second colour
     * lines the inner top and left and the outer bottom and right.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h, int border, boolean fill) {
        if (fill) {
            g.setColor(pulseColors[Math.abs(pulseTick) % pulseColors.length]);
        } else {
            g.setColor(palette[4]);
        }
        g.fillRect(x, y, w, h);
        for (int i = 0; i < border; i++) {
            g.setColor(6247236);
            g.drawRect(x - i, y - i, w + i * 2, h + i * 2);
        }
        g.setColor(12169637);
        g.drawLine(x - border, y - border, x - border, y + border * 2 + h - border);
        g.drawLine(x - border, y - border, x + w + border * 2 - border, y - border);
        g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
        g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 2);
        g.setColor(1709586);
        g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
        g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
        g.drawLine(x + w + border * 2 - border, y - border, x + w + border * 2 - border,
                y + border * 2 + h - border);
        g.drawLine(x - border, y + border * 2 + h - border, x + w + border * 2 - border,
                y + border * 2 + h - border);
    }

    /**
     * count rows in one colour starting at y, with one line of a second colour just above and one
     * of a third just below.
     */
    private static void drawHorizontalLines(Graphics g, int x, int y, int width, int count) {
        for (int i = 0; i < count; i++) {
            g.setColor(6247236);
            g.drawLine(x, y + i, x + width, y + i);
        }
        g.setColor(12169637);
        g.drawLine(x, y - 1, x + width, y - 1);
        g.setColor(1709586);
        g.drawLine(x, y + count, x + width, y + count);
    }

    /**
     * Shifts the point by the MIDP anchor bits HCENTER 1, VCENTER 2, RIGHT 8 and BOTTOM 32. Anchor
     * 20 (TOP|LEFT) and unlisted values leave it unchanged. Anchor 3 with a 10 by 6 box at (50,
     * 50) fills from (45, 47).
     */
    private static void drawAlignedRect(Graphics g, int x, int y, int width, int height, int anchor, int color) {
        switch (anchor) {
            case 3:
                x -= width >> 1;
                y -= height >> 1;
                break;
            case 6:
                y -= height >> 1;
                break;
            case 10:
                x -= width;
                y -= height >> 1;
                break;
            case 17:
                x -= width >> 1;
                break;
            case 24:
                x -= width;
                break;
            case 33:
                x -= width >> 1;
                y -= height;
                break;
            case 36:
                y -= height;
                break;
            case 40:
                x -= width;
                y -= height;
                break;
            default:
                break;
        }
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    /**
     * Tiles step by the tile size minus 18 and start 9 px up and left, so neighbours overlap by 18
     * px and the clip trims the rest. A 50-px tile gives a 32-px step. A three-line frame in three
     * colours follows, with corner pieces cut from uiImage. The lower corners use the image width
     * for y as well, so that image is expected to be square.
     */
    private void drawFramedTiles(Graphics g, int x, int y, int width, int height, boolean useAlpha) {
        g.setClip(x, y, width, height);
        Image tile = useAlpha ? alphaImage : uiAltImage;
        int tileW = tile.getWidth() - 18;
        int tileH = tile.getHeight() - 18;
        for (int row = 0; row < height / tileH + 1; row++) {
            for (int col = 0; col < width / tileW + 1; col++) {
                g.drawImage(tile, x + col * tileW - 9, y + row * tileH - 9, 20);
            }
        }
        Image cornerImg = uiImage;
        OverlayDrawer.resetClip(g);
        int outer = 5061169;
        int middle = 16777215;
        int inner = 14134117;
        g.setColor(outer);
        g.drawLine(x, y - 3, x + width, y - 3);
        g.setColor(middle);
        g.drawLine(x, y - 2, x + width, y - 2);
        g.setColor(inner);
        g.drawLine(x, y - 1, x + width, y - 1);
        g.setColor(outer);
        g.drawLine(x - 3, y, x - 3, y + height);
        g.setColor(middle);
        g.drawLine(x - 2, y, x - 2, y + height);
        g.setColor(inner);
        g.drawLine(x - 1, y, x - 1, y + height);
        g.setColor(inner);
        g.drawLine(x, y + height, x + width, y + height);
        g.setColor(middle);
        g.drawLine(x, y + height + 1, x + width, y + height + 1);
        g.setColor(outer);
        g.drawLine(x, y + height + 2, x + width, y + height + 2);
        g.setColor(inner);
        g.drawLine(x + width, y, x + width, y + height);
        g.setColor(middle);
        g.drawLine(x + width + 1, y, x + width + 1, y + height);
        g.setColor(outer);
        g.drawLine(x + width + 2, y, x + width + 2, y + height);
        g.setClip(x - 3, y - 3, 12, 12);
        g.drawImage(cornerImg, x - 3, y - 3, 0);
        g.setClip(x + width, y - 3, 3, 3);
        g.drawImage(cornerImg, x + width - (cornerImg.getWidth() - 3), y - 3, 0);
        g.setClip(x + width - 9, y + height - 9, 12, 12);
        g.drawImage(cornerImg, x + width - (cornerImg.getWidth() - 12) - 9,
                y + height - (cornerImg.getWidth() - 12) - 9, 0);
        g.setClip(x - 3, y + height, 3, 3);
        g.drawImage(cornerImg, x - 3, y + height - (cornerImg.getWidth() - 3), 0);
        OverlayDrawer.resetClip(g);
    }

    /**
     * Same tiling and bevelled border as drawPanel, but with alphaImage tiles as the fill. bw /
     * tileW + 1 columns cover the remainder, so 244 px of 32-px tiles take 8 columns clipped at
     * 244. Without alphaImage it fills black and draws no border.
     */
    private void drawTiledFrame(Graphics g, int bx, int by, int bw, int bh, int pad) {
        Image bgImg = alphaImage;
        g.setClip(bx, by, bw, bh);
        if (bgImg == null) {
            g.setColor(0);
            g.fillRect(bx, by, bw, bh);
            return;
        }
        int tileW = bgImg.getWidth();
        int tileH = bgImg.getHeight();
        for (int row = 0; row < bh / tileH + 1; row++) {
            for (int col = 0; col < bw / tileW + 1; col++) {
                g.drawImage(bgImg, bx + col * tileW, by + row * tileH, 20);
            }
        }
        OverlayDrawer.resetClip(g);
        for (int i = 0; i < pad; i++) {
            g.setColor(6247236);
            g.drawRect(bx - i, by - i, bw + i * 2, bh + i * 2);
        }
        g.setColor(12169637);
        g.drawLine(bx - pad, by - pad, bx - pad, by + pad * 2 + bh - pad);
        g.drawLine(bx - pad, by - pad, bx + bw + pad * 2 - pad, by - pad);
        g.drawLine(bx + 1, by + bh - 1, bx + bw - 1, by + bh - 1);
        g.drawLine(bx + bw - 1, by + 1, bx + bw - 1, by + bh - 2);
        g.setColor(1709586);
        g.drawLine(bx + 1, by + 1, bx + bw - 2, by + 1);
        g.drawLine(bx + 1, by + 1, bx + 1, by + bh - 2);
        g.drawLine(bx + bw + pad * 2 - pad, by - pad, bx + bw + pad * 2 - pad, by + pad * 2 + bh - pad);
        g.drawLine(bx - pad, by + pad * 2 + bh - pad, bx + bw + pad * 2 - pad, by + pad * 2 + bh - pad);
    }

    /**
     * arrowImage holds four square frames side by side, each a quarter of its width.
     */
    private void drawSideIcon(Graphics g, int x, int y, byte frame) {
        byte iconSize = (byte) (arrowImage.getWidth() / 4);
        g.setClip(x, y, iconSize, iconSize);
        g.drawImage(arrowImage, x - frame * iconSize, y, 0);
        OverlayDrawer.resetClip(g);
    }

    /**
     * Stops sound, resets the menu selection and enters loading state -1. Because reloadPending is
     * cleared here, the load waits until drawLoadingBar has painted a frame.
     */
    public final void requestLoad(byte target) {
        if (sound != null) {
            sound.stop();
        }
        selectedIndex = 0;
        reloadPending = false;
        pendingLoad = target;
        setState((byte) -1);
    }

    /**
     * Does nothing unless reloadPending is set, so it can be called every frame. If a case throws,
     * reloadPending stays set and the same load is tried again on the next call.
     */
    public final void loadResources() {
        if (!reloadPending) {
            return;
        }
        try {
            switch (pendingLoad) {
                // First load after the splash. It drops the splash images, loads the shared UI
                // images and nine music tracks, and shows the sound prompt. Track 0 plays during
                // the intro, track 1 in the menu and track 2 as the settings sound.
                case -1:
                    splashImages = null;
                    System.gc();
                    font = IMidlet.getFontInstance();
                    iconImage = Image.createImage("/res/icon.png");
                    hpImage = Image.createImage("/res/hp.png");
                    rowImage = Image.createImage("/res/r.png");
                    rowHighlight = Image.createImage("/res/r1.png");
                    numberImage = Image.createImage("/res/nums.png");
                    uiImage = Image.createImage("/res/ui.png");
                    uiAltImage = Image.createImage("/res/ui0.png");
                    alphaImage = Image.createImage("/res/alpha1.png");
                    buttonImage = Image.createImage("/res/botton.png");
                    selectImage = Image.createImage("/res/select.png");
                    arrowImage = Image.createImage("/res/arrow.png");
                    cursorImage = Image.createImage("/res/arrow.png");
                    itemImage = Image.createImage("/res/item.png");
                    boxImage = Image.createImage("/res/box.png");
                    goodsImage = Image.createImage("/res/goods.png");
                    phoneImage = Image.createImage("/res/phone.png");
                    sound = new SoundManager(new String[]{"/res/sound/cg.mid", "/res/sound/main.mid",
                            "/res/sound/open.mid", "/res/sound/boss.mid", "/res/sound/at.mid", "/res/sound/win.mid",
                            "/res/sound/tip.mid", "/res/sound/lose.mid", "/res/sound/get.mid"},
                            new int[][]{{0, 0, 0}, {1, 0, 0}, {2, 0, 0}, {3, 0, 0}, {4, 0, 0}, {5, 0, 0},
                                    {6, 0, 0}, {7, 0, 0}, {8, 0, 0}},
                            new boolean[]{true, true, false, true, false, false, false, false, false, false}, false);
                    setState((byte) 0);
                    break;
                // Loads the intro. cg.png is kept in phoneImage for the animation, which runs in
                // state 4 with track 0.
                case 1:
                    phoneImage = null;
                    bannerBgImage = Image.createImage("/res/banner1.png");
                    bannerImage = Image.createImage("/res/banner.png");
                    phoneImage = Image.createImage("/res/cg.png");
                    cgPlayer = new Animation("/res/cg.dat", phoneImage);
                    fader = new ScreenFader(0, 240, 320);
                    setState((byte) 4);
                    menuImage = Image.createImage("/res/menu.png");
                    playSound((byte) 0, -1);
                    break;
                // Frees the intro objects and reloads any menu images released earlier before
                // entering the menu.
                case 2:
                    fader = null;
                    phoneImage = null;
                    if (cgPlayer != null) {
                        cgPlayer.releaseImage();
                        cgPlayer = null;
                    }
                    System.gc();
                    if (bannerImage == null) {
                        bannerBgImage = Image.createImage("/res/banner1.png");
                        bannerImage = Image.createImage("/res/banner.png");
                    }
                    if (menuImage == null) {
                        menuImage = Image.createImage("/res/menu.png");
                    }
                    if (titleImages == null) {
                        titleImages = new Image[]{Image.createImage("/res/title0.png"),
                                Image.createImage("/res/title1.png"), Image.createImage("/res/title2.png")};
                    }
                    setState((byte) 1);
                    playSound((byte) 1, -1);
                    break;
                // Story setup: bossImage, a fade starting from alpha 255, and story counters reset
                // to the first page.
                case 3:
                    if (fader == null) {
                        fader = new ScreenFader(0, 240, 320);
                    }
                    menuImage = null;
                    System.gc();
                    bossImage = Image.createImage("/res/bosst.png");
                    fader.setFade(25, 0, 225);
                    fader.fadeAlpha = 255;
                    titleYOffset = 320;
                    battleStep = 0;
                    textIndex = 0;
                    textStarted = false;
                    setState((byte) 9);
                    break;
                // Map setup. Menu confirm sets progressLevel to 0 first, which gives -1 and is
                // clamped to 0. The selection starts at the last reachable node, and menu images
                // and sound players are freed before loading the map.
                case 4:
                case 6:
                    maxIndex = (byte) (GameState.progressLevel - 1);
                    if (resumeFromSaved) {
                        maxIndex = (byte) (game.getSavedLevel() - 1);
                    }
                    if (maxIndex < 0) {
                        maxIndex = 0;
                    }
                    selectedIndex = maxIndex;
                    releaseResources();
                    sound.releasePlayers();
                    System.gc();
                    loadStartScreen();
                    resumeFromSaved = false;
                    break;
                case 5:
                    game.startLevel((byte) (savedIndex + 1));
                    break;
                case 7:
                    releaseResources();
                    System.gc();
                    game.startNewGame();
                    break;
                default:
                    break;
            }
            // Reached only when the chosen case finished without an exception.
            reloadPending = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees the screen-specific images and the fader. The shared UI images loaded in load -1 stay.
     * drawTitleScreen and drawBackground skip null title images, and drawSelectItem reloads
     * selectImage.
     */
    private void releaseResources() {
        titleImages = null;
        if (fader != null) {
            fader.release();
        }
        fader = null;
        bossImage = null;
        listBgImage = null;
        bannerBgImage = null;
        bannerImage = null;
        menuImage = null;
        selectImage = null;
        System.gc();
    }

    /**
     * Callers pass -1 for the intro and menu tracks and 1 for the settings toggle sound.
     */
    public final void playSound(byte track, int repeats) {
        sound.play(track, repeats);
    }

    /**
     * Loads the map images, then reads "actieve". A value of 1 opens the map. For 0, GoSmsPage(0)
     * is called and the state stays -1, as it does for any other value. Since drawLoadingBar
     * re-arms reloadPending, load 4 then runs again on the next pass.
     */
    private void loadStartScreen() throws IOException {
        listBgImage = Image.createImage("/res/lbg.png");
        listIconImage = Image.createImage("/res/licon.png");
        int sc = Preferences.readInt("actieve", Preferences.activeDefault);
        System.out.println("ac : " + sc);
        if (sc == 0) {
            IMidlet.iMidlet.GoSmsPage(0);
            return;
        }
        if (sc == 1) {
            setState((byte) 11);
        }
    }
}
