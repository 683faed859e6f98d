/*
 * Runs the whole game on one canvas: a worker thread ticks about every 50 ms, drains the key
 * presses queued by the UI thread, advances the integer state machine and repaints. Both update
 * and paint hold the Game.class lock, so a screen is never drawn from half-changed state. Timed
 * screens compare the current time with stateStart, which setState records. Races and mini-games
 * load through startLoading, which runs one Track.loadResource step per tick and then switches to
 * afterLoad. A finished race's rankings flow through leaveRace and finishMiniGame into the
 * high-score list, or into cup points and money during a championship.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas: a 20-tick loop, the keys, the state machine and the race, championship and
 * mini-game bookkeeping. Track draws every screen from the static state kept here.
 */
public final class Game extends Canvas implements Runnable {
    // Start-up and menu states.
    static final int LOGO = 0;
    static final int SPLASH = 1;
    static final int LOADING = 2;
    static final int SOUND_QUESTION = 3;
    static final int EXIT_QUESTION = 4;
    static final int MENU = 5;
    static final int TOO_MANY_OBJECTS = 6;
    static final int RACE_SETUP = 7;
    static final int RACE_SETUP2 = 8;
    static final int HIGH_SCORES = 9;
    static final int RESULTS = 10;
    static final int CONTROLS = 11;
    static final int ABOUT = 12;
    static final int SUBMENU = 13;
    static final int UPGRADES = 14;
    static final int NEW_CUP_QUESTION = 15;
    static final int OPTIONS = 16;
    static final int TEXT = 20;
    static final int CUP_TIMES = 24;
    static final int CUP_POINTS = 25;
    static final int CUP_TOTALS = 26;
    static final int CUP_SETUP = 30;
    static final int CUP_INTRO = 31;
    static final int CUP_MENU = 32;
    static final int CUP_MAP = 33;
    static final int CREDITS = 34;
    static final int CUP_END = 35;
    // Race states: countdown, in-race help, in-race menu, the confirmations, racing, finished.
    static final int COUNTDOWN = 60;
    static final int RACE_HELP = 61;
    static final int RACE_MENU = 62;
    static final int CONFIRM_RESTART = 63;
    static final int CONFIRM_MENU = 64;
    static final int CONFIRM_EXIT = 65;
    static final int CONFIRM_EXIT_MINI = 66;
    /**
     * Mini-game states are raw numbers between 40 and 57, in blocks that start at the countdown
     * startGame picks: 40 to 42 launch, 43 to 46 braking, 47 to 50 drag, 51 to 54 zigzag, 55 to 57
     * mini circuit. The countdown moves to state + 1 for play, and isResultState lists the result
     * pages.
     */
    static final int RACING = 68;
    static final int FINISHED = 67;
    /**
     * Entered only through hideNotify; a fire press restores pausedState.
     */
    static final int PAUSED = 99;

    // Key actions.
    static final int K_UP = 1;
    /**
     * action returns 0 for a key it cannot map, and no K_ constant uses 0, so setHeld ignores such
     * keys and most states ignore them as well.
     */
    static final int K_DOWN = 2;
    static final int K_LEFT = 3;
    static final int K_RIGHT = 4;
    static final int K_FIRE = 5;
    static final int K_SOFT_LEFT = 6;
    static final int K_SOFT_RIGHT = 7;
    static final int K_STAR = 8;

    // Menu entry kinds (indexes into texts).
    static final int E_SOUND_ON = 8;
    static final int E_SOUND_OFF = 9;
    static final int E_OPTIONS = 10;
    static final int E_RECORDS = 12;
    static final int E_HIGH_SCORES = 15;
    static final int E_QUICK_RACE = 17;
    static final int E_CHAMPIONSHIP = 18;
    static final int E_MINI_GAMES = 19;
    static final int E_SCORES = 20;
    static final int E_CONTINUE_CUP = 21;
    static final int E_HELP = 22;
    static final int E_STEERING = 23;
    static final int E_VIBRATION_ON = 24;
    static final int E_VIBRATION_OFF = 25;
    static final int E_HOW_TO_PLAY = 26;
    static final int E_ABOUT = 27;
    static final int E_CREDITS = 29;
    /**
     * Entry kinds also index texts, which is why these numbers are sparse and not in order.
     */
    static final int E_CONTROLS = 54;
    static final int E_NEXT_RACE = 37;
    static final int E_UPGRADES = 38;
    static final int E_QUIT_CUP = 40;
    static final int E_EXIT = 48;
    static final int E_ACCELERATION = 58;
    /**
     * Five consecutive kinds, 68 to 72, stand for the five mini-games; select maps kind -
     * E_MINI_FIRST + 2 to view types 2 to 6.
     */
    static final int E_MINI_FIRST = 68;
    static final int E_BRAKES = 194;
    /** texts index of the player's name, then of ten riders' names. */
    static final int T_PLAYER = 107;
    static final int T_RIDERS = 108;
    /**
     * texts indexes used as race-menu labels and as the help dialog body.
     */
    static final int T_HELP_BODY = 4;
    static final int T_CONTINUE = 5;
    static final int T_RESTART = 6;
    static final int T_MAIN_MENU = 14;

    /** Points by place, and prize money by place, in a championship race. */
    static final int[] POINTS = {20, 15, 12, 10, 8, 6};
    /**
     * Both tables have six entries, one for each row of rankings in a cup race (player plus five
     * karts). For example, third place (row 2) earns 12 points and 150 money.
     */
    static final int[] PRIZES = {300, 200, 150, 100, 60, 30};
    /** Steps of a race's loading: the map, the map buffer, then startGame. */
    static final byte[][] RACE_STEPS = {{0, 4}, {2, 4}, {1, 4}};

    /**
     * The player's bike, recreated by initRace for every race and mini-game.
     */
    public static Car car;
    public static Kart[] karts = new Kart[0];
    public static Menu menu;
    public static String[] texts;
    public static String[] labels;
    public static String[][] scoreTable;
    /**
     * One row for each championship race, in order; startCupRace reads laps at lapsColumn (1), and
     * a non-zero value at bonusColumn (2) enables bonuses. nextTrack ends the cup after the last
     * row.
     */
    public static int[][] mapIds = {{0, 3, 1}, {1, 3, 0}, {2, 4, 1}, {3, 4, 0}};
    /**
     * One row for each finishing place: [0] is the rider id (-1 the player, a kart index
     * otherwise, -2 a free row) and [1] the time in ticks, or -1 when placed by fillRankings.
     */
    public static int[][] rankings = new int[0][2];
    /**
     * For each rank row, the id of a rider knocked out there, or -2; fillRankings moves these
     * riders into their rows.
     */
    public static int[] eliminated = new int[1];
    /**
     * Championship difficulty and gearbox choices, indexes into scoreTable rows optionBase + 1 and
     * optionBase + 2.
     */
    public static int[] optionValues = new int[2];
    public static int[] recordList = new int[0];
    public static int[] scoreList = new int[0];
    /**
     * The chosen index for each scoreTable row of the quick-race set-up; buildTables sets the
     * defaults.
     */
    public static int[] selections = new int[8];
    public static int[] stats = new int[17];
    public static long animTime;
    public static long currentTime;
    public static long flashStart;
    public static long introStart;
    public static long goodShiftStart;
    public static long startTime;

    public static boolean running;
    public static boolean tournament;
    public static boolean survivalMode;
    public static boolean knockoutMode;
    public static boolean timeTrial;
    public static boolean achievementsEnabled;
    public static boolean canNext;
    public static boolean canSelect;
    public static boolean confirmed;
    public static boolean goodShift;
    public static boolean gatePassed;
    public static boolean hideNextKey;
    public static boolean miniGamePassed;
    public static boolean missionComplete;
    public static boolean showRating;
    public static boolean showRecords;
    public static boolean showSkidMarks;
    public static boolean showTrails;
    public static boolean speedLinesOn;
    static boolean vibration = true;
    static boolean debug;

    /**
     * The current screen or phase; change it through setState so that stateStart and flashStart
     * follow it.
     */
    public static int state = LOGO;
    /**
     * Ticks since startGame; play counts it only while the race is neither frozen nor on a result
     * page.
     */
    public static int tick;
    public static int keyCode;
    public static int viewType;
    public static int gameMode;
    public static int kartCount;
    public static int lapCount;
    public static int difficulty;
    public static int timeLeft;
    public static int survivalTime;
    public static int stageTime;
    public static int distanceTime;
    public static int raceTime;
    /**
     * Progress of the running load: steps done, out of loadTotal steps in loadSteps.
     */
    public static int loadedCount;
    public static int loadTotal = 1;
    public static int dialogState;
    public static int labelCursor;
    public static int volume = 60;
    /**
     * Cursor over the set-up rows: 0 to 4 on the first page, 5 and 6 on the second.
     */
    public static int rowSelect;
    /**
     * Row numbers of scoreTable: mode 0, track 1, difficulty 5, gearbox 6 and map length 7.
     */
    public static int modeRow;
    public static int trackRow = 1;
    public static int lengthRow = 7;
    public static int trackIndex;
    public static int mapColumn;
    public static int lapsColumn = 1;
    public static int bonusColumn = 2;
    public static int optionIndex;
    /**
     * Base row for the cup options: optionValues[0] uses row 5 and optionValues[1] row 6.
     */
    public static int optionBase = 4;
    public static int difficultyRow = 5;
    public static int gearboxRow = 6;
    /**
     * Championship money. Race prizes, bonuses and mini-game scores add to it, and upgrades take
     * from it. shownBalance copies it on the upgrades screen.
     */
    public static int balance;
    public static int shownBalance;
    public static int brakeSetting;
    /**
     * The bike's own level in each upgrade, added to the bought setting by upgradeLevel.
     */
    public static int brakeBonus = 5;
    public static int steerSetting;
    public static int steerBonus = 5;
    public static int accelSetting;
    public static int accelBonus = 5;
    public static int launchScore;
    public static int brakingScore;
    public static int dragScore;
    public static int circuitScore;
    public static int zigzagScore;
    /**
     * Geometry of the launch gauge: the needle runs between graphY and graphBottom, moving barStep
     * / 3 pixels a tick, and launch measures the hit against a spot made from barGap and barStep.
     */
    public static int graphY = 60;
    public static int graphHeight = 240;
    public static int graphBottom = 300;
    public static int needleY = 300;
    public static int barStep = 30;
    public static int barGap = 40;
    /**
     * 0, 1 or 2, set by launch or by the launch timeout.
     */
    public static int launchRating;
    public static int skyY;
    public static int bigCloudX = 40;
    public static int bigCloudY;
    public static int cloudOffsetX = 220;
    public static int cloudOffsetY;
    public static int mountainOffsetX;
    public static int mountainOffsetY;
    public static int fenceOffsetX;
    public static int fenceOffsetY;
    public static int roadOffsetX;
    public static int roadOffsetY;
    public static int bikeY;
    public static int bikeShape;

