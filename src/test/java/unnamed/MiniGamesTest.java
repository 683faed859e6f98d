/*
 * Plays each of the five mini-games through the harness: opens the mini-games submenu, starts a
 * game, waits through or cuts its countdown, plays with keys or by setting Game and Car fields
 * under the Game.class lock, then checks the rating and score and leaves through the result pages
 * to the submenu. Each game uses its own numbered states: countdown, running, result and for some
 * a score page (40 to 42 launch, 43 to 46 braking, 47 to 50 drag, 51 to 54 zigzag, 55 to 57
 * circuit). The "judged" tests set the deciding value directly so each score band is reached
 * exactly; the others play like a player and compute the expected score from where the game ended.
 */
package unnamed;

import static unnamed.EmulatorHarness.*;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.Test;

/** The five mini-games through the MIDlet: countdown, play with keys, result, score, back to the menu. */
public class MiniGamesTest {

    /**
     * Offsets from E_MINI_FIRST for the menu entry kinds; start expects Game.viewType to be the
     * offset plus 2, e.g. DRAG gives 4.
     */
    private static final int LAUNCH = 0;
    private static final int BRAKING = 1;
    private static final int DRAG = 2;
    private static final int ZIGZAG = 3;
    private static final int CIRCUIT = 4;

    /** Opens the mini-games menu from the main menu. */
    private static void miniGamesMenu() {
        mainMenu();
        choose(Game.E_MINI_GAMES);
        waitState(Game.SUBMENU, 2000);
        screenshot();
    }

    /** Starts a mini-game from the mini-games menu and waits for its countdown (screenshot taken). */
    private static void start(int game, int countdownState) {
        choose(Game.E_MINI_FIRST + game);
        waitState(countdownState, 5000);
        Assert.assertEquals(game + 2, Game.viewType);
        screenshot();
    }

    /** Waits for the countdown to end, or cuts it short, and screenshots the running state. */
    private static void go(int runState, boolean skipCountdown) {
        // Setting Game.tick to 79 under the lock cuts the countdown short; otherwise waitState
        // allows it 6 s to run out.
        if (skipCountdown) {
            synchronized (Game.class) {
                Game.tick = 79;
            }
        }
        waitState(runState, 6000);
        screenshot();
    }

    /** Presses a key on a result or score page and waits for the next state. */
    private static void next(int key, int state) {
        press(key);
        waitState(state, 1000);
        screenshot();
    }

    private static void waitUntil(String what, Callable<Boolean> cond) {
        waitFor(what, cond, 20000);
    }

    /**
     * The needle position the launch rewards most: within barStep / 3 of it the test expects
     * rating 2 and score 15.
     */
    private static int sweetSpot() {
        return Game.graphY + 1 + Game.barGap + Game.barStep * 4;
    }

    /** FIRE for the game's next tick, which handles keys before it moves the needle: call it holding the game's lock. */
    private static void fireNow() {
        // The canvas key methods are called directly on the calling thread, not through the
        // Display, so with the lock held the key is queued before the next tick can move the
        // needle.
        game().keyPressed(FIRE);
        game().keyReleased(FIRE);
    }

    /**
     * Samples x 300 on a row inside the band; the colour there differs between the gauge and the
     * score screen.
     */
    private static int bandPixel(BufferedImage shot) {
        return shot.getRGB(300, Game.graphY + 1 + Game.barStep * 3 + Game.barGap + 4) & 0xffffff;
    }

