import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas and its loop: a steady frame rate, each frame driving MainScreen (or the SMS
 * page on top of it) with that frame's keys. It also keeps the save record, the number of
 * unlocked levels in RMS record "save".
 */
public class GameState extends Canvas implements Runnable {
    public static final int FRAME_MILLIS = 66;
    private static final String SAVE_NAME = "save";
    public static MainScreen mainScreen;
    /** The game whose level runs. */
    public static GameState activeGame;
    /** This build keeps a save record, and its menu offers to delete it. */
    public static boolean hasSave = true;
    /** The save record's bytes, null without one. */
    public static byte[] saveData;
    /** The level's own fader. */
    public static ScreenFader levelFader;
    /** The number of unlocked levels. */
    public static int progressLevel;
    public static int noticeDelay;
    public static int quickPassGranted;
    /** The level's units: the hero first, then the enemies. */
    public Unit[] units = new Unit[0];
    public volatile boolean running = true;
    /** The level's screens: OPENING, INFO, START, TURN, NOTICE, PASS, WON, GAINS, POPUP, QQ, LOST, REVIVE, REPLAY. */
    public static final int OPENING = 0, INFO = 1, START = 2, TURN = 3, NOTICE = 4, PASS = 5, WON = 6, GAINS = 7,
            POPUP = 8, LOST = 9, REVIVE = 10, REPLAY = 11, QQ = 12;
    /** Command ids: they index commandNames for the names and icon.png for the icons. */
    public static final byte CMD_ATTACK = 2, CMD_POTION = 3, CMD_PASS = 5;
    private static final byte ENEMY_ICON = 7;
    private static final int HERO_ATTACK = 50;
    private static final int MAX_EXP = 40;
    private static final int NOTICE_FRAMES = 8;
    private static final String HERO_NAME = "\u52c7\u8005";
    public boolean inLevel;
    public boolean paused;
    public int step;
    public byte level;
    public int potions = 2;
    private int turn;
    private int exp;
    private int brightStones;
    private byte[] gains;
    private String notice;
    private Image heroImage;
    private final IMidlet midlet;

    public GameState(IMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        saveData = Preferences.accessBytes(false, SAVE_NAME, null);
        mainScreen = new MainScreen(this);
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long wait = FRAME_MILLIS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame. */
    protected void paint(Graphics g) {
        KeyState.nextFrame();
        if (gameSms.showSms) {
            if (KeyState.rawKey() != 0) {
                midlet.keyPressedSmsPage(KeyState.rawKey());
            }
            if (gameSms.showSms) {
                midlet.drawSmsPage(g);
                return;
            }
            // The page closed on this key, which the screen underneath must not take too.
            KeyState.nextFrame();
        }
        if (inLevel && !paused) {
            drawLevel(g);
        } else {
            if (inLevel && mainScreen.state == -1) {
                // The pause menu left the level through a load.
                inLevel = false;
            }
            if (inLevel) {
                drawScene(g);
            }
            mainScreen.loadResources();
            mainScreen.drawState(g);
            if (mainScreen.state == 1) {
                // The tip scrolls across the menu just under the banner.
                gameSms.showScrollText(g, mainScreen.bannerImage.getHeight() / 2 + mainScreen.bannerBgImage.getHeight()
                        + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(), 240);
            }
            mainScreen.handleKeys();
        }
        mainScreen.drawBottomBar(g);
        MainScreen.advanceTick();
    }

    protected void keyPressed(int keyCode) {
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            // not a game key
        }
        KeyState.press(keyCode, action);
    }

    protected void showNotify() {
        mainScreen.onResume();
    }

    /** Stops the loop and ends the MIDlet. */
    public void confirmExit() {
        running = false;
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }

    /** A save record exists. */
    public static boolean isUnlocked() {
        return saveData != null;
    }

    public static void clearSave() {
        Preferences.accessBytes(true, SAVE_NAME, null);
        saveData = null;
    }

    /** A new game over a record: the record and the progress are cleared. */
    public static void resetGame() {
        clearSave();
        progressLevel = 0;
    }

    /** The number of unlocked levels in the save record, 0 without one. */
    public int getSavedLevel() {
        return saveData == null ? 0 : saveData[0];
    }