    private static Game instance;
    private static MIDlet midlet;
    private static Track track;
    private static Thread thread;
    private static volatile boolean alive;
    /**
     * Time in milliseconds that the current state began; LOGO and SPLASH compare against it, and a
     * key press there sets it to 0 to end the wait at once.
     */
    private static long stateStart;
    /**
     * Resource steps of the running load, each a pair of byte arguments for Track.loadResource,
     * with the state to enter after them.
     */
    private static byte[][] loadSteps;
    private static int afterLoad;
    /**
     * The state to return to from the race menu, its confirmations, or the too-many-objects
     * screen.
     */
    private static int resumeState;
    private static int pausedState;
    private static Menu rootMenu;
    private static Menu cupMenu;
    /**
     * Ring buffer of key actions written by keyPressed and read by nextKey. One slot always stays
     * empty to tell full from empty, so it holds at most 15 keys, and presses beyond that are
     * dropped.
     */
    private static final int[] keyQueue = new int[16];
    private static int keyHead;
    private static int keyTail;
    /**
     * Keys held down right now, set and cleared on the UI thread; steer and the mini-games read
     * them every tick.
     */
    private static boolean holdUp;
    private static boolean holdDown;
    private static boolean holdLeft;
    private static boolean holdRight;
    private static boolean holdFire;
    private static int startX;
    private static int startY;
    private static int startHeading;
    private static int transmission;
    private static boolean cupInProgress;
    /**
     * Cup totals and the last race's gains, indexed by rider id + 1: the player at 0 and karts 0
     * to 4 at 1 to 5.
     */
    private static int[] cupPoints = new int[6];
    private static int[] cupGained = new int[6];
    /**
     * The player's bonus points in the current cup round; creditBonuses adds to it, and
     * finishMiniGame moves it into cupGained[0].
     */
    private static int playerExtra;
    /**
     * Start direction of the launch needle: -1 lowers needleY, moving it up the gauge.
     */
    private static int gaugeDirection = -1;
    private static int distance;
    private static int lastGate;
    /**
     * Best place reached so far, from 0. Starting at 99 lets the first finished quick race set
     * recordList, and later races replace it only when they place equal or better.
     */
    private static int recordPlace = 99;
    /**
     * Entries of {rider id, score, ticks}; prepareScores picks the best five.
     */
    private static final Vector highScores = new Vector();