    @Test
    public void launchFiredInTheBandIsPerfect() {
        miniGamesMenu();
        start(LAUNCH, 40);
        go(41, false);
        // The check and the FIRE happen in one lock hold, so the needle cannot move between them.
        waitUntil("the needle in the band", new Callable<Boolean>() {
            public Boolean call() {
                synchronized (Game.class) {
                    boolean inBand = Math.abs(Game.needleY - sweetSpot()) <= Game.barStep / 3;
                    if (inBand) {
                        fireNow();
                    }
                    return inBand;
                }
            }
        });
        waitState(42, 1000);
        Assert.assertEquals(2, Game.launchRating);
        Assert.assertEquals(15, Game.launchScore);
        BufferedImage gauge = screenshot();
        // 2200 ms after introStart is safely past the 2 s the judgement is shown.
        waitUntil("the 2 s of the judgement", new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > Game.introStart + 2200;
            }
        });
        BufferedImage score = screenshot();
        Assert.assertNotEquals("the gauge gave way to the score", bandPixel(gauge), bandPixel(score));
        Assert.assertEquals(42, Game.state);
        next(FIRE, Game.SUBMENU);
    }

    @Test
    public void launchJudgedByTheNeedle() {
        miniGamesMenu();
        // Each case is {offset from the sweet spot, rating, score}, e.g. 45 pixels off gives
        // rating 1 and 10 points; -1 means no fire at all.
        int[][] cases = {{0, 2, 15}, {45, 1, 10}, {90, 0, 5}, {-1, 0, 0}};
        for (int[] c : cases) {
            start(LAUNCH, 40);
            go(41, true);
            final int moved = Game.needleY;
            // A moving needle shows the running state is ticking before the needle is set.
            waitUntil("the needle to move", new Callable<Boolean>() {
                public Boolean call() {
                    return Game.needleY != moved;
                }
            });
            synchronized (Game.class) {
                if (c[0] < 0) {
                    Game.introStart -= 10000; // nobody fires within the 10 s
                } else {
                    Game.needleY = sweetSpot() + c[0];
                    fireNow();
                }
            }
            waitState(42, 1000);
            screenshot();
            Assert.assertEquals("label at +" + c[0], c[1], Game.launchRating);
            Assert.assertEquals("score at +" + c[0], c[2], Game.launchScore);
            // SOFT_LEFT on the launch result goes straight back to the submenu.
            next(SOFT_LEFT, Game.SUBMENU);
        }
    }

    /**
     * Expected braking score: 0 while still moving, 15 stopped at gate 45, 10 at gate 40 or 50, 5
     * at any other gate, e.g. stopped at gate 38 gives 5.
     */
    private static int brakingScore() {
        int gate = Game.car.checkpointIndex;
        return Game.car.energy != 0 ? 0 : gate == 45 ? 15 : gate == 40 || gate == 50 ? 10 : 5;
    }

    @Test
    public void brakingStopsInAZone() {
        miniGamesMenu();
        start(BRAKING, 43);
        go(44, false);
        // Standing still for 300 ms must not count as a stop.
        sleepMs(300);
        Assert.assertEquals("standing at the start is not a stop", 44, Game.state);
        // UP is held until gate 35, then DOWN brakes until the result state 45.
        down(UP);
        waitUntil("gate 35", new Callable<Boolean>() {
            public Boolean call() {
                return Game.car.checkpointIndex >= 35;
            }
        });
        up(UP);
        screenshot();
        down(DOWN);
        waitUntil("the bike to stop", new Callable<Boolean>() {
            public Boolean call() {
                return Game.state == 45;
            }
        });
        up(DOWN);
        screenshot();
        Assert.assertEquals(0, Game.car.energy);
        Assert.assertTrue(Game.car.checkpointIndex >= 35);
        Assert.assertEquals(brakingScore(), Game.brakingScore);
        next(FIRE, 46);
        next(FIRE, Game.SUBMENU);
    }

    @Test
    public void brakingJudgedByTheGate() {
        miniGamesMenu();
        // Each case is {gate, score}; -1 rides on past gate 50 with energy 200 and must score 0.
        int[][] cases = {{45, 15}, {40, 10}, {20, 5}, {-1, 0}};
        for (int[] c : cases) {
            start(BRAKING, 43);
            go(44, true);
            synchronized (Game.class) {
                Game.car.checkpointIndex = c[0] < 0 ? 50 : c[0];
                Game.car.energy = c[0] < 0 ? 200 : 0;
            }
            if (c[0] < 0) {
                final int tick = Game.tick;
                // Two ticks later the bike must still be riding at gate 50.
                waitUntil("a tick past gate 50", new Callable<Boolean>() {
                    public Boolean call() {
                        return Game.tick > tick + 1;
                    }
                });
                Assert.assertEquals("still riding", 44, Game.state);
                synchronized (Game.class) {
                    Game.car.checkpointIndex = 0; // the last gate passed: the index wraps
                }
            }
            waitState(45, 1000);
            screenshot();
            Assert.assertEquals("score at gate " + c[0], c[1], Game.brakingScore);
            // Braking has a result page (45) and a score page (46), each left with SOFT_LEFT.
            next(SOFT_LEFT, 46);
            next(SOFT_LEFT, Game.SUBMENU);
        }
    }

    @Test
    public void dragRaceShiftingAtTheRedLine() {
        miniGamesMenu();
        start(DRAG, 47);
        go(48, false);
        Assert.assertEquals("neutral", 0, Game.car.gear);
        // RIGHT stays held for the whole race while UP shifts.
        down(RIGHT);
        while (Game.state == 48) {
            final int level = Game.car.gear;
            // Shifts out of neutral at once, then from each gear below 6 once energy reaches
            // Car.RPM_TABLE for that gear.
            if (level == 0 || level < 6 && Game.car.energy >= Car.RPM_TABLE[level]) {
                press(UP);
                // Waits for the gear to rise or the race to end, so each UP counts once.
                waitUntil("gear " + (level + 1), new Callable<Boolean>() {
                    public Boolean call() {
                        return Game.car.gear > level || Game.state != 48;
                    }
                });
                if (level == 3) {
                    screenshot();
                }
            }
            sleepMs(20);
        }
        up(RIGHT);
        waitState(49, 1000);
        screenshot();
        Assert.assertTrue("shifted up to gear " + Game.car.gear, Game.car.gear >= 5);
        // raceTime is in ticks, 400 being 20 s; a pass scores 15 up to 320, 10 up to 360, else 5,
        // e.g. t 350 gives 10.
        int t = Game.raceTime;
        // The ride ends at the finish or at 30 s: reaching it within 20 s passes.
        Assert.assertEquals("time " + t, t <= 400, Game.miniGamePassed);
        Assert.assertEquals(!Game.miniGamePassed ? 0 : t <= 320 ? 15 : t <= 360 ? 10 : 5, Game.dragScore);
        next(FIRE, 50);
        next(FIRE, Game.SUBMENU);
    }

    @Test
    public void zigzagThroughEveryGate() {
        miniGamesMenu();
        start(ZIGZAG, 51);
        go(52, false);
        // Steers like a player toward the middle of the next gate.
        ride("every gate", new Callable<Boolean>() {
            public Boolean call() {
                return Game.state != 52;
            }
        }, 70000, new Aim() {
            // Aims at the midpoint of the two gate ends at checkpoints[i] to [i + 3], with a
            // tighter 4-degree tolerance than the default 6.
            public int[] at(Car car) {
                short[] g = Track.checkpoints;
                int i = car.checkpointIndex;
                return new int[] {(g[i] + g[i + 2]) / 2, (g[i + 1] + g[i + 3]) / 2};
            }
        }, 4);
        waitState(53, 1000);
        screenshot();
        Assert.assertTrue("the first gate counted", Game.gatePassed);
        // It ends when every gate is passed or when the minute is up; only the first scores, by time.
        boolean passed = Game.car.checkpointIndex == 0;
        // A stage time of 1200 ticks is the minute; a pass scores 15 up to 500 ticks, 10 up to
        // 700, else 5.
        int t = Game.stageTime;
        Assert.assertTrue("ended at " + t + " ticks", passed || t >= 1200);
        Assert.assertEquals(!passed ? 0 : t <= 500 ? 15 : t <= 700 ? 10 : 5, Game.zigzagScore);
        next(FIRE, 54);
        next(FIRE, Game.SUBMENU);
    }

    @Test
    public void miniCircuitCountsLaps() {
        miniGamesMenu();
        start(CIRCUIT, 55);
        go(56, false);
        // Rides the default path aim until the first lap is done.
        ride("a lap within the 45 s", new Callable<Boolean>() {
            public Boolean call() {
                return Game.car.lap > 1;
            }
        }, 50000);
        // Setting stageTime to 1 under the lock cuts the remaining time short.
        synchronized (Game.class) {
            Game.stageTime = 1;
        }
        waitState(57, 1000);
        screenshot();
        // Laps done are lap - 1; 5 or more score 15, 4 score 10, 2 or 3 score 5, e.g. one lap
        // scores 0.
        int laps = Game.car.lap - 1;
        Assert.assertEquals(laps >= 5 ? 15 : laps >= 4 ? 10 : laps >= 2 ? 5 : 0, Game.circuitScore);
        next(FIRE, Game.SUBMENU);
    }

    /**
     * Turns an interrupt into an unchecked exception so the test fails.
     */
    private static void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
