/*
 * Drives the running MIDlet from the main menu into submenus, options, help pages, score tables,
 * dialogs, pause and the debug overlay, and checks the static fields of Game, Menu and Track after
 * each step. Every test begins with mainMenu() because the MIDlet starts once per JVM and all
 * tests share its static state, whatever test ran before. Keys go through press, which returns
 * only after the event thread has handled them and a later game tick has finished, so an assertion
 * right after a press sees its effect. screenshot paints the current screen and fails if
 * Game.paint printed an exception, so each screen is also checked to draw.
 */
package unnamed;

import static unnamed.EmulatorHarness.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.Test;

/** Menus, options, help, scores, dialogs, pause and the debug overlay, reached from the main menu. */
public class MenuTest {

    /**
     * Gives each menu wait 2 s and fails with "timed out waiting for " plus what.
     */
    private static void until(String what, Callable<Boolean> cond) {
        waitFor(what, cond, 2000);
    }

    /** Presses a key, waits for the state it leads to and paints that screen. */
    private static void pressTo(int key, int state) {
        // The screenshot after the state change matters: it fails the test if painting the new
        // screen threw.
        press(key);
        waitState(state, 2000);
        screenshot();
    }

    @Test
    public void subMenuOpensWithFireMovesItsCursorAndGoesBackToTheRoot() {
        mainMenu();
        int count = Game.menu.entryCount();
        // The scrollIndex checks below rely on every root entry being visible, so wrapping must
        // never scroll.
        Assert.assertTrue("all root entries fit", Track.maxVisibleRows >= count);
        // flashStart is read before the key; a larger value afterwards shows the cursor move
        // restarted the marker flash.
        long flash = Game.flashStart;
        // UP on the first entry wraps to the last one, index count - 1.
        press(UP);
        until("the cursor to wrap to the last entry", () -> Game.menu.cursor == count - 1);
        Assert.assertTrue("the marker flashes again", Game.flashStart > flash);
        screenshot();
        Assert.assertEquals("no scrolling while every entry fits", 0, Track.scrollIndex);
        press(DOWN);
        until("the cursor to wrap to the first entry", () -> Game.menu.cursor == 0);
        Assert.assertEquals(0, Track.scrollIndex);

        // choose presses DOWN until the selected entry has the wanted kind, then FIRE.
        choose(Game.E_HELP);
        waitState(Game.SUBMENU, 2000);
        Assert.assertEquals(Game.E_HELP, Game.menu.kind);
        Assert.assertEquals("titled by the opened entry", Game.E_HELP, Game.menu.selectedEntry().parentKind());
        Assert.assertEquals(0, Game.menu.cursor);
        Assert.assertEquals(0, Track.scrollIndex);
        screenshot();
        flash = Game.flashStart;
        press(DOWN);
        until("the cursor to move down", () -> Game.menu.cursor == 1);
        Assert.assertTrue(Game.flashStart > flash);
        Assert.assertSame(Game.menu.entryAt(1), Game.menu.selectedEntry());
        screenshot();
        // SOFT_RIGHT leaves the submenu; the root menu has kind -1 and its cursor is still on the
        // help entry.
        press(SOFT_RIGHT);
        waitState(Game.MENU, 2000);
        Assert.assertEquals(-1, Game.menu.kind);
        Assert.assertEquals("the root keeps its cursor", Game.E_HELP, Game.menu.selectedEntry().kind);
        screenshot();
    }

