/*
 * Starts the game and follows it from the loading state through the sound question to the main
 * menu. The loading condition records the highest `loadedCount` and the `loadTotal` it sees, and
 * afterwards the counter must equal that total. The test then answers the sound question, checks
 * the menu's first entry, and moves the menu cursor down and back up past the top.
 */
package unnamed;

import static unnamed.EmulatorHarness.*;

import java.util.concurrent.Callable;

import org.junit.Assert;
import org.junit.Test;

/** Start-up through the MIDlet: logo, loading bar, sound question, main menu and its cursor. */
public class StartupTest {

    @Test
    public void startsThroughTheLoadingBarToTheMainMenu() {
        game();
        final int[] seen = new int[2];
        waitFor("the loading bar to fill", new Callable<Boolean>() {
            public Boolean call() {
                if (Game.state == Game.LOADING) {
                    // The loading bar's progress is kept at its highest value seen, since polls
                    // can miss steps.
                    seen[0] = Math.max(seen[0], Game.loadedCount);
                    seen[1] = Game.loadTotal;
                    screenshot();
                }
                return Game.state == Game.SOUND_QUESTION;
            }
        }, 20000);
        Assert.assertTrue("the bar moved", seen[0] > 0);
        // Once loading is over, the count must have reached the last total seen during loading.
        Assert.assertEquals("every resource step ran", seen[1], Game.loadedCount);
        Assert.assertNotNull(Track.fonts[5]);
        Assert.assertNotNull(Track.lqaResources[14]);
        Assert.assertTrue(Track.maxVisibleRows > 0);
        screenshot();
        // SOFT_LEFT answers the sound question with sound turned on.
        press(SOFT_LEFT);
        waitState(Game.MENU, 2000);
        Assert.assertTrue(Sound.enabled);
        Assert.assertEquals(-1, Game.menu.kind);
        Assert.assertEquals(Game.E_QUICK_RACE, Game.menu.selectedEntry().kind);
        screenshot();
        press(DOWN);
        waitFor("the cursor to move down", new Callable<Boolean>() {
            public Boolean call() {
                return Game.menu.cursor == 1;
            }
        }, 1000);
        // From entry 1, the first UP reaches entry 0 and the second wraps to the last entry.
        press(UP);
        press(UP);
        waitFor("the cursor to wrap to the last entry", new Callable<Boolean>() {
            public Boolean call() {
                return Game.menu.cursor == Game.menu.entryCount() - 1;
            }
        }, 1000);
        screenshot();
    }
}
