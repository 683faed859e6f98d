// Test helper: runs GameMidlet in MicroEmulator's headless mode inside the test JVM and drives its Game canvas.
package unnamed;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM (the same static state the tests see) and sends it keys the way
 * MicroEmulator does: through the Display, whose event thread calls the canvas's keyPressed/keyReleased.
 * Every key call returns only after the event thread has handled it.
 */
public final class EmulatorHarness {

    /** Start-up timeout in milliseconds. */
    private static final long START_TIMEOUT = 20000;

    /**
     * This is set once per JVM and shared by every test class, so later tests find the game in
     * whatever state the earlier ones left it.
     */
    private static Game game;
    /** Everything printed on System.err, kept as well as printed. */
    private static final java.io.ByteArrayOutputStream ERRORS = new java.io.ByteArrayOutputStream();

    static {
        // The original stream is kept so that output still reaches the console. Each byte is also
        // copied into ERRORS, where screenshot() looks for stack traces from Game.paint.
        final java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                err.write(b);
                synchronized (ERRORS) {
                    ERRORS.write(b);
                }
            }
        }, true));
    }

    private EmulatorHarness() {
    }

    /** Starts GameMidlet on a 360 x 360 headless device if not yet started; returns its Game canvas. */
    public static synchronized Game game() {
        if (game == null) {
            // The emulator is started on its own daemon thread so this thread can poll for the
            // canvas, and so that thread never keeps the JVM alive after the tests.
            Thread starter = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader",
                            "--resizableDevice", "360", "360", "unnamed.GameMidlet"});
                }
            }, "midlet-start");
            starter.setDaemon(true);
            starter.start();
            // This fails the test if no Game is shown within START_TIMEOUT, 20 s.
            waitFor("the MIDlet to show a Game", new Callable<Boolean>() {
                public Boolean call() {
                    return current() instanceof Game;
                }
            }, START_TIMEOUT);
            // game() is synchronized, so concurrent callers cannot start the emulator twice.
            game = (Game) current();
        }
        return game;
    }

    /** The Displayable the running MIDlet shows, or null before it shows one. */
    public static Displayable current() {
        DisplayAccess display = display();
        // The display is null until the MIDlet exists and has one.
        return display == null ? null : display.getCurrent();
    }

    /** Presses and releases a key (MIDP key code, e.g. Canvas.KEY_NUM5, -1 up, -5 fire, -6 left soft). */
    public static void press(int keyCode) {
        // Starting the game first guarantees that display() is not null below.
        game();
        display().keyPressed(keyCode);
        // The sync after each event lets the event thread handle the press before the release, and
        // the release before the tick wait.
        sync();
        display().keyReleased(keyCode);
        sync();
        nextTick();
    }

    /** Waits until the game's loop has run a whole tick after now, so queued keys are handled. */
    public static void nextTick() {
        // animTime must pass a time taken after the key was sent. That proves the tick that
        // follows the key has begun; the lock below then waits for that tick to finish.
        final long now = System.currentTimeMillis();
        waitFor("a game tick", new Callable<Boolean>() {
            public Boolean call() {
                return Game.animTime > now;
            }
        }, 2000);
        // The tick holds this lock while it runs: taking it waits for the tick to end.
        synchronized (Game.class) {
            // This is a no-op. The block exists only to take and release the tick's lock.
            Game.animTime += 0;
        }
    }

    /** Holds a key down for about ms milliseconds, then releases it. */
    public static void hold(int keyCode, int ms) {
        game();
        display().keyPressed(keyCode);
        sync();
        sleep(ms);
        display().keyReleased(keyCode);
        sync();
    }

    /** Polls cond every 20 ms; fails the test with "timed out waiting for " + what after timeoutMs. */
    public static void waitFor(String what, Callable<Boolean> cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                // Any exception from cond counts as "not yet". Fields may still be null early in
                // start-up.
                if (Boolean.TRUE.equals(cond.call())) {
                    return;
                }
            } catch (Exception e) {
                // not ready yet: try again
            }
            // cond is always checked once more after the deadline, before the test fails.
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Paints the Game, on the emulator's event thread, into a new image of the canvas's size. */
    public static BufferedImage screenshot() {
        final Game g = game();
        final int w = g.getWidth();
        final int h = g.getHeight();
        // The array lives outside the Runnable so the event thread can fill it. At 360 x 360 it
        // holds 129600 pixels.
        final int[] rgb = new int[w * h];
        // Painting on the event thread keeps it from overlapping key handling and the emulator's
        // own paints.
        runOnEventThread(new Runnable() {
            public void run() {
                Image image = Image.createImage(w, h);
                Graphics graphics = image.getGraphics();
                g.paint(graphics);
                image.getRGB(rgb, 0, w, 0, 0, w, h);
            }
        });
        // This takes everything printed since the previous screenshot, then clears it. Each
        // screenshot therefore reports only traces printed since the last one.
        String printed = new String(ERRORS.toByteArray());
        ERRORS.reset();
        // Game.paint prints what a screen throws instead of stopping the game: that fails here.
        Assert.assertFalse(printed, printed.indexOf("at unnamed.Game.paint") >= 0);
        // TYPE_INT_RGB drops the alpha byte that getRGB returned.
        BufferedImage shot = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        shot.setRGB(0, 0, w, h, rgb, 0, w);
        return shot;
    }

    /** Runs r on the emulator's event thread after the events already queued, and waits for it. */
    public static void runOnEventThread(final Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        // The error is held in an array so the anonymous Runnable can store it.
        final Throwable[] error = new Throwable[1];
        // callSerially queues r after the events already pending. Waiting on it therefore drains
        // the queue up to this point.
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    error[0] = t;
                } finally {
                    // The latch is released in finally, so a throwing r still wakes the waiting
                    // test.
                    done.countDown();
                }
            }
        });
        try {
            // This fails the test if the event thread is stuck for 5 s.
            Assert.assertTrue("event thread did not answer", done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // The error is rethrown on the test thread so the test fails with it as the cause.
        if (error[0] != null) {
            throw new RuntimeException("on the event thread", error[0]);
        }
    }

    /** Waits until the emulator's event thread has handled the events queued so far. */
    public static void sync() {
        runOnEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    /** MIDP key codes of the emulator's keys. */
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    /** Waits for start-up, answers its sound question, and leaves the game on the main menu. */
    public static void mainMenu() {
        game();
        // This relies on every state before the sound question being numbered below
        // SOUND_QUESTION.
        waitFor("start-up", new Callable<Boolean>() {
            public Boolean call() {
                return Game.state >= Game.SOUND_QUESTION;
            }
        }, START_TIMEOUT);
        // Only the first start asks about sound, and SOFT_LEFT answers it. After that the game is
        // already past the question, so the main menu is shown directly, under the tick's lock,
        // with tournament cleared.
        if (Game.state == Game.SOUND_QUESTION) {
            press(SOFT_LEFT);
        } else {
            synchronized (Game.class) {
                Game.tournament = false;
                Game.showMainMenu();
            }
        }
        waitState(Game.MENU, 2000);
    }

    public static void waitState(final int state, long timeoutMs) {
        // The "now" in the message is the state when waiting began, not when it timed out.
        waitFor("state " + state + " (now " + Game.state + ")", new Callable<Boolean>() {
            public Boolean call() {
                return Game.state == state;
            }
        }, timeoutMs);
    }

    /** Presses a key without releasing it. */
    public static void down(int keyCode) {
        game();
        display().keyPressed(keyCode);
        sync();
    }

    public static void up(int keyCode) {
        display().keyReleased(keyCode);
        sync();
    }

    /** Moves the menu cursor to the entry of the given kind and selects it. */
    public static void choose(int kind) {
        // The loop is bounded by the entry count so a missing kind cannot loop forever. The
        // assertion below then fails instead.
        for (int i = 0; i < Game.menu.entryCount() && Game.menu.selectedEntry().kind != kind; i++) {
            press(DOWN);
            sleep(60);
        }
        Assert.assertEquals(kind, Game.menu.selectedEntry().kind);
        press(FIRE);
        sleep(60);
    }

    /** Where the riding helper aims: a world point for the bike. */
    public interface Aim {
        int[] at(Car car);
    }

    /** The path point two ahead of the bike. */
    public static final Aim PATH = new Aim() {
        public int[] at(Car car) {
            short[] points = Track.pathPoints;
            // The points are x, y pairs, so +4 is two points ahead. The % wraps from the last
            // point back to the first.
            int next = (car.pathIndex + 4) % points.length;
            return new int[] {points[next], points[next + 1]};
        }
    };

    /** Rides along the path: see the other ride. */
    public static void ride(String what, Callable<Boolean> done, long timeoutMs) {
        ride(what, done, timeoutMs, PATH, 6);
    }

    /**
     * Rides the player's bike like a player: holds accelerate and steers with left and right
     * toward aim when the heading is more than tolerance degrees off, until done answers true or
     * timeoutMs passes.
     */
    public static void ride(String what, Callable<Boolean> done, long timeoutMs, Aim aim, int tolerance) {
        long end = System.currentTimeMillis() + timeoutMs;
        int held = 0;
        // Accelerate stays down for the whole ride. The finally block releases it even when the
        // ride fails, so no key stays down into the next test.
        down(UP);
        try {
            while (!Boolean.TRUE.equals(done.call())) {
                Assert.assertTrue("timed out riding until " + what, System.currentTimeMillis() < end);
                Car car = Game.car;
                int[] target = aim.at(car);
                // The bike's position is shifted by the scroll and one tile into the frame of the
                // aim point.
                int want = GeometryMath.directionDegrees(car.positionX + Track.scrollX - Track.tileSize,
                        car.positionY + Track.scrollY - Track.tileSize, target[0], target[1]);
                // This maps the difference into -180..179. Adding 540 makes it positive before the
                // %, because Java's % keeps the sign. Example: want 10, heading 350 gives -340,
                // then 200, then 20, so the bike steers left.
                int diff = ((want - car.heading) % 360 + 540) % 360 - 180;
                // A bike that steers gets no throttle: get going straight first.
                int key = car.energy < 60 ? 0 : diff > tolerance ? LEFT : diff < -tolerance ? RIGHT : 0;
                // Keys change only when the wanted key changes, not on every 20 ms poll.
                if (key != held) {
                    if (held != 0) {
                        // The old key is released before the new one is pressed, so left and right
                        // are never down together.
                        up(held);
                    }
                    if (key != 0) {
                        down(key);
                    }
                    held = key;
                }
                sleep(20);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (held != 0) {
                up(held);
            }
            up(UP);
        }
    }

    private static DisplayAccess display() {
        // Each step can be null before the MIDlet and its display exist.
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        MIDletAccess access = midlet == null ? null : MIDletBridge.getMIDletAccess(midlet);
        return access == null ? null : access.getDisplayAccess();
    }

    private static void sleep(long ms) {
        try {
            // Interruption becomes unchecked so callers need not declare it.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