    static void writeSave(int levels) {
        saveData = Preferences.accessBytes(true, SAVE_NAME, new byte[]{(byte) levels});
    }

    /** After the story: one level unlocked and saved, then level 1 through load 5. */
    public void startNewGame() {
        progressLevel = 1;
        writeSave(progressLevel);
        mainScreen.enterProgress();
    }

    /** Sets up level: the hero and (level + 2) / 3 enemies, all at full HP, then its opening. */
    public void startLevel(byte level) {
        this.level = level;
        activeGame = this;
        if (getSavedLevel() > progressLevel) {
            progressLevel = getSavedLevel();
        }
        units = new Unit[1 + (level + 2) / 3];
        units[0] = new Unit(0, HERO_ATTACK);
        for (int i = 1; i < units.length; i++) {
            units[i] = new Unit(1, level / 3 + 2);
        }
        levelFader = new ScreenFader(0, 240, 320);
        levelFader.setFade(25, 0, 255);
        levelFader.fadeAlpha = 255;
        try {
            if (heroImage == null) {
                heroImage = Image.createImage("/res/hero.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mainScreen.setSpeaker(MainScreen.texts[ByteTables.levelOpenings[(level - 1) % ByteTables.levelOpenings.length]],
                HERO_NAME, heroImage);
        turn = 0;
        step = OPENING;
        paused = false;
        inLevel = true;
        mainScreen.playSound((byte) 4, -1);
    }

    /** Applies a command of the turn: attack the sub-th living enemy, drink a potion, or ask for a quick pass. */
    public void useItem(byte command, byte sub) {
        Unit hero = units[0];
        String text;
        if (command == CMD_PASS) {
            step = PASS;
            IMidlet.iMidlet.GoSmsPage(5);
            return;
        }
        if (command == CMD_POTION) {
            potions--;
            hero.hp = Math.min(100, hero.hp + 50);
            text = MainScreen.texts[68];
        } else {
            Unit target = livingEnemy(sub < 0 ? 0 : sub);
            target.hp = Math.max(0, target.hp - hero.attack);
            text = MainScreen.texts[target.hp == 0 ? 65
                    : ByteTables.attackLines[turn % ByteTables.attackLines.length]];
        }
        int damage = 0;
        if (Preferences.wudiBought != 3) {
            for (int i = 1; i < units.length; i++) {
                if (units[i].hp > 0) {
                    damage += units[i].attack;
                }
            }
        }
        if (damage > 0) {
            hero.hp = Math.max(0, hero.hp - damage);
            text += "\n" + MainScreen.texts[67] + " -" + damage;
        }
        turn++;
        notice = text;
        noticeDelay = NOTICE_FRAMES;
        step = NOTICE;
    }

    /** Back from the pause menu to the level. */
    public void resumeGame() {
        paused = false;
    }

    private Unit livingEnemy(int n) {
        for (int i = 1; i < units.length; i++) {
            if (units[i].hp > 0 && n-- == 0) {
                return units[i];
            }
        }
        return null;
    }

    private int livingEnemies() {
        int count = 0;
        while (livingEnemy(count) != null) {
            count++;
        }
        return count;
    }

    private byte[] items() {
        return new byte[]{(byte) potions};
    }

    /** The level's backdrop, also under the pause menu. */
    private void drawScene(Graphics g) {
        OverlayDrawer.resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        mainScreen.drawTopBar(g);
    }

    private void newTurn() {
        step = TURN;
        mainScreen.subIndex = 0;
        mainScreen.setChoices(new boolean[]{true, true, true});
    }

    private void leave(int load) {
        inLevel = false;
        mainScreen.requestLoad((byte) load);
    }

    /** One frame of the level's screens, in the order of step. */
    private void drawLevel(Graphics g) {
        MainScreen m = mainScreen;
        Unit hero = units[0];
        boolean ok = KeyState.isPressed(65536) || KeyState.isPressed(262144);
        drawScene(g);
        switch (step) {
            case OPENING:
                m.drawExpBar(g, exp, MAX_EXP, items());
                m.drawSpeakerBox(g);
                if (TextUtil.hasMoreText()) {
                    m.drawCursor(g);
                }
                OverlayDrawer.resetClip(g);
                levelFader.drawFade(g, 0, 0, 0);
                if (m.canAdvance()) {
                    m.resetSlide();
                    step = Preferences.wudiBought == 3 ? INFO : START;
                }
                break;
            case INFO:
                if (m.drawInfoPanel(g)) {
                    step = START;
                }
                break;
            case START:
                m.drawBattleStart(g);
                if (ok) {
                    newTurn();
                }
                break;
            case TURN: {
                m.drawPlayerPanel(g, heroImage, hero.hp, 100, exp, MAX_EXP, 100, hero.attack, brightStones,
                        items());
                byte[] enemyIcons = new byte[livingEnemies()];
                for (int i = 0; i < enemyIcons.length; i++) {
                    enemyIcons[i] = ENEMY_ICON;
                }
                m.drawChoiceList(g, new byte[]{CMD_ATTACK, CMD_POTION, CMD_PASS},
                        new boolean[]{true, potions > 0, true}, new byte[][]{enemyIcons, null, null},
                        new boolean[]{true, true, true});
                m.setLabels("OK", "BACK");
                if (KeyState.isPressed(131072)) {
                    paused = true;
                    m.enterBattle();
                } else {
                    m.handleChoiceKeys();
                }
                break;
            }
            case NOTICE:
                m.drawExpBar(g, exp, MAX_EXP, items());
                m.drawNotice(g, notice);
                if (noticeDelay > 0) {
                    noticeDelay--;
                } else if (ok) {
                    if (livingEnemies() == 0) {
                        win();
                    } else if (hero.hp <= 0) {
                        m.resetSlide();
                        m.playSound((byte) 7, 1);
                        step = LOST;
                    } else {
                        newTurn();
                    }
                }
                break;
            case PASS:
                if (quickPassGranted == 1) {
                    quickPassGranted = 0;
                    win();
                } else {
                    newTurn();
                }
                break;
            case WON:
                m.drawExpBar(g, exp, MAX_EXP, items());
                if (m.drawCenterMessage(g, (byte) 0)) {
                    m.resetSlide();
                    step = GAINS;
                }
                break;
            case GAINS:
                if (m.drawStatGainPanel(g, gains)) {
                    step = POPUP;
                }
                break;
            case POPUP:
                m.drawGainPopup(g, MainScreen.texts[ByteTables.commandNames[CMD_POTION]], "x1", CMD_POTION);
                m.setLabels("OK", null);
                if (ok) {
                    potions++;
                    if (m.isProgressDone()) {
                        progressLevel = Math.min(level + 1, 10);
                        writeSave(progressLevel);
                    }
                    gameSms.gameScore = hero.hp;
                    midlet.goQQPage();
                    step = QQ;
                }
                break;
            case QQ: {
                // The QQ score page: raw keys edit the digits, fire submits, the right soft key skips.
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                midlet.drawQQPage(g);
                midlet.drawSoftKeyLabel(g, null, "\u8fd4\u56de");
                int key = KeyState.rawKey();
                if (gameSms.enterQQ || key == -22) {
                    // Skipped, or sent and its SMS page closed again.
                    gameSms.enterQQ = false;
                    leave(6);
                } else if (key != 0) {
                    midlet.keyPressedQQPage(key);
                    midlet.keyPressedUpdataPage(key);
                }
                break;
            }
            case LOST:
                m.drawExpBar(g, exp, MAX_EXP, items());
                if (m.drawCenterMessage(g, (byte) 1)) {
                    step = REVIVE;
                    IMidlet.iMidlet.GoSmsPage(4);
                }
                break;
            case REVIVE:
                m.resetSlide();
                if (hero.hp > 0) {
                    newTurn();
                } else {
                    step = REPLAY;
                }
                break;
            default: {
                byte choice = m.drawChoicePanel(g);
                if (choice == 0) {
                    leave(5);
                } else if (choice == 1) {
                    leave(2);
                }
                break;
            }
        }
    }

    /** Every enemy down, or a bought quick pass: the gains this level gives. */
    private void win() {
        gains = new byte[]{(byte) (level * 10), (byte) (level * 2), (byte) level};
        exp = (exp + gains[0]) % MAX_EXP;
        brightStones += gains[1];
        mainScreen.resetSlide();
        mainScreen.playSound((byte) 5, 1);
        step = WON;
    }
}