    @Test
    public void optionsToggleSoundAndVibrationAndSetTheVolume() {
        mainMenu();
        Assert.assertTrue(Sound.enabled);
        choose(Game.E_OPTIONS);
        waitState(Game.OPTIONS, 2000);
        Assert.assertEquals(Game.E_OPTIONS, Game.menu.selectedEntry().parentKind());
        Menu sound = Game.menu.selectedEntry();
        Assert.assertEquals(Game.E_SOUND_ON, sound.kind);
        screenshot();

        // Starting at 60, three RIGHT presses go 80, 100, then stay at 100; six LEFT presses go
        // 80, 60, 40, 20, 0, 0; one RIGHT gives 20, a step of 20.
        Game.volume = 60;
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        Assert.assertEquals("the volume stops at 100", 100, Game.volume);
        screenshot();
        for (int i = 0; i < 6; i++) {
            press(LEFT);
        }
        Assert.assertEquals("the volume stops at 0", 0, Game.volume);
        press(RIGHT);
        Assert.assertEquals(20, Game.volume);
        screenshot();

        // FIRE flips the same Menu object's kind between E_SOUND_ON and E_SOUND_OFF, which is why
        // the sound reference is kept and checked after each toggle.
        press(FIRE);
        until("sound to turn off", () -> !Sound.enabled);
        Assert.assertEquals(Game.E_SOUND_OFF, sound.kind);
        press(RIGHT);
        Assert.assertEquals("no volume while the sound is off", 20, Game.volume);
        screenshot();
        press(FIRE);
        until("sound to turn on", () -> Sound.enabled);
        Assert.assertEquals(Game.E_SOUND_ON, sound.kind);

        press(DOWN);
        until("the vibration entry", () -> Game.menu.cursor == 1);
        Menu vibration = Game.menu.selectedEntry();
        Assert.assertEquals(Game.E_VIBRATION_ON, vibration.kind);
        // With the cursor on vibration, LEFT must leave the volume at 20.
        press(LEFT);
        Assert.assertEquals("left and right act on the sound entry only", 20, Game.volume);
        press(FIRE);
        until("vibration to turn off", () -> !Game.vibration);
        Assert.assertEquals(Game.E_VIBRATION_OFF, vibration.kind);
        screenshot();
        press(FIRE);
        until("vibration to turn on", () -> Game.vibration);
        Assert.assertEquals(Game.E_VIBRATION_ON, vibration.kind);
        pressTo(SOFT_RIGHT, Game.MENU);
    }