    /**
     * The texts must load before buildTables, because its option rows and menus read texts. The
     * thread starts last, after the LOGO state is set, so the first tick finds a complete state.
     */
    public Game(MIDlet owner) {
        instance = this;
        midlet = owner;
        setFullScreenMode(true);
        track = new Track(this);
        loadTexts();
        buildTables();
        // The first screens draw these before the loading bar runs.
        Track.loadResource((byte) 1, (byte) 1);
        // Five sample high scores for riders 0 to 4: scores 500 down to 180 in steps of 80, and
        // times 2400 up to 3200 ticks.
        Track.loadResource((byte) 0, (byte) 1);
        Track.loadResource((byte) 3, (byte) 1);
        Track.loadResource((byte) 6, (byte) 1);
        for (int rider = 0; rider < 5; rider++) {
            highScores.addElement(new int[] {rider, 500 - rider * 80, 2400 + rider * 200});
        }
        setState(LOGO);
        alive = true;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Only clears the flag; the loop in run ends at its next check, after its current tick.
     */
    void stop() {
        alive = false;
    }

    /** Reads the strings, one a line, with \n standing for a line break. */
    private static void loadTexts() {
        // Each line of texts.txt becomes one entry, so a text's index is its line number from 0.
        // An empty line still takes an index, a '\r' is dropped so CRLF files read the same, and a
        // last line without a newline is kept. If reading fails, texts keeps the lines read before
        // the failure.
        Vector lines = new Vector();
        try {
            InputStream in = Game.class.getResourceAsStream("/texts.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n') {
                    lines.addElement(Trig.replace(line.toString(), "\\n", "\n"));
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                lines.addElement(Trig.replace(line.toString(), "\\n", "\n"));
            }
            reader.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    /** The option rows of the set-up screens; rows 1 and 7 are the maps' names and lengths. */
    private static void buildTables() {
        // Each row lists the choices of one set-up row, and selections holds the index chosen in
        // each. The lap and rider rows hold "1" to "5", and startQuickRace adds 1 to the chosen
        // index.
        scoreTable = new String[][] {
            {texts[49], texts[50], texts[52], texts[53]},
            {texts[90], texts[91], texts[92], texts[93]},
            {"1", "2", "3", "4", "5"},
            {"1", "2", "3", "4", "5"},
            {texts[46], texts[47]},
            {texts[100], texts[101], texts[104]},
            {texts[171], texts[172]},
            {texts[173], texts[174], texts[175], texts[176]}
        };
        // Defaults: index 2 on the lap and rider rows gives 3 laps and 3 rivals; row 4 at 1
        // enables bonuses; row 5 starts at its second difficulty.
        selections[2] = 2;
        selections[3] = 2;
        selections[4] = 1;
        selections[5] = 1;
        // The upgrades entry has children, but select treats it as an action, so the cup menu
        // stays in CUP_MENU while it shows them.
        cupMenu = new Menu(-1, new Menu[] {new Menu(E_NEXT_RACE),
            new Menu(E_UPGRADES, new Menu[] {new Menu(E_BRAKES), new Menu(E_STEERING), new Menu(E_ACCELERATION)}),
            new Menu(E_QUIT_CUP)});
        buildRootMenu();
        menu = rootMenu;
        labels = new String[0];
    }

    /**
     * Built again by each showMainMenu, so the continue-cup entry shows only while cupInProgress,
     * and the sound and vibration entries start in their current state.
     */
    private static void buildRootMenu() {
        Vector entries = new Vector();
        if (cupInProgress) {
            entries.addElement(new Menu(E_CONTINUE_CUP));
        }
        entries.addElement(new Menu(E_QUICK_RACE));
        entries.addElement(new Menu(E_CHAMPIONSHIP));
        Menu[] minis = new Menu[5];
        for (int i = 0; i < 5; i++) {
            minis[i] = new Menu(E_MINI_FIRST + i);
        }
        entries.addElement(new Menu(E_MINI_GAMES, minis));
        entries.addElement(new Menu(E_SCORES, new Menu[] {new Menu(E_HIGH_SCORES), new Menu(E_RECORDS)}));
        entries.addElement(new Menu(E_OPTIONS, new Menu[] {new Menu(Sound.enabled ? E_SOUND_ON : E_SOUND_OFF),
            new Menu(vibration ? E_VIBRATION_ON : E_VIBRATION_OFF)}));
        entries.addElement(new Menu(E_HELP, new Menu[] {new Menu(E_HOW_TO_PLAY), new Menu(E_CONTROLS),
            new Menu(E_ABOUT), new Menu(E_CREDITS)}));
        entries.addElement(new Menu(E_EXIT));
        Menu[] all = new Menu[entries.size()];
        entries.copyInto(all);
        rootMenu = new Menu(-1, all);
    }

    // ---------------------------------------------------------------- loop and keys

    public void run() {
        // Each pass runs one tick under the lock and then repaints. serviceRepaints waits for
        // paint to finish before the sleep. The sleep fills the rest of a 50 ms frame (20 ticks a
        // second) but lasts at least 5 ms, even when a tick runs long. An exception in a tick is
        // printed and the loop goes on; an interrupt ends the thread.
        while (alive) {
            long start = System.currentTimeMillis();
            try {
                synchronized (Game.class) {
                    update();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            repaint();
            serviceRepaints();
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    /**
     * Runs on the UI thread. The held flag changes at once for steering, while the action joins
     * the queue for update, so no press is lost between ticks. The raw code stays in keyCode.
     */
    public void keyPressed(int code) {
        keyCode = code;
        int key = action(code);
        setHeld(key, true);
        synchronized (keyQueue) {
            // The queue is full when advancing the tail would meet the head; the press is then
            // dropped, though its held flag is still set.
            if ((keyTail + 1) % keyQueue.length != keyHead) {
                keyQueue[keyTail] = key;
                keyTail = (keyTail + 1) % keyQueue.length;
            }
        }
    }

    /**
     * Releases change only the held flags; nothing is queued.
     */
    public void keyReleased(int code) {
        setHeld(action(code), false);
    }

    /**
     * Only the five movement and fire actions have held flags; soft keys and star are queue-only.
     */
    private static void setHeld(int key, boolean down) {
        switch (key) {
            case K_UP:
                holdUp = down;
                break;
            case K_DOWN:
                holdDown = down;
                break;
            case K_LEFT:
                holdLeft = down;
                break;
            case K_RIGHT:
                holdRight = down;
                break;
            case K_FIRE:
                holdFire = down;
                break;
            default:
                break;
        }
    }

    /**
     * Listed soft-key codes and the digit keys 2, 4, 5, 6 and 8 map directly, without the device's
     * game-action mapping. Any other code goes to getGameAction, which throws
     * IllegalArgumentException for a code that is not a valid key code; unmapped and invalid codes
     * both give 0.
     */
    private int action(int code) {
        switch (code) {
            case -6:
            case -21:
            case 21:
                return K_SOFT_LEFT;
            case -7:
            case -22:
            case 22:
                return K_SOFT_RIGHT;
            case KEY_NUM2:
                return K_UP;
            case KEY_NUM8:
                return K_DOWN;
            case KEY_NUM4:
                return K_LEFT;
            case KEY_NUM6:
                return K_RIGHT;
            case KEY_NUM5:
                return K_FIRE;
            case KEY_STAR:
                return K_STAR;
            default:
                break;
        }
        try {
            switch (getGameAction(code)) {
                case UP:
                    return K_UP;
                case DOWN:
                    return K_DOWN;
                case LEFT:
                    return K_LEFT;
                case RIGHT:
                    return K_RIGHT;
                case FIRE:
                    return K_FIRE;
                default:
                    return 0;
            }
        } catch (IllegalArgumentException ex) {
            return 0;
        }
    }

    /**
     * Returns -1 when the queue is empty, a value no action uses.
     */
    private static int nextKey() {
        synchronized (keyQueue) {
            if (keyHead == keyTail) {
                return -1;
            }
            int key = keyQueue[keyHead];
            keyHead = (keyHead + 1) % keyQueue.length;
            return key;
        }
    }

    /**
     * Called on the UI thread when the canvas is hidden, so it takes the same lock as update.
     * Logo, splash and loading keep running. A second call while paused does not overwrite
     * pausedState with PAUSED.
     */
    protected void hideNotify() {
        synchronized (Game.class) {
            if (state != PAUSED && state > LOADING) {
                pausedState = state;
                state = PAUSED;
            }
        }
    }

    /**
     * Drawing holds the lock, so update cannot change state halfway through a frame.
     */
    public void paint(Graphics g) {
        synchronized (Game.class) {
            try {
                paintState(g);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * In landscape only the notice is drawn, and update returns before reading keys, so the game
     * freezes and presses wait in the queue until the screen is portrait again.
     */
    private void paintState(Graphics g) {
        if (getWidth() > getHeight()) {
            Track.drawPortraitNotice(g);
            return;
        }
        switch (state) {
            case LOGO:
                Track.drawBlackScreen(g);
                Track.drawLogoScreen(g);
                break;
            case SPLASH:
                Track.drawSplashImage(g);
                break;
            case LOADING:
                Track.drawProgressBar(g);
                break;
            case SOUND_QUESTION:
                Track.drawSoundQuestion(g);
                break;
            case EXIT_QUESTION:
                Track.drawExitQuestion(g);
                break;
            case MENU:
                Track.drawMainMenu(g);
                break;
            case SUBMENU:
            case OPTIONS:
                Track.drawSubmenu(g);
                break;
            case TOO_MANY_OBJECTS:
                Track.drawTooManyObjects(g);
                break;
            case RACE_SETUP:
                Track.drawRaceSetup(g);
                break;
            case RACE_SETUP2:
                Track.drawRaceSettings(g);
                break;
            case HIGH_SCORES:
                Track.drawHighScores(g);
                break;
            case RESULTS:
                Track.drawRaceResults(g);
                break;
            case CONTROLS:
            case ABOUT:
                Track.drawHelpPage(g);
                break;
            case UPGRADES:
                Track.drawUpgradesScreen(g);
                break;
            case NEW_CUP_QUESTION:
                Track.drawNewCupQuestion(g);
                break;
            case TEXT:
                Track.drawBlackScreen(g);
                Track.drawTextScreen(g);
                break;
            case CUP_TIMES:
            case CUP_POINTS:
            case CUP_TOTALS:
                Track.drawResultsScreen(g);
                break;
            case CUP_SETUP:
                Track.drawChampionshipScreen(g);
                break;
            case CUP_INTRO:
                Track.drawIntroScreen(g);
                break;
            case CUP_MENU:
                Track.drawCupMenu(g);
                break;
            case CUP_MAP:
                Track.drawMapInfo(g);
                break;
            case CREDITS:
                Track.drawCreditsScreen(g);
                break;
            case CUP_END:
                Track.drawCreditsScreen(g);
                // The player's final cup standing is shown from 1, as standingOf counts from 0.
                Track.drawFrame(g, 60, 150, 240, 90);
                Track.fonts[0].draw(g, (texts[84] + " " + (standingOf(-1) + 1)).toCharArray(), 180, 195, Track.anchorCenter);
                break;
            case RACE_HELP:
                // The help text is drawn over the frozen race screen.
                drawPlay(g);
                Track.drawTextScreen(g);
                break;
            case RACE_MENU:
                Track.drawRaceMenu(g);
                break;
            case CONFIRM_RESTART:
            case CONFIRM_MENU:
            case CONFIRM_EXIT:
            case CONFIRM_EXIT_MINI:
                Track.drawConfirmation(g);
                break;
            case PAUSED:
                Track.drawPauseScreen(g);
                break;
            default:
                // Covers the countdown, racing and finished states and the raw mini-game states 40
                // to 57.
                drawPlay(g);
                break;
        }
        if (debug) {
            DebugOverlay.drawStats(g, getWidth(), getHeight());
        }
    }

    /** The race or mini-game screen of the current view. */
    private static void drawPlay(Graphics g) {
        // View types 0 and 1 (quick and cup race) share the race screen; 2 to 6 are the
        // mini-games.
        switch (viewType) {
            case 2:
                Track.drawLaunchScreen(g);
                break;
            case 3:
                Track.drawBrakingScreen(g);
                break;
            case 4:
                Track.drawDragRaceScreen(g);
                break;
            case 5:
                Track.drawZigzagScreen(g);
                break;
            case 6:
                Track.drawMiniCircuitScreen(g);
                break;
            default:
                Track.drawRaceScreen(g);
                break;
        }
    }

    /**
     * Also restarts flashStart, so highlight animations begin again on each new screen.
     */
    static void setState(int newState) {
        state = newState;
        stateStart = System.currentTimeMillis();
        flashStart = stateStart;
    }

    // ---------------------------------------------------------------- one tick

    static void update() {
        // animTime advances even in landscape, but nothing else does.
        long now = System.currentTimeMillis();
        animTime = now;
        if (instance.getWidth() > instance.getHeight()) {
            return;
        }
        int key;
        // All keys queued since the last tick are handled before the state logic runs. Star
        // toggles the debug overlay in any state but PAUSED, where it reaches handleKey and is
        // ignored.
        while ((key = nextKey()) != -1) {
            if (key == K_STAR && state != PAUSED) {
                debug = !debug;
            } else {
                handleKey(key);
            }
        }
        switch (state) {
            case LOGO:
                // Logo and splash each stay 1.5 seconds, unless a key cleared stateStart.
                if (now - stateStart > 1500) {
                    setState(SPLASH);
                }
                break;
            case SPLASH:
                if (now - stateStart > 1500) {
                    startLoading(startupSteps(), SOUND_QUESTION);
                }
                break;
            case LOADING:
                // One resource step a tick, so the loading bar can advance between steps. After
                // the last step, the next tick switches to afterLoad.
                if (loadedCount < loadTotal) {
                    Track.loadResource(loadSteps[loadedCount][0], loadSteps[loadedCount][1]);
                    loadedCount++;
                } else if (state == LOADING) {
                    setState(afterLoad);
                }
                break;
            case CUP_SETUP:
                // Fire starts the cup only once the slide-in has passed x = 190.
                canNext = Track.slideX < 190;
                break;
            case UPGRADES:
                shownBalance = balance;
                // Recomputed every tick: a level below 20 that the balance can pay for. For
                // example, brakes at level 5 cost 50 × 6 = 300, so a balance of 299 cannot buy
                // them.
                canSelect = upgradeLevel(Track.selectorIndex) < 20 && balance >= upgradePrice();
                break;
            default:
                if (running) {
                    currentTime = now;
                    // Races and mini-games advance only while running, which startLoading,
                    // showMainMenu and the leave paths clear.
                    play();
                }
                break;
        }
    }

    /**
     * Loaded behind the loading bar after the splash. Each pair is passed to Track.loadResource as
     * its two byte arguments.
     */
    private static byte[][] startupSteps() {
        byte[][] steps = new byte[][] {
            {0, 2}, {1, 2}, {2, 2}, {3, 2}, {4, 2}, {5, 2},
            {4, 1}, {5, 1}, {2, 1}, {8, 1}, {13, 1}, {9, 1}, {10, 1}, {11, 1}, {12, 1}, {14, 1}, {16, 1},
            {17, 1}, {18, 1}, {19, 1}, {20, 1}, {21, 1}, {22, 1}, {23, 1}, {24, 1},
            {0, 0}, {1, 0}, {4, 0}, {5, 0}, {6, 0}, {7, 0}, {8, 0}, {9, 0}, {10, 0}, {11, 0}, {12, 0},
            {13, 0}, {14, 0}, {0, 3}
        };
        return steps;
    }

    /**
     * Clearing running stops play for the whole load, until startGame sets it again.
     */
    private static void startLoading(byte[][] steps, int next) {
        loadSteps = steps;
        loadedCount = 0;
        loadTotal = steps.length;
        afterLoad = next;
        running = false;
        setState(LOADING);
    }

    // ---------------------------------------------------------------- keys by state

    static void handleKey(int key) {
        // Keys are handled by state; a key a state does not list is ignored.
        switch (state) {
            case LOGO:
            case SPLASH:
                stateStart = 0;
                break;
            case SOUND_QUESTION:
                if (key == K_SOFT_LEFT || key == K_SOFT_RIGHT) {
                    // Left soft key answers yes and turns sound on; right answers no.
                    Sound.enabled = key == K_SOFT_LEFT;
                    showMainMenu();
                }
                break;
            case NEW_CUP_QUESTION:
                if (key == K_SOFT_LEFT) {
                    showCupSetup();
                } else if (key == K_SOFT_RIGHT) {
                    setState(MENU);
                }
                break;
            case EXIT_QUESTION:
                if (key == K_SOFT_LEFT) {
                    alive = false;
                    midlet.notifyDestroyed();
                } else if (key == K_SOFT_RIGHT) {
                    setState(MENU);
                }
                break;
            case MENU:
            case SUBMENU:
            case OPTIONS:
            case CUP_MENU:
                menuKey(key);
                break;
            case TOO_MANY_OBJECTS:
                if (key == K_SOFT_LEFT || key == K_FIRE) {
                    // Returns to the state logError recorded.
                    setState(resumeState);
                }
                break;
            case RACE_SETUP:
            case RACE_SETUP2:
                setupKey(key);
                break;
            case HIGH_SCORES:
            case CREDITS:
                if (key == K_SOFT_RIGHT || key == K_FIRE || key == K_SOFT_LEFT) {
                    backToMenu();
                }
                break;
            case RESULTS:
                if (key == K_SOFT_LEFT || key == K_FIRE) {
                    backToMenu();
                }
                break;
            case CONTROLS:
            case ABOUT:
                if (key == K_UP || key == K_DOWN) {
                    int step = key == K_UP ? -1 : 1;
                    if (state == CONTROLS) {
                        // Scroll positions are bounded below at 0 here.
                        Track.controlsScroll = Math.max(0, Track.controlsScroll + step);
                    } else {
                        Track.aboutScroll = Math.max(0, Track.aboutScroll + step);
                    }
                } else if (key == K_SOFT_RIGHT || key == K_FIRE) {
                    backToMenu();
                }
                break;
            case UPGRADES:
                upgradeKey(key);
                break;
            case TEXT:
            case RACE_HELP:
                if (key == K_UP || key == K_DOWN) {
                    Track.textScroll = Math.max(0, Track.textScroll + (key == K_UP ? -1 : 1));
                } else if (key == K_FIRE || key == K_SOFT_LEFT || key == K_SOFT_RIGHT) {
                    // Marks the text as read. A dialog returns to dialogState, and the in-race
                    // help returns to the race menu.
                    confirmed = true;
                    setState(state == RACE_HELP ? RACE_MENU : dialogState);
                }
                break;
            case CUP_TIMES:
            case CUP_POINTS:
            case CUP_TOTALS:
                if (key == K_SOFT_RIGHT && state != CUP_TOTALS) {
                    setState(CUP_TOTALS);
                } else if (key == K_SOFT_LEFT || key == K_FIRE) {
                    if (state != CUP_TOTALS) {
                        // The cup result pages are consecutive states 24 to 26, so state + 1 steps
                        // times → points → totals, while the right soft key jumps to the totals.
                        // Fire on the totals moves to the next track.
                        setState(state + 1);
                    } else {
                        nextTrack();
                    }
                }
                break;
            case CUP_SETUP:
                cupSetupKey(key);
                break;
            case CUP_INTRO:
                if (key == K_SOFT_LEFT || key == K_FIRE) {
                    showCupMenu();
                }
                break;
            case CUP_MAP:
                if (key == K_SOFT_LEFT || key == K_FIRE) {
                    startCupRace();
                } else if (key == K_SOFT_RIGHT) {
                    showCupMenu();
                }
                break;
            case CUP_END:
                if (key == K_SOFT_LEFT || key == K_FIRE) {
                    // The cup's final points enter the high scores with 0 ticks, and the cup ends.
                    addHighScore(cupPoints[0], 0);
                    cupInProgress = false;
                    tournament = false;
                    showMainMenu();
                }
                break;
            case RACE_MENU:
                raceMenuKey(key);
                break;
            case CONFIRM_RESTART:
            case CONFIRM_MENU:
            case CONFIRM_EXIT:
            case CONFIRM_EXIT_MINI:
                confirmKey(key);
                break;
            case PAUSED:
                if (key == K_FIRE) {
                    setState(pausedState);
                }
                break;
            default:
                // Everything else is a race or mini-game state.
                playKey(key);
                break;
        }
    }

    /**
     * A fresh root menu puts the cursor on its first entry.
     */
    static void showMainMenu() {
        running = false;
        buildRootMenu();
        menu = rootMenu;
        Track.scrollIndex = 0;
        setState(MENU);
    }

    /** Back to the menu the player came from. */
    private static void backToMenu() {
        // menu still holds the last menu shown, so the player returns to it; inside a running cup
        // the cup menu takes priority.
        running = false;
        if (tournament && cupInProgress) {
            showCupMenu();
        } else {
            setState(menu == rootMenu ? MENU : menuState(menu));
        }
    }

    /**
     * The options sub-menu has its own state; every other sub-menu uses SUBMENU.
     */
    private static int menuState(Menu m) {
        if (m == rootMenu) {
            return MENU;
        }
        return m.kind == E_OPTIONS ? OPTIONS : SUBMENU;
    }

    /**
     * Up adds count - 1, modulo count, so it wraps: with 7 entries, up from 0 gives 6. The scroll
     * window then moves only as far as needed to keep the cursor inside its rows (at least one
     * row).
     */
    private static void menuKey(int key) {
        if (key == K_UP || key == K_DOWN) {
            int count = menu.entryCount();
            menu.cursor = (menu.cursor + (key == K_UP ? count - 1 : 1)) % count;
            flashStart = System.currentTimeMillis();
            int rows = Math.max(1, Track.maxVisibleRows);
            if (menu.cursor < Track.scrollIndex) {
                Track.scrollIndex = menu.cursor;
            } else if (menu.cursor >= Track.scrollIndex + rows) {
                Track.scrollIndex = menu.cursor - rows + 1;
            }
        } else if ((key == K_LEFT || key == K_RIGHT) && menu.selectedEntry().kind == E_SOUND_ON) {
            // Left and right on the sound-on entry change the volume in steps of 20, kept between
            // 0 and 100, and play a sample at the new level.
            volume = Math.max(0, Math.min(100, volume + (key == K_LEFT ? -20 : 20)));
            Sound.play(3, 1);
        } else if (key == K_FIRE || key == K_SOFT_LEFT) {
            select(menu.selectedEntry());
        } else if (key == K_SOFT_RIGHT) {
            // In the cup menu, back leaves the upgrades list for the cup menu, or leaves the cup
            // menu for the main menu; cupInProgress stays set, so the cup can be continued. On the
            // root menu, back does nothing.
            if (state == CUP_MENU) {
                if (menu != cupMenu) {
                    showCupMenu();
                } else {
                    tournament = false;
                    showMainMenu();
                }
            } else if (menu != rootMenu) {
                menu = menu.parent;
                Track.scrollIndex = 0;
                setState(menuState(menu));
            }
        }
    }

    /** Opens a sub-menu, or does what the entry stands for. */
    private static void select(Menu entry) {
        // An entry with children opens as a sub-menu, with its cursor and scroll reset.
        if (entry.entryCount() > 0 && entry.kind != E_UPGRADES) {
            menu = entry;
            menu.cursor = 0;
            Track.scrollIndex = 0;
            setState(menuState(menu));
            return;
        }
        switch (entry.kind) {
            case E_QUICK_RACE:
                tournament = false;
                rowSelect = 0;
                setState(RACE_SETUP);
                break;
            case E_CHAMPIONSHIP:
                if (cupInProgress) {
                    setState(NEW_CUP_QUESTION);
                } else {
                    showCupSetup();
                }
                break;
            case E_CONTINUE_CUP:
                tournament = true;
                showCupMenu();
                break;
            case E_HIGH_SCORES:
                setState(HIGH_SCORES);
                break;
            case E_RECORDS:
                showRecords = true;
                survivalMode = false;
                setState(RESULTS);
                break;
            case E_SOUND_ON:
            case E_SOUND_OFF:
                Sound.enabled = !Sound.enabled;
                // The entry changes its own kind, so its label shows the new setting without
                // rebuilding the menu.
                entry.kind = Sound.enabled ? E_SOUND_ON : E_SOUND_OFF;
                break;
            case E_VIBRATION_ON:
            case E_VIBRATION_OFF:
                vibration = !vibration;
                entry.kind = vibration ? E_VIBRATION_ON : E_VIBRATION_OFF;
                // Gives feedback only when vibration has just been turned on, since vibrate checks
                // the flag.
                vibrate(200);
                break;
            case E_HOW_TO_PLAY:
                // The help dialog returns to the menu state it was opened from.
                showDialog(texts[E_HOW_TO_PLAY], texts[T_HELP_BODY], state);
                break;
            case E_CONTROLS:
                Track.controlsScroll = 0;
                setState(CONTROLS);
                break;
            case E_ABOUT:
                Track.aboutScroll = 0;
                setState(ABOUT);
                break;
            case E_CREDITS:
                setState(CREDITS);
                break;
            case E_EXIT:
                setState(EXIT_QUESTION);
                break;
            case E_NEXT_RACE:
                setState(CUP_MAP);
                break;
            case E_UPGRADES:
                menu = entry;
                menu.cursor = 0;
                // Upgrades show as a list inside CUP_MENU; hideNextKey is raised here and cleared
                // by showCupMenu.
                hideNextKey = true;
                break;
            case E_BRAKES:
            case E_STEERING:
            case E_ACCELERATION:
                // The list order brakes, steering, acceleration matches upgradeLevel's 0, 1 and 2,
                // so the cursor becomes the selector.
                Track.selectorIndex = menu.cursor;
                setState(UPGRADES);
                break;
            case E_QUIT_CUP:
                cupInProgress = false;
                tournament = false;
                showMainMenu();
                break;
            default:
                if (entry.kind >= E_MINI_FIRST && entry.kind < E_MINI_FIRST + 5) {
                    tournament = false;
                    // Kinds 68 to 72 give view types 2 to 6: launch, braking, drag, zigzag, mini
                    // circuit.
                    startMiniGame(entry.kind - E_MINI_FIRST + 2);
                }
                break;
        }
    }

    /** Shows a text with a title; the player returns to returnState once it is read. */
    public static void showDialog(String title, String text, int returnState) {
        // The text starts scrolled to its top.
        Track.titleText = title;
        Track.bodyText = text;
        Track.textScroll = 0;
        dialogState = returnState;
        setState(TEXT);
    }

    // ---------------------------------------------------------------- quick race set-up

    /** Rows shown as X are skipped: laps outside the normal mode, rivals in time trial. */
    private static boolean rowShown(int row) {
        // Modes, as startQuickRace reads them: 0 normal, 1 time trial, 2 survival, 3 knockout.
        // Laps show only in mode 0; rivals are hidden in time trial.
        return !(row == 2 && selections[modeRow] != 0) && !(row == 3 && selections[modeRow] == 1);
    }

    /**
     * The first page covers rows 0 to 4 and the second rows 5 and 6. Up and down wrap within the
     * page and skip hidden rows; rows 0, 1 and 4 always show, so the loop ends. Example: in time
     * trial, down from row 1 skips rows 2 and 3 and lands on 4.
     */
    private static void setupKey(int key) {
        int first = state == RACE_SETUP ? 0 : 5;
        int last = state == RACE_SETUP ? 4 : 6;
        if (key == K_UP || key == K_DOWN) {
            int row = rowSelect;
            do {
                row += key == K_UP ? -1 : 1;
                if (row < first) {
                    row = last;
                } else if (row > last) {
                    row = first;
                }
            } while (!rowShown(row));
            rowSelect = row;
        } else if (key == K_LEFT || key == K_RIGHT) {
            int value = selections[rowSelect] + (key == K_LEFT ? -1 : 1);
            // Choices stop at both ends of their row and do not wrap.
            if (value >= 0 && value < scoreTable[rowSelect].length) {
                selections[rowSelect] = value;
            }
        } else if (key == K_FIRE || key == K_SOFT_LEFT) {
            if (state == RACE_SETUP) {
                rowSelect = 5;
                // The second page slides in from the right edge.
                Track.settingsSlideX = 360;
                setState(RACE_SETUP2);
            } else {
                startQuickRace();
            }
        } else if (key == K_SOFT_RIGHT) {
            if (state == RACE_SETUP2) {
                rowSelect = 0;
                setState(RACE_SETUP);
            } else {
                backToMenu();
            }
        }
    }

    /**
     * Laps are 1 to 5 in normal mode and 0 otherwise; rivals are 1 to 5, except 0 in time trial.
     * With the defaults: 3 laps against 3 karts.
     */
    private static void startQuickRace() {
        tournament = false;
        int mode = selections[modeRow];
        timeTrial = mode == 1;
        survivalMode = mode == 2;
        knockoutMode = mode == 3;
        lapCount = mode == 0 ? selections[2] + 1 : 0;
        kartCount = timeTrial ? 0 : selections[3] + 1;
        achievementsEnabled = selections[4] == 1;
        difficulty = selections[5];
        transmission = selections[6];
        viewType = 0;
        gameMode = 0;
        startLoading(RACE_STEPS, COUNTDOWN);
    }

    // ---------------------------------------------------------------- maps

    /** Reads a .lev map into Track's arrays and keeps the start place. */
    public static void loadMap(String name) {
        // The map is a sequence of big-endian shorts: scroll axis, start x, y and heading, then
        // the tile types (columns, rows, then columns × rows tile indexes each), then counted
        // record lists, the mini-map size and points, and the view extent. A read error is printed
        // and leaves Track with whatever was read before it.
        try {
            DataInputStream in = Trig.openResource("/" + name);
            Track.scrollAxisX = in.readShort();
            startX = in.readShort();
            startY = in.readShort();
            startHeading = in.readShort();
            int types = in.readShort();
            Track.tileIndexTable = new int[types][];
            Track.tileColumns = new short[types];
            Track.tileWidths = new short[types];
            Track.tileHeights = new short[types];
            for (int type = 0; type < types; type++) {
                short columns = in.readShort();
                short rows = in.readShort();
                Track.tileColumns[type] = columns;
                Track.tileWidths[type] = (short) (columns * Track.tileSize);
                Track.tileHeights[type] = (short) (rows * Track.tileSize);
                Track.tileIndexTable[type] = new int[columns * rows];
                for (int tile = 0; tile < columns * rows; tile++) {
                    Track.tileIndexTable[type][tile] = in.readShort();
                }
            }
            Track.zoneRecords = readShorts(in, 3);
            Track.objectRecords = readShorts(in, 3);
            Track.pathPoints = readShorts(in, 2);
            Track.racingLine = readShorts(in, 2);
            Track.alternateLine = readShorts(in, 2);
            Track.checkpoints = readShorts(in, 5);
            Track.miniMapWidth = in.readShort();
            Track.miniMapHeight = in.readShort();
            Track.miniMapPoints = readShorts(in, 2);
            Track.viewExtent = in.readShort();
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** A count, then that many records of the given size. */
    private static short[] readShorts(DataInputStream in, int size) throws Exception {
        // The leading count is in records; the array holds count × size shorts.
        short[] values = new short[in.readShort() * size];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    public static void onMapLoaded() {
        // The bikes are created before Track builds its object list and particles.
        initRace();
        Track.buildObjectList();
        Track.initParticles();
    }

    /** Creates the player's bike at the screen centre and the rivals behind it, and places the camera. */
    public static void initRace() {
        // Upgrades count only in a cup, using integer division. With no upgrades bought (each
        // level 5): brakeRate 6 + 4 = 10, steerStep 2 + 1 = 3, accel 5 + 1 = 6. The drag mini-game
        // always uses the manual gearbox.
        placeCamera(startX, startY);
        car = new Car(180, 180, startHeading, track, instance);
        car.setTransmission(viewType == 4 ? 1 : transmission);
        if (tournament) {
            car.brakeRate = 6 + upgradeLevel(0) * 4 / 5;
            car.steerStep = 2 + upgradeLevel(1) / 5;
            car.accel = 5 + upgradeLevel(2) / 3;
        }
        karts = new Kart[kartCount];
        for (int i = 0; i < kartCount; i++) {
            // The grid runs back from the start along the heading, alternating sides.
            int back = 40 * (i + 1);
            int side = (i % 2 == 0 ? 30 : -30);
            int x = startX - (back * Trig.cos(startHeading) >> 10) + (side * Trig.sin(startHeading) >> 10);
            int y = startY + (back * Trig.sin(startHeading) >> 10) + (side * Trig.cos(startHeading) >> 10);
            karts[i] = new Kart(x, y, startHeading, track, instance, i, i);
        }
    }

    /** Scrolls the camera so that the world point (x, y) lies under the bike at the screen centre. */
    static void placeCamera(int x, int y) {
        // Subtracting 180 puts the point at the bike's screen position; the tile coordinates and
        // in-tile offsets are then split from the scroll, so that cameraTile × tileSize + offset
        // equals the scroll for non-negative values.
        Track.scrollX = (short) (x - 180 + Track.tileSize);
        Track.scrollY = (short) (y - 180 + Track.tileSize);
        Track.cameraTileX = (short) (Track.scrollX / Track.tileSize);
        Track.cameraTileY = (short) (Track.scrollY / Track.tileSize);
        Track.offsetX = (short) (Track.scrollX % Track.tileSize);
        Track.offsetY = (short) (Track.scrollY % Track.tileSize);
    }

    /**
     * Binary search over (id, x, y) triples sorted by the key at axisOffset, descending: the index
     * of the first triple whose key is at most value, or the last triple when none is.
     */
    public static int searchIndex(short[] records, int axisOffset, int stride, int value) {
        // Example with keys 90, 70, 50, 30 and value 60: the search settles on index 2 (key 50)
        // and returns 2 × stride. An empty array gives high = -1, and the result is clamped to 0.
        int low = 0;
        int high = records.length / stride - 1;
        int found = high;
        while (low <= high) {
            int middle = (low + high) >> 1;
            if (records[middle * stride + axisOffset] <= value) {
                found = middle;
                high = middle - 1;
            } else {
                low = middle + 1;
            }
        }
        return Math.max(found, 0) * stride;
    }

    /** Scans zones forward from start for the one whose rectangle holds (x, y). */
    public static int findAt(short[] zones, int start, int x, int y) {
        // The zone's size comes from the tile type at its id, through Track.tileWidths and
        // tileHeights. The result is the record's start index, or Track.noIndex when no zone holds
        // the point.
        for (int index = Math.max(start, 0); index + Track.recordStride <= zones.length; index += Track.recordStride) {
            short id = zones[index + Track.idOffset];
            int zoneX = zones[index + Track.xOffset];
            int zoneY = zones[index + Track.yOffset];
            if (x >= zoneX && y >= zoneY && x < zoneX + Track.tileWidths[id] && y < zoneY + Track.tileHeights[id]) {
                return index;
            }
        }
        return Track.noIndex;
    }

    /**
     * Sorts the triples up to index last by the key at keyOffset, descending, so that empty slots
     * (a y of -1 at emptyOffset) end up last.
     */
    public static short[] compact(short[] records, int keyOffset, int stride, int emptyOffset, int last) {
        // Insertion sort over (last + 1) / stride records; only the first three slots of each
        // record move. Non-empty records pass empty ones and records with smaller keys, while an
        // empty record never moves forward on its own. The result has empty records last, and
        // equal keys keep their order.
        int count = (last + 1) / stride;
        for (int i = 1; i < count; i++) {
            short id = records[i * stride];
            short x = records[i * stride + 1];
            short y = records[i * stride + 2];
            short key = records[i * stride + keyOffset];
            boolean empty = records[i * stride + emptyOffset] == -1;
            int j = i - 1;
            while (j >= 0 && !empty && (records[j * stride + emptyOffset] == -1 || records[j * stride + keyOffset] < key)) {
                records[(j + 1) * stride] = records[j * stride];
                records[(j + 1) * stride + 1] = records[j * stride + 1];
                records[(j + 1) * stride + 2] = records[j * stride + 2];
                j--;
            }
            records[(j + 1) * stride] = id;
            records[(j + 1) * stride + 1] = x;
            records[(j + 1) * stride + 2] = y;
        }
        return records;
    }

    /** An object list that overflows is reported on its own screen; the race waits behind it. */
    public static void logError(byte code, short[] records) {
        // During loading, and while this screen already shows, only the message is printed, so
        // resumeState keeps the state to return to.
        System.out.println("ERROR " + code + ": object list full (" + records.length / 3 + " records)");
        if (state != TOO_MANY_OBJECTS && state != LOADING) {
            resumeState = state;
            setState(TOO_MANY_OBJECTS);
        }
    }

    /**
     * Does nothing when vibration is off or before the MIDlet is known.
     */
    public static void vibrate(int ms) {
        if (vibration && midlet != null) {
            Display.getDisplay(midlet).vibrate(ms);
        }
    }

    // ---------------------------------------------------------------- race start and play

    /** Called by the last loading step: the race or mini-game starts with its countdown. */
    public void startGame() {
        // At 20 ticks a second, survival starts with 60 seconds and the time trial with 120
        // seconds. The mini circuit counts 45 seconds down from 900, and the zigzag counts up from
        // 0.
        tick = 0;
        Track.rankingTick = -1;
        running = true;
        if (viewType < 2) {
            // A championship's mini-game round keeps the race's results for the pages after it.
            rankings = new int[kartCount + 1][2];
            eliminated = new int[kartCount + 1];
            for (int row = 0; row < rankings.length; row++) {
                rankings[row][0] = -2;
                eliminated[row] = -2;
            }
            playerExtra = 0;
        }
        survivalTime = 1200;
        timeLeft = 2400;
        stageTime = viewType == 6 ? 900 : 0;
        distanceTime = 0;
        raceTime = 0;
        distance = 0;
        lastGate = 0;
        showRating = false;
        goodShift = false;
        missionComplete = false;
        gatePassed = false;
        needleY = graphBottom;
        Track.slideX = 360;
        Kart.startHeading = startHeading;
        car.reset();
        showTrails = viewType < 2;
        // Each view starts in its own countdown state, which play advances to the playing state.
        switch (viewType) {
            case 2:
                setState(40);
                break;
            case 3:
                setState(43);
                break;
            case 4:
                setState(47);
                break;
            case 5:
                setState(51);
                break;
            case 6:
                setState(55);
                break;
            default:
                setState(COUNTDOWN);
                break;
        }
    }

    private static boolean isCountdown() {
        return state == COUNTDOWN || state == 40 || state == 43 || state == 47 || state == 51 || state == 55;
    }

    /** Keys while a race or mini-game runs. */
    private static void playKey(int key) {
        // The left soft key opens the race menu at any time except on the finish or result
        // screens.
        if (key == K_SOFT_LEFT && state != FINISHED && !isResultState()) {
            openRaceMenu();
            return;
        }
        if (state == FINISHED) {
            if (key == K_SOFT_LEFT || key == K_FIRE) {
                leaveRace();
            }
            return;
        }
        if (isResultState()) {
            if (key == K_SOFT_LEFT || key == K_FIRE) {
                // The launch has one result page; braking, drag and zigzag each show a second page
                // before the mini-game finishes.
                if (state == 45 || state == 49 || state == 53) {
                    setState(state + 1);
                } else {
                    finishMiniGame();
                }
            }
            return;
        }
        // With the manual gearbox, up and down shift gears, except during countdowns and in the
        // braking mini-game. In the drag race an up-shift counts as good when energy is within 10
        // of the RPM_TABLE entry at gear - 1, read after the shift.
        if (car.transmission == 1 && (key == K_UP || key == K_DOWN) && !isCountdown() && viewType != 3) {
            if (key == K_UP) {
                car.shiftUp();
            } else {
                car.shiftDown();
            }
            if (viewType == 4 && key == K_UP && car.energy >= Car.RPM_TABLE[car.gear - 1] - 10) {
                goodShift = true;
                goodShiftStart = animTime;
            }
        }
        // Only the launch's playing state takes the launch press.
        if (state == 41 && (key == K_FIRE || key == K_UP)) {
            launch();
        }
    }

    /**
     * Result pages of the five mini-games: one each for launch and mini circuit, and two each for
     * braking, drag and zigzag.
     */
    private static boolean isResultState() {
        return state == 42 || state == 45 || state == 46 || state == 49 || state == 50 || state == 53
                || state == 54 || state == 57;
    }

    /**
     * Six labels; raceMenuKey's cursor cases 0 to 5 follow this order, with the last meaning exit.
     */
    private static void openRaceMenu() {
        resumeState = state;
        labels = new String[] {texts[T_CONTINUE], texts[T_RESTART], texts[Sound.enabled ? E_SOUND_ON : E_SOUND_OFF],
            texts[E_HELP], texts[T_MAIN_MENU], texts[E_EXIT]};
        labelCursor = 0;
        setState(RACE_MENU);
    }

    private static void raceMenuKey(int key) {
        if (key == K_UP || key == K_DOWN) {
            // Up adds length - 1 so the cursor wraps, as in menuKey.
            labelCursor = (labelCursor + (key == K_UP ? labels.length - 1 : 1)) % labels.length;
            flashStart = System.currentTimeMillis();
        } else if (key == K_SOFT_RIGHT) {
            setState(resumeState);
        } else if (key == K_FIRE || key == K_SOFT_LEFT) {
            switch (labelCursor) {
                case 0:
                    setState(resumeState);
                    break;
                case 1:
                    setState(CONFIRM_RESTART);
                    break;
                case 2:
                    Sound.enabled = !Sound.enabled;
                    labels[2] = texts[Sound.enabled ? E_SOUND_ON : E_SOUND_OFF];
                    break;
                case 3:
                    Track.titleText = texts[E_HELP];
                    Track.bodyText = texts[T_HELP_BODY];
                    Track.textScroll = 0;
                    dialogState = RACE_HELP;
                    setState(RACE_HELP);
                    break;
                case 4:
                    setState(CONFIRM_MENU);
                    break;
                default:
                    // Races and mini-games have separate exit confirmations, though confirmKey
                    // handles both the same way.
                    setState(viewType < 2 ? CONFIRM_EXIT : CONFIRM_EXIT_MINI);
                    break;
            }
        }
    }

    /**
     * The left soft key confirms and the right returns to the race menu; other keys are ignored. A
     * restart reloads the same race or mini-game, and both exit confirmations end the MIDlet.
     */
    private static void confirmKey(int key) {
        if (key == K_SOFT_RIGHT) {
            setState(RACE_MENU);
        } else if (key == K_SOFT_LEFT) {
            switch (state) {
                case CONFIRM_RESTART:
                    if (viewType < 2) {
                        startLoading(RACE_STEPS, COUNTDOWN);
                    } else {
                        startMiniGame(viewType);
                    }
                    break;
                case CONFIRM_MENU:
                    tournament = false;
                    showMainMenu();
                    break;
                default:
                    alive = false;
                    midlet.notifyDestroyed();
                    break;
            }
        }
    }

    /** One tick of a race or a mini-game. */
    private static void play() {
        // Menus, confirmations, the object-list error and pause freeze the race: tick does not
        // advance and nothing moves.
        if (state == RACE_MENU || state == RACE_HELP || (state >= CONFIRM_RESTART && state <= CONFIRM_EXIT_MINI)
                || state == TOO_MANY_OBJECTS || state == PAUSED) {
            return;
        }
        if (isResultState()) {
            // On a result page tick stops; after a launch, the bike keeps accelerating while its
            // energy is above zero.
            if (viewType == 2 && car.energy > 0) {
                car.accelerate();
            }
            return;
        }
        tick++;
        // For ticks 1 to 60 (about three seconds) nothing moves. At tick 61 a sound plays and the
        // view's play method starts running, though the mini-games' own state checks keep them
        // idle until tick 80, when the countdown gives way to racing or to state + 1.
        if (isCountdown()) {
            if (tick == 61) {
                Sound.play(1, 1);
            }
            if (tick < 61) {
                return;
            }
            if (tick >= 80) {
                setState(state == COUNTDOWN ? RACING : state + 1);
                if (state == 41) {
                    introStart = System.currentTimeMillis();
                }
            }
        }
        switch (viewType) {
            case 2:
                playLaunch();
                break;
            case 3:
                playBraking();
                break;
            case 4:
                playDrag();
                break;
            case 5:
            case 6:
                playCourse();
                break;
            default:
                playRace();
                break;
        }
    }

    /**
     * Throttle and brake come from up and down only with the automatic gearbox (0); with the
     * manual one those keys shift instead.
     */
    private static void steer() {
        car.turningLeft = holdLeft;
        car.turningRight = holdRight;
        car.accelerating = car.transmission == 0 && holdUp;
        car.braking = car.transmission == 0 && holdDown;
        car.handbrake = holdFire;
    }

    /**
     * Karts and the object list keep updating after the player finishes, so the others ride on
     * behind the finish screen.
     */
    private static void playRace() {
        if (state != FINISHED) {
            steer();
            car.update();
            if (car.raceOver) {
                finishRace();
            }
        }
        for (int i = 0; i < kartCount; i++) {
            karts[i].update();
        }
        Track.buildObjectList();
        speedLinesOn = car.energy > car.maxEnergy * 9 / 10;
        showSkidMarks = car.handbrake || car.turnState >= 4;
        // Bonuses are paid when their panel shows, 40 ticks after the line, the finish line too.
        if (tournament && car.lastTick != 0 && tick == car.lastTick + 40) {
            creditBonuses();
        }
        if (state == FINISHED) {
            return;
        }
        if (survivalMode) {
            // In survival, crossing the line into sector 1 after the first lap adds 600 ticks (30
            // seconds) on the next tick. When time runs out, the player keeps the current rank.
            if (car.lastTick == tick - 1 && car.lap > 1 && car.sector == 1) {
                survivalTime += 600;
            }
            if (--survivalTime <= 0) {
                survivalTime = 0;
                placeRider(-1, car.rank - 1, tick);
                finishRace();
            }
        }
        // The time-trial clock stops at 0.
        if (timeTrial && timeLeft > 0) {
            timeLeft--;
        }
        // In knockout the player wins once no karts remain and the player leads.
        if (knockoutMode && car.rank == 1 && kartCount == 0) {
            placeRider(-1, 0, tick);
            finishRace();
        }
    }

    /** Adds the bonuses earned and not yet shown to the cup's points and money. */
    private static void creditBonuses() {
        // Each bonus earned adds its value to the player's cup points and ten times that value to
        // the balance.
        for (int bonus = 0; bonus < Car.achieved.length; bonus++) {
            if (Car.achieved[bonus] && !Car.achievedSent[bonus]) {
                playerExtra += Car.ACHIEVEMENT_VALUES[bonus];
                balance += Car.ACHIEVEMENT_VALUES[bonus] * 10;
            }
        }
    }

    private static void finishRace() {
        Sound.play(2, 1);
        setState(FINISHED);
    }

    /** Rows of rankings that no one took are filled by the riders still racing, in race order. */
    private static void fillRankings() {
        // Ranks are walked from 1 to kartCount + 1, so the riders still racing fill rows in race
        // order. placeRider skips anyone already placed, such as a finisher.
        for (int rank = 1; rank <= kartCount + 1; rank++) {
            if (car.rank == rank) {
                placeRider(-1, rank - 1, -1);
            }
            for (int i = 0; i < kartCount; i++) {
                if (karts[i].rank == rank) {
                    placeRider(karts[i].index, rank - 1, -1);
                }
            }
        }
        // Riders knocked out take the rows of the ranks they went out at.
        for (int row = 0; row < eliminated.length; row++) {
            if (eliminated[row] != -2) {
                placeRider(eliminated[row], row, -1);
            }
        }
    }

    /** Gives a rider without a result the free row nearest the preferred one, with its time. */
    private static void placeRider(int id, int preferred, int time) {
        // A rider with a row already keeps it, so calling again is harmless.
        if (!hasResult(id)) {
            int row = allocateResultSlot(preferred);
            rankings[row][0] = id;
            rankings[row][1] = time;
        }
    }

    private static boolean hasResult(int id) {
        for (int row = 0; row < rankings.length; row++) {
            if (rankings[row][0] == id) {
                return true;
            }
        }
        return false;
    }

    /** The first free row of rankings from the preferred one on, else the first free one. */
    public static int allocateResultSlot(int preferred) {
        // Example with four rows where rows 1 and 2 are taken: a preference for row 1 gives row 3,
        // and if row 3 is taken as well the search wraps to row 0. When every row is taken, the
        // preferred row is returned and overwritten.
        int start = Math.max(0, Math.min(preferred, rankings.length - 1));
        for (int row = start; row < rankings.length; row++) {
            if (rankings[row][0] == -2) {
                return row;
            }
        }
        for (int row = 0; row < start; row++) {
            if (rankings[row][0] == -2) {
                return row;
            }
        }
        return start;
    }

    /** The player's place in the finished race, from 0. */
    private static int placeOf(int id) {
        // A rider not found counts as last.
        for (int row = 0; row < rankings.length; row++) {
            if (rankings[row][0] == id) {
                return row;
            }
        }
        return rankings.length - 1;
    }

    /**
     * In a cup, each row's points go to that rider in cupGained, the player's place earns its
     * prize, and the round moves on to mini-game 2 + trackIndex % 5. With four tracks that is
     * launch, braking, drag and zigzag. Otherwise the score goes to the high scores and the
     * results show.
     */
    private static void leaveRace() {
        fillRankings();
        running = false;
        int place = placeOf(-1);
        if (tournament) {
            if (tick < car.lastTick + 40) {
                // Left before the finish line's bonus panel came up: pay it now.
                creditBonuses();
            }
            for (int row = 0; row < rankings.length; row++) {
                cupGained[rankings[row][0] + 1] = POINTS[row];
            }
            balance += PRIZES[place];
            startMiniGame(2 + trackIndex % 5);
            return;
        }
        // Survival and time trial score 100 for each lap completed. A normal race scores place
        // points × 10 × riders: second of four gives 15 × 10 × 4 = 600.
        int score = survivalMode || timeTrial ? (car.lap - 1) * 100 : POINTS[place] * 10 * (kartCount + 1);
        addHighScore(score, rankings[place][1]);
        // Equal places replace the record too, so it shows the latest of the best.
        if (place <= recordPlace) {
            recordPlace = place;
            recordList = new int[rankings.length];
            for (int row = 0; row < rankings.length; row++) {
                recordList[row] = rankings[row][0];
            }
        }
        showRecords = false;
        setState(RESULTS);
    }

    /** The player's score, with the time it took in ticks. */
    private static void addHighScore(int score, int ticks) {
        highScores.addElement(new int[] {-1, score, ticks});
    }

    /** Sorts the high scores, best first, and keeps the best five in scoreList. */
    public static void prepareScores() {
        // Selection of the five highest scores; a tie keeps the earlier entry first, because only
        // a strictly higher score replaces best. Each element of scoreList holds id, score and
        // ticks in turn.
        int count = Math.min(5, highScores.size());
        int[] list = new int[count * 3];
        boolean[] used = new boolean[highScores.size()];
        for (int place = 0; place < count; place++) {
            int best = -1;
            for (int i = 0; i < highScores.size(); i++) {
                int[] entry = (int[]) highScores.elementAt(i);
                if (!used[i] && (best == -1 || entry[1] > ((int[]) highScores.elementAt(best))[1])) {
                    best = i;
                }
            }
            used[best] = true;
            int[] entry = (int[]) highScores.elementAt(best);
            list[place * 3] = entry[0];
            list[place * 3 + 1] = entry[1];
            list[place * 3 + 2] = entry[2];
        }
        scoreList = list;
    }

    /** The standings as (name, place, laps done) triples; the leader alone when the player leads. */
    public static String[] loadRanking() {
        // When the player leads, the array has room for one triple, so the loop stops after rank
        // 1. A rank no rider holds shows "-". The laps are completed laps, lap - 1.
        int riders = kartCount + 1;
        String[] entries = new String[(car.rank == 1 ? 1 : riders) * 3];
        for (int rank = 1; rank <= riders && rank * 3 <= entries.length; rank++) {
            String name = null;
            int laps = 0;
            if (car.rank == rank) {
                name = nameAt(-1);
                laps = car.lap - 1;
            }
            for (int i = 0; i < kartCount && name == null; i++) {
                if (karts[i].rank == rank) {
                    name = nameAt(karts[i].index);
                    laps = karts[i].lap - 1;
                }
            }
            entries[(rank - 1) * 3] = name == null ? "-" : name;
            entries[(rank - 1) * 3 + 1] = "" + rank;
            entries[(rank - 1) * 3 + 2] = "" + laps;
        }
        return entries;
    }

    public static String nameAt(int id) {
        // (id % 10 + 10) % 10 keeps any id in 0 to 9, even a negative one: id 12 gives rider 2 and
        // id -3 gives rider 7.
        return id == -1 ? texts[T_PLAYER] : texts[T_RIDERS + (id % 10 + 10) % 10];
    }

    // ---------------------------------------------------------------- mini-games

    /** Loads the mini-game of a view type: 2 launch, 3 braking, 4 drag, 5 zigzag, 6 mini circuit. */
    private static void startMiniGame(int view) {
        // Race modes are cleared so play and the rankings behave as a single rider. The first step
        // loads the map for the view (launch and drag share map 3, braking uses 4, zigzag 5, the
        // circuit 6), followed by the same two steps as a race.
        viewType = view;
        gameMode = view;
        kartCount = 0;
        lapCount = 0;
        survivalMode = false;
        knockoutMode = false;
        timeTrial = false;
        achievementsEnabled = false;
        // Track.loadResource steps 3 to 6: acceleration, braking, zigzag and mini-circuit maps.
        byte map = (byte) (view == 2 || view == 4 ? 3 : view == 3 ? 4 : view);
        startLoading(new byte[][] {{map, 4}, {2, 4}, {1, 4}}, 40);
    }

    /** The rev needle sweeps the gauge; fire launches the bike, judged by the needle's place. */
    private static void playLaunch() {
        // The needle moves barStep / 3 pixels a tick, turning back at either end of the gauge.
        // After ten seconds without a press the launch fails with rating and score 0.
        if (state != 41) {
            return;
        }
        needleY += gaugeDirection * barStep / 3;
        if (needleY <= graphY || needleY >= graphBottom) {
            gaugeDirection = -gaugeDirection;
            needleY = Math.max(graphY, Math.min(graphBottom, needleY));
        }
        if (System.currentTimeMillis() > introStart + 10000L) {
            launchRating = 0;
            launchScore = 0;
            showRating = true;
            introStart = System.currentTimeMillis();
            setState(42);
        }
    }

    /**
     * The target is graphY + 1 + barGap + 4 × barStep, 221 with the defaults. A miss within one
     * barStep rates 2 (score 15, energy 240), within two rates 1 (10, 160), and anything else 0
     * (5, 80). Example: needle at 260 misses by 39, giving rating 1.
     */
    private static void launch() {
        int sweetSpot = graphY + 1 + barGap + barStep * 4;
        int miss = Math.abs(needleY - sweetSpot);
        launchRating = miss <= barStep ? 2 : miss <= barStep * 2 ? 1 : 0;
        launchScore = launchRating == 2 ? 15 : launchRating == 1 ? 10 : 5;
        car.energy = 80 + launchRating * 80;
        car.accelerating = true;
        showRating = true;
        introStart = System.currentTimeMillis();
        Sound.play(1, 1);
        setState(42);
    }

    /** Speed up, then stop the bike in the zone after the 0 mark. */
    private static void playBraking() {
        // Fire brakes hard and anything else coasts. The run ends when the checkpoint index falls
        // back to 0 after being past it (overshot), or when the bike stops past the start.
        // Stopping at gate 45 scores 15, at 40 or 50 scores 10, at any other gate 5, and an
        // overshoot with speed left scores 0.
        if (state != 44) {
            return;
        }
        distanceTime++;
        car.accelerating = holdUp;
        car.braking = holdDown;
        if (holdFire) {
            car.brakeHard();
        } else {
            car.coast();
        }
        boolean overshot = lastGate > 0 && car.checkpointIndex == 0;
        lastGate = car.checkpointIndex;
        if (overshot || (car.energy == 0 && car.checkpointIndex > 0)) {
            int gate = car.checkpointIndex;
            brakingScore = car.energy != 0 ? 0 : gate == 45 ? 15 : gate == 40 || gate == 50 ? 10 : 5;
            setState(45);
        }
    }

    /** The side view: hold fire to ride, shift with up and down, reach the end within 20 seconds. */
    private static void playDrag() {
        // Energy is capped by the current gear's RPM_TABLE entry, and the bike covers energy / 20
        // a tick. The run ends at distance 4000 or after 600 ticks (30 seconds). It passes only
        // within 400 ticks and scores 15 up to 320 ticks, 10 up to 360 and 5 otherwise.
        if (state != 48) {
            return;
        }
        raceTime++;
        car.accelerating = holdFire || holdRight;
        car.accelerate();
        if (car.energy > Car.RPM_TABLE[car.gear]) {
            car.energy = Car.RPM_TABLE[car.gear];
        }
        int step = car.energy / 20;
        distance += step;
        roadOffsetX = scroll(roadOffsetX, step, Track.roadWidth);
        fenceOffsetX = scroll(fenceOffsetX, step, Track.fenceWidth);
        mountainOffsetX = scroll(mountainOffsetX, step / 4, Track.mountainWidth);
        bigCloudX = (bigCloudX - 1 + 400) % 400 - 40;
        cloudOffsetX = (cloudOffsetX - step / 8 + 400) % 400 - 40;
        bikeShape = car.gear;
        // The good-shift notice shows for 640 ms.
        if (goodShift && animTime - goodShiftStart > 640) {
            goodShift = false;
        }
        if (distance >= 4000 || raceTime >= 600) {
            miniGamePassed = distance >= 4000 && raceTime <= 400;
            dragScore = !miniGamePassed ? 0 : raceTime <= 320 ? 15 : raceTime <= 360 ? 10 : 5;
            setState(49);
        }
    }

    /**
     * Java's % keeps the dividend's sign, so offsets run from 0 down to -(width - 1) and wrap:
     * offset -95 with step 10 and width 100 gives -5. A width of 0 pins the offset to 0.
     */
    private static int scroll(int offset, int step, int width) {
        return width == 0 ? 0 : (offset - step) % width;
    }

    /** The zigzag (all gates within a minute) and the mini circuit (laps in 45 seconds). */
    private static void playCourse() {
        // Zigzag: the mission is complete once a gate has been passed and the checkpoint index is
        // back at 0, within 1200 ticks (60 seconds), scoring 15 up to 500 ticks, 10 up to 700 and
        // 5 after. Mini circuit: when the 45 seconds run out, 5 or more laps score 15, 4 laps 10,
        // and 2 or 3 laps 5.
        if (state != 52 && state != 56) {
            return;
        }
        steer();
        car.update();
        if (viewType == 5) {
            stageTime++;
            gatePassed = car.sector > 0;
            missionComplete = gatePassed && car.checkpointIndex == 0;
            if (missionComplete || stageTime >= 1200) {
                zigzagScore = !missionComplete ? 0 : stageTime <= 500 ? 15 : stageTime <= 700 ? 10 : 5;
                setState(53);
            }
        } else if (--stageTime <= 0) {
            stageTime = 0;
            int laps = car.lap - 1;
            circuitScore = laps >= 5 ? 15 : laps >= 4 ? 10 : laps >= 2 ? 5 : 0;
            setState(57);
        }
    }

    /**
     * View 6, the mini circuit, falls to the default.
     */
    private static int miniGameScore() {
        switch (viewType) {
            case 2:
                return launchScore;
            case 3:
                return brakingScore;
            case 4:
                return dragScore;
            case 5:
                return zigzagScore;
            default:
                return circuitScore;
        }
    }

    /**
     * In a cup, the player's gain becomes race points plus bonuses plus this score, all gains join
     * the totals, the score pays ten money a point, and the cup result pages follow. Outside a
     * cup, ten times the score becomes a high score timed in ticks.
     */
    private static void finishMiniGame() {
        running = false;
        int score = miniGameScore();
        if (tournament) {
            playerExtra += score;
            cupGained[0] += playerExtra;
            for (int id = 0; id < cupPoints.length; id++) {
                cupPoints[id] += cupGained[id];
            }
            balance += score * 10;
            viewType = 1;
            setState(CUP_TIMES);
            return;
        }
        addHighScore(score * 10, tick);
        backToMenu();
    }

    // ---------------------------------------------------------------- championship

    private static void cupSetupKey(int key) {
        // Up and down switch between the two options. Left and right step within the option's
        // scoreTable row. Starting clears money, bought upgrades and points, and leaves the first
        // track selected.
        if (key == K_UP || key == K_DOWN) {
            optionIndex = 1 - optionIndex;
        } else if (key == K_LEFT || key == K_RIGHT) {
            int value = optionValues[optionIndex] + (key == K_LEFT ? -1 : 1);
            if (value >= 0 && value < scoreTable[optionBase + 1 + optionIndex].length) {
                optionValues[optionIndex] = value;
            }
        } else if ((key == K_FIRE || key == K_SOFT_LEFT) && canNext) {
            tournament = true;
            cupInProgress = true;
            trackIndex = 0;
            balance = 0;
            brakeSetting = 0;
            steerSetting = 0;
            accelSetting = 0;
            confirmed = false;
            cupPoints = new int[6];
            startTime = System.currentTimeMillis();
            setState(CUP_INTRO);
        } else if (key == K_SOFT_RIGHT) {
            showMainMenu();
        }
    }

    private static void showCupSetup() {
        // Starts on the first option, with the screen sliding in from the right edge.
        optionIndex = 0;
        Track.slideX = 360;
        setState(CUP_SETUP);
    }

    private static void showCupMenu() {
        // The cursor goes back to next race, and the key hint shows again.
        menu = cupMenu;
        menu.cursor = 0;
        hideNextKey = false;
        Track.scrollIndex = 0;
        setState(CUP_MENU);
    }

    private static void startCupRace() {
        // Every cup race runs against five karts, with laps and bonuses read from the track's
        // mapIds row. Clearing cupGained drops the previous race's gains.
        difficulty = optionValues[0];
        transmission = optionValues[1];
        lapCount = mapIds[trackIndex][lapsColumn];
        achievementsEnabled = mapIds[trackIndex][bonusColumn] != 0;
        kartCount = 5;
        survivalMode = false;
        knockoutMode = false;
        timeTrial = false;
        viewType = 1;
        gameMode = 1;
        cupGained = new int[6];
        startLoading(RACE_STEPS, COUNTDOWN);
    }

    private static void nextTrack() {
        // Four tracks in mapIds; after the last one the cup ends.
        if (trackIndex + 1 < mapIds.length) {
            trackIndex++;
            showCupMenu();
        } else {
            setState(CUP_END);
        }
    }

    /** Points won at a place of the last race; the player's row adds bonuses and the round's score. */
    public static int scoreAt(int place) {
        // Reads the gain of the rider in that row of rankings, indexed by id + 1.
        return cupGained[rankings[place][0] + 1];
    }

    /** The cup standings as (id, total, gained) triples, best first. */
    public static int[] getResults() {
        // Walks the standings from first to last, looking up each place's rider.
        int[] results = new int[cupPoints.length * 3];
        for (int place = 0; place < cupPoints.length; place++) {
            int id = idAtStanding(place);
            results[place * 3] = id;
            results[place * 3 + 1] = cupPoints[id + 1];
            results[place * 3 + 2] = cupGained[id + 1];
        }
        return results;
    }

    /**
     * Ties are broken by id, so each place from 0 to 5 belongs to exactly one rider; -1 is only
     * the default.
     */
    private static int idAtStanding(int place) {
        for (int id = -1; id < cupPoints.length - 1; id++) {
            if (standingOf(id) == place) {
                return id;
            }
        }
        return -1;
    }

    /** Place in the cup, from 0: riders with more points, or as many and a lower id, go first. */
    private static int standingOf(int id) {
        // Example with the player on 30, rider 0 on 30 and rider 1 on 40: the player is at place 1
        // (only rider 1 is ahead), and rider 0 is at place 2, behind rider 1 and behind the
        // player, whose id -1 is lower.
        int place = 0;
        for (int other = -1; other < cupPoints.length - 1; other++) {
            if (cupPoints[other + 1] > cupPoints[id + 1] || (cupPoints[other + 1] == cupPoints[id + 1] && other < id)) {
                place++;
            }
        }
        return place;
    }

    /** Level of brakes (0), steering (1) or acceleration (2), bought levels on top of the bike's own. */
    private static int upgradeLevel(int which) {
        // Each level is the bike's base of 5 plus the levels bought.
        switch (which) {
            case 0:
                return brakeSetting + brakeBonus;
            case 1:
                return steerSetting + steerBonus;
            default:
                return accelSetting + accelBonus;
        }
    }

    /** The next level of the selected upgrade costs 50 a level. */
    private static int upgradePrice() {
        // Example: steering at level 7 costs 50 × 8 = 400 for level 8.
        return 50 * (upgradeLevel(Track.selectorIndex) + 1);
    }

    private static void upgradeKey(int key) {
        if (key == K_UP || key == K_DOWN) {
            // Adding 2 modulo 3 moves the selector back one, so up wraps from brakes to
            // acceleration.
            Track.selectorIndex = (Track.selectorIndex + (key == K_UP ? 2 : 1)) % 3;
        } else if ((key == K_FIRE || key == K_SOFT_LEFT) && canSelect) {
            balance -= upgradePrice();
            switch (Track.selectorIndex) {
                case 0:
                    brakeSetting++;
                    break;
                case 1:
                    steerSetting++;
                    break;
                default:
                    accelSetting++;
                    break;
            }
            // Only one purchase per tick: queued fire presses in the same tick find canSelect
            // false until update checks the price and limit again.
            canSelect = false;
            Sound.play(3, 1);
        } else if (key == K_SOFT_RIGHT) {
            showCupMenu();
        }
    }
}
