/*
 * Drives the quick race end to end through the emulator harness and checks its rules. The
 * menu-driven tests press keys and wait on `Game.state` transitions. The direct tests take the
 * `Game.class` lock, load a map with `loadWorld`, set static fields of `Game`, `Track`, `Car` and
 * `Kart`, call the game's methods, and go back to the main menu before releasing the lock. Because
 * these fields are static and outlive a test, a test that turns on a mode such as knockout turns
 * it off again.
 */
package unnamed;

import static unnamed.EmulatorHarness.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.junit.Test;

/** The quick race: set-up, countdown, riding against the AI riders, its modes, results; and its rules. */
public class RaceTest {

    /**
     * Builds the polling condition that `ride` and `waitFor` take: it is true once the game
     * reaches the given state.
     */
    private static Callable<Boolean> inState(final int state) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return Game.state == state;
            }
        };
    }

    /** Moves the set-up cursor to a row and sets its value with LEFT and RIGHT. */
    private static void setRow(int row, int value) {
        // The loop stops after six DOWN presses even if the row is never reached, so a missing row
        // fails the assertion below instead of hanging the test.
        for (int i = 0; i < 6 && Game.rowSelect != row; i++) {
            press(DOWN);
        }
        Assert.assertEquals(row, Game.rowSelect);
        // Five LEFT presses first bring the row down before counting up. The assertion after the
        // RIGHT presses then checks that the stored selection equals the requested value.
        for (int i = 0; i < 5; i++) {
            press(LEFT);
        }
        for (int i = 0; i < value; i++) {
            press(RIGHT);
        }
        Assert.assertEquals(value, Game.selections[row]);
    }

    /** From the main menu: mode (0 normal, 1 time trial, 2 survival, 3 knockout), laps and rivals rows, then start. */
    private static void setUpAndStart(int mode, int laps, int rivals) {
        mainMenu();
        choose(Game.E_QUICK_RACE);
        waitState(Game.RACE_SETUP, 2000);
        setRow(0, mode);
        // Row 1 is always put at its first value.
        setRow(1, 0);
        // A count of 0 leaves the row as it was. Otherwise the row value is one less than the
        // count: laps 1 selects value 0, and the test then sees `lapCount` 1.
        if (laps > 0) {
            setRow(2, laps - 1);
        }
        if (rivals > 0) {
            setRow(3, rivals - 1);
        }
        screenshot();
        // The first FIRE leaves the set-up for its second page, and the second starts the
        // countdown. The race is reached only after that countdown, so the last wait is the
        // longest.
        press(FIRE);
        waitState(Game.RACE_SETUP2, 2000);
        screenshot();
        press(FIRE);
        waitState(Game.COUNTDOWN, 5000);
        screenshot();
        waitState(Game.RACING, 6000);
    }

    @Test
    public void quickRaceIsSetUpRiddenAndScored() {
        // Normal mode, one lap, two rivals.
        setUpAndStart(0, 1, 2);
        Assert.assertEquals(1, Game.lapCount);
        Assert.assertEquals(2, Game.kartCount);
        final int startScroll = Track.scrollX;
        final int[] sectors = new int[8];
        ride("the finish", new Callable<Boolean>() {
            public Boolean call() {
                // Counts the polls spent in each sector. The clamp to 7 keeps a larger sector
                // number inside the eight-entry array.
                sectors[Math.min(Game.car.sector, 7)]++;
                return Game.state == Game.FINISHED;
            }
        }, 60000);
        screenshot();
        Assert.assertTrue("the camera followed the bike", Track.scrollX != startScroll);
        // The lap counter starts at 1, so one finished lap reads 2.
        Assert.assertEquals("one lap counted", 2, Game.car.lap);
        // Each gate takes five values in `checkpoints`, so the gate count is the length divided by
        // 5. The bike must have been seen in every gate's sector from 1 up to that count.
        for (int gate = 1; gate <= Track.checkpoints.length / 5; gate++) {
            Assert.assertTrue("gate " + gate + " passed", sectors[gate] > 0);
        }
        // The rank is taken before the line: a rider ranked ahead crosses it too, if not already.
        waitFor("a rider ranked ahead to cross the line", new Callable<Boolean>() {
            public Boolean call() {
                return Game.karts[0].lap > 1 || Game.karts[1].lap > 1 || Game.car.rank == 1;
            }
        }, 5000);
        // SOFT_LEFT on the finish screen opens the results.
        press(SOFT_LEFT);
        waitState(Game.RESULTS, 2000);
        screenshot();
        int players = 0;
        for (int row = 0; row < Game.rankings.length; row++) {
            // Column 0 holds -1 for the player and a rival index otherwise. The -2 "unplaced" mark
            // must be gone from every row, and exactly one row may be the player's.
            players += Game.rankings[row][0] == -1 ? 1 : 0;
            Assert.assertTrue("every rider placed", Game.rankings[row][0] >= -1);
        }
        Assert.assertEquals(1, players);
        Assert.assertEquals(3, Game.recordList.length);
        press(FIRE);
        waitState(Game.MENU, 2000);
    }

    @Test
    public void eachModeEndsByItsOwnRule() {
        // Survival: the race ends when the clock runs out.
        setUpAndStart(2, 0, 1);
        // Mode 2 is survival, and it runs with no lap count.
        Assert.assertTrue(Game.survivalMode);
        Assert.assertEquals(0, Game.lapCount);
        synchronized (Game.class) {
            // The clock is cut to a few units, so it runs out inside the two-second wait.
            Game.survivalTime = 3;
        }
        waitState(Game.FINISHED, 2000);
        press(SOFT_LEFT);
        waitState(Game.RESULTS, 2000);
        screenshot();
        // Time trial: alone, and the lap running when time is up ends the race.
        setUpAndStart(1, 0, 0);
        Assert.assertTrue(Game.timeTrial);
        Assert.assertEquals(0, Game.kartCount);
        synchronized (Game.class) {
            // One unit left: time runs out at once, and the race still waits for the current lap
            // to finish.
            Game.timeLeft = 1;
        }
        ride("the time trial's lap", inState(Game.FINISHED), 60000);
        // Lap 2 shows that the running lap was completed before the race ended.
        Assert.assertEquals(2, Game.car.lap);
        // Knockout with one rival: the first lap decides it.
        setUpAndStart(3, 0, 1);
        Assert.assertTrue(Game.knockoutMode);
        Assert.assertEquals(1, Game.kartCount);
        ride("the knockout lap", inState(Game.FINISHED), 60000);
        // With one rival, the race ends when the player crosses the line or when the rival is
        // knocked out and `kartCount` drops to 0.
        Assert.assertTrue("the player's line or the rival out", Game.car.lap == 2 || Game.kartCount == 0);
        press(SOFT_LEFT);
        waitState(Game.RESULTS, 2000);
    }

    @Test
    public void raceMenuRestartsAndQuits() {
        setUpAndStart(0, 2, 5);
        press(SOFT_LEFT);
        waitState(Game.RACE_MENU, 2000);
        screenshot();
        // The tick is read here and compared after the confirm dialog is cancelled. An unchanged
        // value shows the race did not advance behind its menu.
        int tick = Game.tick;
        // The second menu entry asks for a restart. SOFT_RIGHT declines and goes back to the menu,
        // and FIRE then reopens the same dialog, so the cursor stayed on that entry.
        press(DOWN);
        press(FIRE);
        waitState(Game.CONFIRM_RESTART, 2000);
        screenshot();
        press(SOFT_RIGHT);
        waitState(Game.RACE_MENU, 2000);
        Assert.assertEquals("the race waits behind its menu", tick, Game.tick);
        press(FIRE);
        waitState(Game.CONFIRM_RESTART, 2000);
        press(SOFT_LEFT);
        waitState(Game.COUNTDOWN, 5000);
        // A confirmed restart starts a fresh countdown with the tick counted again from a low
        // value.
        Assert.assertTrue(Game.tick < 60);
        press(SOFT_LEFT);
        waitState(Game.RACE_MENU, 2000);
        // Three DOWN presses reach the help entry. After help closes, one more DOWN reaches the
        // entry that asks to quit to the main menu.
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitState(Game.RACE_HELP, 2000);
        screenshot();
        press(FIRE);
        waitState(Game.RACE_MENU, 2000);
        press(DOWN);
        press(FIRE);
        waitState(Game.CONFIRM_MENU, 2000);
        press(SOFT_LEFT);
        waitState(Game.MENU, 2000);
    }

    /** Loads a map with rivals, as a race's loading does, without starting the race. */
    private static void loadWorld(String map, int rivals) {
        // Sets the fields the race loader reads before calling it: no tournament, view 0, and the
        // rival count. `kartCount` must be set before `loadMap` and `initRace`, which run in that
        // order.
        Game.tournament = false;
        Game.viewType = 0;
        Game.kartCount = rivals;
        Game.loadMap(map);
        Game.initRace();
        Track.loadResource((byte) 2, (byte) 4);
        Track.buildObjectList();
        // Gives one ranking row and one elimination slot to each rider, player included, so 3
        // rivals give 4. The -2 marks a row not yet placed and a slot nobody has gone out at.
        Game.rankings = new int[rivals + 1][2];
        Game.eliminated = new int[rivals + 1];
        for (int row = 0; row <= rivals; row++) {
            Game.rankings[row][0] = -2;
            Game.eliminated[row] = -2;
        }
        Game.lapCount = 0;
        Game.tick = 100;
    }

    /** Puts the player's bike at a world point, moving the camera as Car does. */
    private static void place(int x, int y, int heading, int energy) {
        // The camera is placed first and the map redrawn from it. Only then are heading and energy
        // set, so the next update starts from the new spot.
        Game.placeCamera(x, y);
        Track.redrawMap();
        Game.car.heading = heading;
        Game.car.energy = energy;
    }

    private static boolean isRoad(int x, int y) {
        // A point with no zone tile reads as `noValue`, which these tests treat as grass.
        return Track.tileAt(x, y) != Track.noValue;
    }

    @Test
    public void mapLookUpFindsZonesAndSortsObjects() {
        mainMenu();
        synchronized (Game.class) {
            loadWorld("mapa0.lev", 1);
            // The first path point's x and y are the first two entries of `pathPoints`.
            Assert.assertTrue("path points lie on road", isRoad(Track.pathPoints[0], Track.pathPoints[1]));
            Assert.assertFalse("outside every zone is grass", isRoad(10, 10));
            // Three records of stride 3 with keys at offset 2, in falling order: 50, 30, 10.
            short[] triples = {7, 0, 50, 7, 0, 30, 7, 0, 10};
            // Key 35: the record at 0 holds 50, which is above 35, and the record at 3 holds 30,
            // which is not. So the result is index 3.
            Assert.assertEquals(3, Game.searchIndex(triples, 2, 3, 35));
            Assert.assertEquals(0, Game.searchIndex(triples, 2, 3, 60));
            // Key 5 is below every key, and the search falls through to the last record, at index
            // 6.
            Assert.assertEquals("no key low enough: the last triple", 6, Game.searchIndex(triples, 2, 3, 5));
            Assert.assertEquals(Track.noIndex, Game.findAt(Track.zoneRecords, 0, 5, 5));
            short[] records = {1, 5, 20, 2, 5, -1, 3, 5, 90, 4, 5, 40};
            // Traced: the records with keys 20, -1, 90 and 40 come out as 90, 40, 20, -1. Each
            // record moves whole, with its first two values.
            Game.compact(records, 2, 3, 2, records.length - 1);
            Assert.assertArrayEquals(new short[] {3, 5, 90, 4, 5, 40, 1, 5, 20, 2, 5, -1}, records);
            // The loop starts at the second record and compares each one with the one before it.
            // Every y is either -1 or no greater than the previous y.
            for (int i = Track.recordStride; i < Track.visibleRecords.length - 2; i += Track.recordStride) {
                short y = Track.visibleRecords[i + Track.yOffset];
                Assert.assertTrue(y == -1 || y <= Track.visibleRecords[i - Track.recordStride + Track.yOffset]);
            }
            Game.showMainMenu();
        }
    }

    @Test
    public void rankingCountsLapsThenGatesThenDistance() {
        mainMenu();
        synchronized (Game.class) {
            loadWorld("mapa0.lev", 2);
            // The player is on lap 1 past gate 1. Rival 0 is a lap ahead, and rival 1 is on the
            // player's lap but behind its gate.
            Game.car.lap = 1;
            Game.car.sector = 1;
            Game.karts[0].lap = 2;
            Game.karts[1].lap = 1;
            Game.karts[1].checkpoint = 0;
            // Only rival 0 is ahead, so the player ranks 2. Rival 1 has both ahead of it and ranks
            // 3.
            Assert.assertEquals(2, Game.car.getRank());
            Assert.assertEquals(3, Game.karts[1].computeRank());
            Game.karts[1].checkpoint = 1;
            // Rival 1 now shares the player's lap, gate and exact point.
            Game.karts[1].x = Game.car.getWorldPoint()[0];
            Game.karts[1].y = Game.car.getWorldPoint()[1];
            Assert.assertEquals("a tie does not count as ahead", 2, Game.car.getRank());
            Game.showMainMenu();
        }
    }

    /** Rides a kart over the line from the last gate, a lap behind every other rider. */
    private static void crossTheLineLast(Kart kart) {
        // Every other rider, and the player, is put on lap 2, so the kart being moved is the only
        // one still on lap 1.
        for (int i = 0; i < Game.kartCount; i++) {
            Game.karts[i].lap = 2;
        }
        Game.car.lap = 2;
        kart.lap = 1;
        // A checkpoint equal to the gate count means the kart has passed the last gate.
        kart.checkpoint = Track.checkpoints.length / 5;
        kart.angle = 0;
        kart.targetHeading = 0;
        // Just past the middle of gate 0, riding east as the start does.
        kart.x = (Track.checkpoints[0] + Track.checkpoints[2]) / 2 + 5;
        // This is the midpoint of gate 0's two end points, and x is 5 pixels past it. A single
        // `update` then counts the crossing.
        kart.y = (Track.checkpoints[1] + Track.checkpoints[3]) / 2;
        kart.update();
    }

    @Test
    public void knockoutRemovesTheLastRiderAtTheLineEachLap() {
        mainMenu();
        synchronized (Game.class) {
            loadWorld("mapa0.lev", 3);
            Game.knockoutMode = true;
            Kart k0 = Game.karts[0];
            Kart k1 = Game.karts[1];
            Kart k2 = Game.karts[2];
            crossTheLineLast(k0);
            // The crossing counts the kart's lap. As last at the line, it is knocked out, so two
            // rivals remain.
            Assert.assertEquals(2, k0.lap);
            Assert.assertEquals(2, Game.kartCount);
            // With four riders, slot 3 is the last place, and it records rival index 0 as the one
            // who went out there.
            Assert.assertEquals(0, Game.eliminated[3]);
            // Positions in Game.karts no longer match the karts' indexes.
            crossTheLineLast(k1);
            Assert.assertEquals(1, Game.kartCount);
            // Rival 1 goes out in third place, slot 2.
            Assert.assertEquals(1, Game.eliminated[2]);
            // The remaining rival is moved to the front of the array.
            Assert.assertSame("the rider still racing stays", k2, Game.karts[0]);
            Game.knockoutMode = false;
            Game.showMainMenu();
        }
    }

    @Test
    public void knockedOutRidersTakeTheRowsOfTheRanksTheyWentOutAt() {
        mainMenu();
        synchronized (Game.class) {
            loadWorld("mapa0.lev", 3);
            Game.knockoutMode = true;
            // Rival 2 went out on lap 1, rival 0 on lap 2; the player then beat rival 1 to the line.
            Game.eliminated[3] = 2;
            // Rival 2 holds the last place and rival 0 the one above it.
            Game.eliminated[2] = 0;
            // Leaves rival 1 alone at the front of the array, as the knockout's compaction does.
            Game.karts[0] = Game.karts[1];
            Game.kartCount = 1;
            Game.karts[0].rank = 2;
            Game.car.rank = 1;
            Game.rankings[0][0] = -1;
            // Going straight to the finish state with the race running lets FIRE build the results
            // from these fields.
            Game.running = true;
            Game.state = Game.FINISHED;
        }
        press(FIRE);
        waitState(Game.RESULTS, 2000);
        screenshot();
        int[] order = new int[Game.rankings.length];
        for (int row = 0; row < order.length; row++) {
            order[row] = Game.rankings[row][0];
        }
        // The player is first, rival 1 second, and the knocked-out rivals fill the rows of the
        // places they went out at.
        Assert.assertArrayEquals(new int[] {-1, 1, 0, 2}, order);
        // Knockout mode is static and would carry into the next test.
        Game.knockoutMode = false;
    }

    @Test
    public void ridingBackwardsWarnsAndGrassRespawnsOnTheRoad() {
        mainMenu();
        synchronized (Game.class) {
            loadWorld("mapa0.lev", 0);
            Car car = Game.car;
            // The bike's world point is its screen position plus the scroll. Subtracting a tile
            // size moves it one tile up and left.
            int x = car.positionX + Track.scrollX - Track.tileSize;
            int y = car.positionY + Track.scrollY - Track.tileSize;
            place(x, y, 180, 200);
            // Heading 180 rides against the course. The loop stops as soon as a penalty is set,
            // after at most 40 ticks.
            for (int i = 0; i < 40 && car.penalty == 0; i++) {
                Game.tick++;
                car.update();
                // Energy is refilled after each update so the bike keeps moving for the whole
                // loop.
                car.energy = 200;
            }
            Assert.assertTrue("wrong way", car.penalty != 0);
            // Off the road's northern edge: the hazard runs out and the bike is put back on a zone.
            int edge = y;
            // Walks up one tile at a time while the tile above is still road, so `edge` ends on
            // the topmost road tile in this column.
            while (isRoad(x, edge - Track.tileSize)) {
                edge -= Track.tileSize;
            }
            // The bike starts 4 pixels into that tile, at heading 90, with some energy.
            place(x, edge + 4, 90, 120);
            for (int i = 0; i < 60 && !car.resetting; i++) {
                Game.tick++;
                // The floor is applied before the update. Energy stays up while the bike rides,
                // and the 0 set by the respawning update is still there to be checked.
                car.energy = Math.max(car.energy, 40);
                car.update();
            }
            Assert.assertTrue("respawned", car.resetting);
            Assert.assertEquals(0, car.energy);
            // After the respawn, the bike's world point (screen position plus scroll) must be on
            // road.
            Assert.assertTrue(isRoad(car.positionX + Track.scrollX, car.positionY + Track.scrollY));
            Game.showMainMenu();
        }
    }

    /** Draws a race frame on the tick the player's line crossing is recorded; returns the ranking it shows. */
    private static String[] drawTheLine(Field entries, int tick, int playerRank) throws Exception {
        synchronized (Game.class) {
            // Setting the tick and the car's `lastTick` to the same value makes this frame the one
            // on which the line crossing is recorded.
            Game.tick = tick;
            Game.car.lastTick = tick;
            Game.car.penalty = 0;
            Game.car.rank = (short) playerRank;
            // The rival takes the other of ranks 1 and 2: a player at 2 leaves the rival at 1, and
            // a player at 1 leaves it at 2.
            Game.karts[0].rank = (short) (3 - playerRank);
            game().paint(Image.createImage(360, 360).getGraphics());
            // The ranking the frame stored must match a fresh `loadRanking` result.
            Assert.assertArrayEquals(Game.loadRanking(), (String[]) entries.get(null));
            Game.showMainMenu();
            return (String[]) entries.get(null);
        }
    }

    @Test
    public void theLapRankingIsFetchedOnTheFirstFrameDrawnAtTheLineInEveryRace() throws Exception {
        // The field is private and static, so it is reached and reset by reflection.
        Field entries = Track.class.getDeclaredField("rankingEntries");
        entries.setAccessible(true);
        setUpAndStart(0, 2, 1);
        synchronized (Game.class) {
            // As in the first race of a run: nothing fetched yet.
            entries.set(null, null);
        }
        // Finishing second shows a six-entry ranking.
        Assert.assertEquals(6, drawTheLine(entries, 500, 2).length);
        // A later race crossing its line on the same tick shows its own ranking, not the earlier one.
        setUpAndStart(0, 2, 1);
        // Finishing first shows three entries, which proves the second race did not reuse the
        // first race's entries.
        Assert.assertEquals(3, drawTheLine(entries, 500, 1).length);
    }

    @Test
    public void kartsOverlappingEndToEndArePushedApartAlongTheLineBetweenThem() throws Exception {
        mainMenu();
        synchronized (Game.class) {
            loadWorld("mapa0.lev", 2);
            Kart back = Game.karts[0];
            Kart front = Game.karts[1];
            back.angle = 0;
            front.angle = 0;
            back.x = 1000;
            back.y = 1000;
            // The front rider's rear overlaps the back rider's nose by 4 pixels; its middle is clear of it.
            front.x = back.x + Track.motoFrameWidth - 10 - 4;
            // The front kart sits 2 pixels lower than the back one, so the line between their
            // middles slopes slightly down.
            front.y = back.y + 2;
            int frontX = front.x;
            // The view is scrolled away from the world's origin.
            Track.scrollX = 0;
            // The vertical scroll is nonzero so that a push computed in screen coordinates would
            // differ from one computed in world coordinates.
            Track.scrollY = 400;
            // `avoidCollisions` is private and is called by reflection on the back kart alone.
            Method avoid = Kart.class.getDeclaredMethod("avoidCollisions");
            avoid.setAccessible(true);
            avoid.invoke(back);
            // Each kart must move at least 9 pixels apart along x.
            Assert.assertTrue("front pushed ahead: " + (front.x - frontX), front.x - frontX >= 9);
            Assert.assertTrue("back pushed back", back.x <= 1000 - 9);
            // The front kart's y may only grow a little, in the direction of the line from the
            // back kart, and must not move up the screen.
            Assert.assertTrue("away from the back rider, not up the screen: " + front.y, front.y >= 1002 && front.y <= 1005);
            Game.showMainMenu();
        }
    }

    @Test
    public void segmentsMeetWhereTheyOverlapAndFarPointsKeepTheirDistance() {
        // Collinear segments on y = x that start at different x: overlapping, then apart.
        Assert.assertTrue(GeometryMath.segmentsIntersect(0, 0, 10 << 10, 10 << 10, 5 << 10, 5 << 10, 20 << 10, 20 << 10, null));
        // Coordinates are scaled by 1024 (shifted left by 10).
        Assert.assertFalse(GeometryMath.segmentsIntersect(0, 0, 4 << 10, 4 << 10, 5 << 10, 5 << 10, 20 << 10, 20 << 10, null));
        // Vertical segments at the same x: overlapping, then apart.
        Assert.assertTrue(GeometryMath.segmentsIntersect(7 << 10, 2 << 10, 7 << 10, 9 << 10, 7 << 10, 5 << 10, 7 << 10, 20 << 10, null));
        Assert.assertFalse(GeometryMath.segmentsIntersect(7 << 10, 2 << 10, 7 << 10, 4 << 10, 7 << 10, 5 << 10, 7 << 10, 20 << 10, null));
        // 2 × 40000² is 3,200,000,000, more than an int can hold, so the result must be computed
        // as a long.
        Assert.assertEquals(2L * 40000 * 40000, GeometryMath.squaredDistance(0, 0, 40000, 40000));
    }

    @Test
    public void animationsWithAsManyTimelinesAsShapesDraw() throws Exception {
        game();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // one part (0, 0, 4 x 4), one shape of that part, one timeline of that shape for 100 ms
        out.writeByte(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(4);
        out.writeByte(4);
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(0);
        out.writeShort(100);
        // The PNG bytes are appended after the header, one byte at a time, until `read` returns
        // -1.
        InputStream png = RaceTest.class.getResourceAsStream("/logo.png");
        for (int b; (b = png.read()) != -1;) {
            out.writeByte(b);
        }
        FrameAnimation animation = new FrameAnimation(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // At 50 ms into a 100 ms timeline, `drawAtTime` returns false, since the animation has not
        // finished.
        Assert.assertFalse("half way through", animation.drawAtTime(Image.createImage(10, 10).getGraphics(), 0, 50, 0, 0, false));
    }
}
