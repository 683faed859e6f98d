/*
 * Tests the championship end to end by pressing keys through the EmulatorHarness and reading
 * Game's static state, which the game thread also uses. Writes to that state from the test thread
 * are made while holding the Game class lock. Each test begins with startCup, which reaches the
 * main menu, replaces the track list, passes the set-up and stops at the first track's cup menu.
 * Raw state numbers such as 41 and 42 are waited on as they stand.
 */
package unnamed;

import static unnamed.EmulatorHarness.*;

import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.Test;

/** The championship: set-up, its menu, races and mini-game rounds, results, prize money, upgrades, standings. */
public class ChampionshipTest {

    /**
     * Lets the game's ticks act on a key press or a changed field before the next assertion; an
     * interruption is rethrown unchecked so the tests need no throws clause.
     */
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a condition for waitFor that holds while Game.state equals state.
     */
    private static Callable<Boolean> inState(final int state) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return Game.state == state;
            }
        };
    }

    /** Two one-lap tracks (the first with bonuses), set-up keys, intro, and the cup menu of the first track. */
    private static void startCup() {
        mainMenu();
        synchronized (Game.class) {
            // The third value of each row switches bonuses on, which race checks against
            // achievementsEnabled, so only the first track pays bonuses.
            Game.mapIds = new int[][] {{0, 1, 1}, {1, 1, 0}};
        }
        choose(Game.E_CHAMPIONSHIP);
        // Either screen can follow: the question appears when a championship is already in
        // progress, and SOFT_LEFT below confirms starting a new one.
        waitFor("the set-up or the new-cup question", new Callable<Boolean>() {
            public Boolean call() {
                return Game.state == Game.CUP_SETUP || Game.state == Game.NEW_CUP_QUESTION;
            }
        }, 2000);
        if (Game.state == Game.NEW_CUP_QUESTION) {
            press(SOFT_LEFT);
        }
        waitState(Game.CUP_SETUP, 2000);
        // Keys are sent only after canNext is set, once the set-up screen has slid in.
        waitFor("the set-up to slide in", new Callable<Boolean>() {
            public Boolean call() {
                return Game.canNext;
            }
        }, 3000);
        // Three RIGHT presses stop the first option at its top value 2; DOWN moves to option 1,
        // where LEFT cannot go below 0.
        for (int i = 0; i < 3; i++) {
            press(RIGHT);
        }
        press(DOWN);
        press(LEFT);
        pause(150);
        Assert.assertEquals("three difficulties", 2, Game.optionValues[0]);
        Assert.assertEquals("none below the first gearbox", 0, Game.optionValues[1]);
        Assert.assertEquals(1, Game.optionIndex);
        screenshot();
        // Back on option 0, two LEFT presses lower the difficulty from 2 to 0 before FIRE confirms
        // it.
        press(UP);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        waitState(Game.CUP_INTRO, 2000);
        Assert.assertEquals(0, Game.optionValues[0]);
        screenshot();
        press(FIRE);
        waitState(Game.CUP_MENU, 2000);
        // Kind -1 marks the cup's top menu; a new cup starts on track 0 with no money.
        Assert.assertEquals(-1, Game.menu.kind);
        Assert.assertEquals(0, Game.trackIndex);
        Assert.assertEquals(0, Game.balance);
        screenshot();
    }

    /** NEXT RACE, map info, loading and countdown; checks the bike's upgrade levels; rides to the line. */
    private static void race(int brakes, int steering, int acceleration) {
        choose(Game.E_NEXT_RACE);
        waitState(Game.CUP_MAP, 2000);
        screenshot();
        press(FIRE);
        waitState(Game.COUNTDOWN, 5000);
        // Every cup race has five karts, and the one-lap rows set in startCup give lapCount 1.
        Assert.assertEquals(5, Game.kartCount);
        Assert.assertEquals(1, Game.lapCount);
        Assert.assertEquals(Game.mapIds[Game.trackIndex][2] != 0, Game.achievementsEnabled);
        // The arguments are the bike's levels, five plus the bought settings; with integer
        // division, brakes 5 gives 6 + 20 / 5 = 10, steering 5 gives 3, and acceleration 6 gives
        // 7.
        Assert.assertEquals(6 + brakes * 4 / 5, Game.car.brakeRate);
        Assert.assertEquals(2 + steering / 5, Game.car.steerStep);
        Assert.assertEquals(5 + acceleration / 3, Game.car.accel);
        screenshot();
        waitState(Game.RACING, 6000);
        // The condition is polled while the autopilot rides, so it can both adjust the bonuses and
        // end the ride.
        ride("the finish", new Callable<Boolean>() {
            public Boolean call() {
                // Gate 3 of a bonus track rewards places gained since the start; the autopilot, slower
                // than the riders, seldom gains any, so it is given the two-place bonus there.
                if (Game.achievementsEnabled && Game.car.sector == 3 && Game.tick < Game.car.lastTick + 20) {
                    synchronized (Game.class) {
                        // The OR keeps bonus 0 if it was earned and forces it only when bonus 1
                        // was not earned.
                        Car.achieved[0] |= !Car.achieved[1];
                    }
                }
                return Game.state == Game.FINISHED;
            }
        }, 90000);
        screenshot();
    }

    /**
     * The race's bonus money: the balance, with the finish line's bonuses while their panel, 40 ticks
     * after the line, has not paid them yet (leaving the race before it pays them then).
     */
    private static int bonusMoney() {
        synchronized (Game.class) {
            int money = Game.balance;
            // The tick limit stops the loop once the panel has paid, since the balance then
            // already holds those bonuses.
            for (int bonus = 0; bonus < Car.achieved.length && Game.tick < Game.car.lastTick + 40; bonus++) {
                // achievedSent marks bonuses already added to the balance, so none is counted
                // twice; a bonus worth 3 adds 30.
                if (Car.achieved[bonus] && !Car.achievedSent[bonus]) {
                    money += Car.ACHIEVEMENT_VALUES[bonus] * 10;
                }
            }
            return money;
        }
    }

    private static int playerPlace() {
        for (int row = 0; row < Game.rankings.length; row++) {
            // Rankings rows are in finishing order, so the row holding the player's -1 is the
            // 0-based place.
            if (Game.rankings[row][0] == -1) {
                return row;
            }
        }
        throw new AssertionError("the player is not ranked");
    }

    private static int playerTotal() {
        // getResults is read as flat triples of rider id, with -1 for the player, then total.
        int[] results = Game.getResults();
        for (int i = 0; i < results.length; i += 3) {
            if (results[i] == -1) {
                return results[i + 1];
            }
        }
        throw new AssertionError("the player has no standing");
    }

    @Test
    public void playsATwoTrackChampionshipAndSpendsItsPrizeOnAnUpgrade() {
        startCup();
        race(5, 5, 5);
        int bonusMoney = bonusMoney();
        // Every bonus is its value times 10, so any paid sum is a positive multiple of 10.
        Assert.assertTrue("bonuses paid " + bonusMoney, bonusMoney > 0 && bonusMoney % 10 == 0);
        press(FIRE);
        waitState(41, 10000);
        int place = playerPlace();
        // By state 41 the place prize has been added on top of the race bonuses.
        Assert.assertEquals("prize of place " + place, bonusMoney + Game.PRIZES[place], Game.balance);
        screenshot();
        press(FIRE);
        waitState(42, 2000);
        int round = Game.launchScore;
        // The launch round scores 5, 10 or 15, and its result is on screen 2100 ms after
        // introStart.
        Assert.assertTrue(round == 5 || round == 10 || round == 15);
        waitFor("the launch's result", new Callable<Boolean>() {
            public Boolean call() {
                return System.currentTimeMillis() > Game.introStart + 2100;
            }
        }, 3000);
        screenshot();
        press(FIRE);
        waitState(Game.CUP_TIMES, 2000);
        // Each round point pays 10, so a round of 10 adds 100.
        Assert.assertEquals(bonusMoney + Game.PRIZES[place] + round * 10, Game.balance);
        // The player's race points add place points, one point per 10 of bonus money and the round
        // score; bonuses of 30 and a round of 5 add 8 to POINTS[place].
        int gained = Game.POINTS[place] + bonusMoney / 10 + round;
        for (int row = 0; row < Game.rankings.length; row++) {
            // Every other row keeps exactly the points of its place.
            Assert.assertEquals("points of place " + row, row == place ? gained : Game.POINTS[row], Game.scoreAt(row));
        }
        Assert.assertEquals(gained, playerTotal());
        screenshot();
        press(FIRE);
        waitState(Game.CUP_POINTS, 2000);
        screenshot();
        press(FIRE);
        waitState(Game.CUP_TOTALS, 2000);
        screenshot();
        press(FIRE);
        waitState(Game.CUP_MENU, 2000);
        // Passing the times, points and totals screens returns to the cup menu on the next track.
        Assert.assertEquals(1, Game.trackIndex);

        // The first level costs 50 x 6: the autopilot rarely rides onto the podium, so a shortfall is made up.
        synchronized (Game.class) {
            Game.balance = Math.max(Game.balance, 300);
        }
        int money = Game.balance;
        // The first visit in a championship shows the explanation text; FIRE then opens the
        // upgrades submenu.
        choose(Game.E_UPGRADES);
        waitState(Game.TEXT, 2000);
        screenshot();
        press(FIRE);
        waitState(Game.CUP_MENU, 2000);
        Assert.assertEquals(Game.E_UPGRADES, Game.menu.kind);
        screenshot();
        choose(Game.E_ACCELERATION);
        waitState(Game.UPGRADES, 2000);
        // The acceleration entry opens the upgrade screen with the selector on row 2.
        Assert.assertEquals(2, Track.selectorIndex);
        waitFor("the upgrade to be affordable", new Callable<Boolean>() {
            public Boolean call() {
                return Game.canSelect;
            }
        }, 1000);
        screenshot();
        press(FIRE);
        waitFor("the level to rise", new Callable<Boolean>() {
            public Boolean call() {
                return Game.accelSetting == 1;
            }
        }, 1000);
        // Buying deducts exactly 300, the cost of level 6, and leaves the other two settings at 0.
        Assert.assertEquals(money - 300, Game.balance);
        Assert.assertEquals(0, Game.brakeSetting + Game.steerSetting);
        screenshot();
        // SOFT_RIGHT leaves the upgrade screen straight for the cup's top menu.
        press(SOFT_RIGHT);
        waitFor("the cup menu", new Callable<Boolean>() {
            public Boolean call() {
                return Game.state == Game.CUP_MENU && Game.menu.kind == -1;
            }
        }, 2000);

        // Acceleration is passed as 6 because one level was bought.
        race(5, 5, 6);
        // Track 2 has bonuses off, so the balance is unchanged at the finish.
        Assert.assertEquals("no bonuses on track 2", money - 300, Game.balance);
        press(FIRE);
        waitState(44, 10000);
        // UP is held until the car reaches checkpoint 35, then DOWN is held until state 45.
        down(UP);
        waitFor("speed before the zone", new Callable<Boolean>() {
            public Boolean call() {
                return Game.car.checkpointIndex >= 35;
            }
        }, 20000);
        up(UP);
        down(DOWN);
        waitState(45, 20000);
        up(DOWN);
        screenshot();
        press(FIRE);
        waitState(46, 2000);
        screenshot();
        press(FIRE);
        waitState(Game.CUP_TIMES, 2000);
        int second = Game.scoreAt(playerPlace());
        // This round's points are the place points plus brakingScore.
        Assert.assertEquals(Game.POINTS[playerPlace()] + Game.brakingScore, second);
        // SOFT_RIGHT skips from the times straight to the totals, past the points screen.
        press(SOFT_RIGHT);
        waitState(Game.CUP_TOTALS, 2000);
        screenshot();
        press(FIRE);
        waitState(Game.CUP_END, 2000);
        screenshot();
        int[] results = Game.getResults();
        // Six triples, whose totals must not rise from one row to the next.
        Assert.assertEquals(18, results.length);
        for (int i = 3; i < results.length; i += 3) {
            Assert.assertTrue("totals descend", results[i + 1] <= results[i - 2]);
        }
        Assert.assertEquals(gained + second, playerTotal());
        press(FIRE);
        waitState(Game.MENU, 2000);
        // The finished cup is cleared: the main menu opens on Quick Race, with no continue entry.
        Assert.assertFalse(Game.tournament);
        Assert.assertEquals(Game.E_QUICK_RACE, Game.menu.entryAt(0).kind);
    }

    @Test
    public void upgradesAreRefusedWhenUnaffordableOrAtTheTopAndExplainedOncePerChampionship() {
        startCup();
        choose(Game.E_UPGRADES);
        waitState(Game.TEXT, 2000);
        press(FIRE);
        waitState(Game.CUP_MENU, 2000);
        choose(Game.E_BRAKES);
        waitState(Game.UPGRADES, 2000);
        pause(150);
        // With no money nothing is affordable, and FIRE changes neither the setting nor the
        // balance.
        Assert.assertFalse("nothing won yet", Game.canSelect);
        press(FIRE);
        pause(150);
        synchronized (Game.class) {
            Assert.assertEquals(0, Game.brakeSetting);
            Assert.assertEquals(0, Game.balance);
            // Setting 14 shows level 19; the next level, 20, costs 50 x 20 = 1000.
            Game.brakeSetting = 14;
            Game.balance = 999;
        }
        pause(150);
        Assert.assertFalse("level 20 costs 1000", Game.canSelect);
        press(FIRE);
        pause(150);
        Assert.assertEquals(14, Game.brakeSetting);
        synchronized (Game.class) {
            // An exact balance suffices: buying takes it to 0 and the setting to 15.
            Game.balance = 1000;
        }
        pause(150);
        Assert.assertTrue(Game.canSelect);
        press(FIRE);
        pause(150);
        Assert.assertEquals(15, Game.brakeSetting);
        Assert.assertEquals(0, Game.balance);
        synchronized (Game.class) {
            // Setting 15 is level 20, the top, so even 5000 cannot buy more.
            Game.balance = 5000;
        }
        pause(150);
        Assert.assertFalse("20 is the top level", Game.canSelect);
        screenshot();
        press(FIRE);
        pause(150);
        Assert.assertEquals(15, Game.brakeSetting);
        Assert.assertEquals(5000, Game.balance);
        // Row 1 still has its setting at 0, so its first level is affordable.
        press(DOWN);
        pause(150);
        Assert.assertEquals(1, Track.selectorIndex);
        Assert.assertTrue(Game.canSelect);
        press(SOFT_RIGHT);
        waitState(Game.CUP_MENU, 2000);
        Assert.assertEquals(-1, Game.menu.kind);
        // Read once: the upgrades open straight away now, and SOFT_RIGHT goes back to the cup menu.
        choose(Game.E_UPGRADES);
        // Once read, the explanation is skipped and the upgrades submenu opens at once.
        pause(300);
        Assert.assertEquals(Game.CUP_MENU, Game.state);
        Assert.assertEquals(Game.E_UPGRADES, Game.menu.kind);
        screenshot();
        press(SOFT_RIGHT);
        pause(150);
        Assert.assertEquals(Game.CUP_MENU, Game.state);
        Assert.assertEquals(-1, Game.menu.kind);
        // A new championship starts poor, with the bike's own levels, and explains the upgrades again.
        choose(Game.E_QUIT_CUP);
        waitState(Game.MENU, 2000);
        startCup();
        // A new championship resets the bought settings.
        Assert.assertEquals(0, Game.brakeSetting);
        choose(Game.E_UPGRADES);
        waitState(Game.TEXT, 2000);
        press(FIRE);
        waitState(Game.CUP_MENU, 2000);
    }

    @Test
    public void leavingKeepsTheCupToContinueAndQuittingEndsIt() {
        startCup();
        // SOFT_RIGHT on the cup menu leaves for the main menu but keeps the cup, offered first as
        // continue.
        press(SOFT_RIGHT);
        waitState(Game.MENU, 2000);
        Assert.assertFalse(Game.tournament);
        Assert.assertEquals(Game.E_CONTINUE_CUP, Game.menu.entryAt(0).kind);
        screenshot();
        // A new championship must be confirmed while one is in progress; SOFT_RIGHT keeps the old one.
        choose(Game.E_CHAMPIONSHIP);
        waitState(Game.NEW_CUP_QUESTION, 2000);
        screenshot();
        press(SOFT_RIGHT);
        waitState(Game.MENU, 2000);
        // Continuing resumes the kept cup at its top menu and first track.
        choose(Game.E_CONTINUE_CUP);
        waitState(Game.CUP_MENU, 2000);
        Assert.assertTrue(Game.tournament);
        Assert.assertEquals(-1, Game.menu.kind);
        Assert.assertEquals(0, Game.trackIndex);
        choose(Game.E_QUIT_CUP);
        waitState(Game.MENU, 2000);
        Assert.assertFalse(Game.tournament);
        // Quitting ends the cup, so no main menu entry offers to continue it.
        for (int i = 0; i < Game.menu.entryCount(); i++) {
            Assert.assertTrue(Game.menu.entryAt(i).kind != Game.E_CONTINUE_CUP);
        }
    }
}