    @Test
    public void helpPagesOpenScrollAndReturn() {
        mainMenu();
        choose(Game.E_HELP);
        waitState(Game.SUBMENU, 2000);
        choose(Game.E_HOW_TO_PLAY);
        waitState(Game.TEXT, 2000);
        // The how-to-play text becomes the title text, and dialogState holds SUBMENU, the state
        // FIRE returns to.
        Assert.assertEquals(Game.texts[Game.E_HOW_TO_PLAY], Track.titleText);
        Assert.assertEquals(Game.SUBMENU, Game.dialogState);
        screenshot();
        pressTo(FIRE, Game.SUBMENU);
        Assert.assertEquals(Game.E_HELP, Game.menu.kind);

        choose(Game.E_CONTROLS);
        waitState(Game.CONTROLS, 2000);
        Assert.assertEquals(0, Track.controlsScroll);
        screenshot();
        // Ten DOWN presses go past the end of the controls text, so controlsScroll must stop below
        // 10; then end + 1 UP presses, one more than needed, check that it stops at 0.
        for (int i = 0; i < 10; i++) {
            press(DOWN);
        }
        screenshot();
        int end = Track.controlsScroll;
        Assert.assertTrue("the text stops at its end: " + end, end < 10);
        for (int i = 0; i <= end; i++) {
            press(UP);
        }
        Assert.assertEquals("the text stops at its top", 0, Track.controlsScroll);
        pressTo(SOFT_RIGHT, Game.SUBMENU);

        choose(Game.E_ABOUT);
        waitState(Game.ABOUT, 2000);
        screenshot();
        pressTo(FIRE, Game.SUBMENU);

        // Credits are left once with SOFT_RIGHT and once with FIRE; both must return to the
        // submenu.
        choose(Game.E_CREDITS);
        waitState(Game.CREDITS, 2000);
        screenshot();
        pressTo(SOFT_RIGHT, Game.SUBMENU);
        choose(Game.E_CREDITS);
        waitState(Game.CREDITS, 2000);
        pressTo(FIRE, Game.SUBMENU);
        pressTo(SOFT_RIGHT, Game.MENU);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void highScoresShowTheBestFiveAndRecordsShowTheRecordTable() throws Exception {
        mainMenu();
        // highScores is private, so it is read by reflection; the entries are added under the
        // Game.class lock, which a running tick holds, so the list is never changed during a tick.
        java.lang.reflect.Field field = Game.class.getDeclaredField("highScores");
        field.setAccessible(true);
        Vector<int[]> scores = (Vector<int[]>) field.get(null);
        synchronized (Game.class) {
            // Out of order, the best one last: a sixth and seventh score for the table to sort and cut.
            scores.addElement(new int[] {-1, 450, 77});
            scores.addElement(new int[] {-1, 10, 5});
            scores.addElement(new int[] {3, 999, 88});
        }
        choose(Game.E_SCORES);
        waitState(Game.SUBMENU, 2000);
        choose(Game.E_HIGH_SCORES);
        waitState(Game.HIGH_SCORES, 2000);
        screenshot();
        // scoreList is flat (id, score, ticks) triples, so scores sit at 1, 4, 7, 10, 13; the loop
        // compares each with the one before, and list[13] is the fifth score, which must beat the
        // added 10.
        int[] list = Game.scoreList;
        Assert.assertEquals("five (id, score, ticks) triples", 15, list.length);
        Assert.assertArrayEquals(new int[] {3, 999, 88}, java.util.Arrays.copyOfRange(list, 0, 3));
        Assert.assertArrayEquals(new int[] {-1, 450, 77}, java.util.Arrays.copyOfRange(list, 6, 9));
        for (int i = 4; i < list.length; i += 3) {
            Assert.assertTrue("best first", list[i - 3] >= list[i]);
        }
        Assert.assertTrue("the lowest score is left out", list[13] > 10);
        pressTo(FIRE, Game.SUBMENU);

        choose(Game.E_RECORDS);
        waitState(Game.RESULTS, 2000);
        // The records table is the RESULTS state with the showRecords flag set.
        Assert.assertTrue(Game.showRecords);
        screenshot();
        pressTo(FIRE, Game.SUBMENU);
        Assert.assertEquals(Game.E_SCORES, Game.menu.kind);
    }

    @Test
    public void exitQuestionDialogAndTooManyObjectsScreenReturn() {
        mainMenu();
        choose(Game.E_EXIT);
        waitState(Game.EXIT_QUESTION, 2000);
        screenshot();
        pressTo(SOFT_RIGHT, Game.MENU);
        Assert.assertEquals(Game.E_EXIT, Game.menu.selectedEntry().kind);

        // showDialog is called directly under the lock and switches at once to TEXT; the first
        // FIRE goes to HIGH_SCORES and sets confirmed, the second goes from there to MENU.
        synchronized (Game.class) {
            Game.confirmed = false;
            Game.showDialog("TITLE", "A dialog text\nover two lines", Game.HIGH_SCORES);
        }
        Assert.assertEquals(Game.TEXT, Game.state);
        Assert.assertEquals(Game.HIGH_SCORES, Game.dialogState);
        screenshot();
        pressTo(FIRE, Game.HIGH_SCORES);
        Assert.assertTrue(Game.confirmed);
        pressTo(FIRE, Game.MENU);

        synchronized (Game.class) {
            // Both calls run under one lock hold so no tick runs between them.
            Game.logError((byte) 68, Track.visibleRecords);
            // A second overflow while the screen shows must not make it return to itself.
            Game.logError((byte) 68, Track.visibleRecords);
        }
        Assert.assertEquals(Game.TOO_MANY_OBJECTS, Game.state);
        screenshot();
        // SOFT_LEFT must lead to MENU, not back to TOO_MANY_OBJECTS.
        pressTo(SOFT_LEFT, Game.MENU);
    }

    @Test
    public void pauseHoldsTheScreenUntilFire() {
        mainMenu();
        choose(Game.E_HELP);
        waitState(Game.SUBMENU, 2000);
        // hideNotify is called twice from the test thread; FIRE still returning to SUBMENU shows
        // the second call, made while paused, did not replace the state to resume.
        game().hideNotify();
        Assert.assertEquals(Game.PAUSED, Game.state);
        game().hideNotify();
        screenshot();
        boolean debug = Game.debug;
        press(DOWN);
        // 42 is the MIDP key code of '*'.
        press(42);
        press(SOFT_RIGHT);
        Assert.assertEquals("only fire resumes", Game.PAUSED, Game.state);
        // The ignored DOWN leaves the submenu cursor at 0.
        Assert.assertEquals(0, Game.menu.cursor);
        Assert.assertEquals("'*' does nothing while paused", debug, Game.debug);
        pressTo(FIRE, Game.SUBMENU);
        Assert.assertEquals(Game.E_HELP, Game.menu.kind);
        pressTo(SOFT_RIGHT, Game.MENU);
    }

    @Test
    public void starTogglesTheDebugOverlay() {
        mainMenu();
        Assert.assertFalse(Game.debug);
        press(42);
        until("the overlay to turn on", () -> Game.debug);
        Assert.assertEquals(Game.MENU, Game.state);
        // Pixel (180, 2) is the top middle of the 360-pixel-wide screen; masked to RGB, 0 is
        // black.
        Assert.assertEquals("the black bar of figures tops the screen", 0, screenshot().getRGB(180, 2) & 0xFFFFFF);
        press(42);
        until("the overlay to turn off", () -> !Game.debug);
        Assert.assertNotEquals(0, screenshot().getRGB(180, 2) & 0xFFFFFF);
    }
}
