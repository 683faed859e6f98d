// Plays the short WAV sound effects through the MIDP media API.
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound effects. Effect id plays the resource "/sound" + id + ".wav". Every failure is printed
 * and otherwise ignored, so a device without audio still runs the game.
 */
public final class Sound {

    /** When false, play does nothing. */
    public static boolean enabled = true;

    /** The last player created for each effect id; grown as needed. */
    private static Player[] players = new Player[4];

    private Sound() {
    }

    /**
     * Plays effect id times times (-1 loops until replaced) at volume Game.volume, closing the
     * player this id used before.
     */
    static void play(int id, int times) {
        // times 0 is returned here, because Player.setLoopCount rejects 0; -1 loops without end.
        if (!enabled || id < 0 || times == 0) {
            return;
        }
        try {
            // An id past the end grows the array to exactly id + 1 slots and keeps the existing
            // players.
            if (id >= players.length) {
                Player[] grown = new Player[id + 1];
                System.arraycopy(players, 0, grown, 0, players.length);
                players = grown;
            }
            Player old = players[id];
            if (old != null) {
                // The slot is cleared before closing, so a failing close never leaves the old
                // player stored.
                players[id] = null;
                try {
                    old.close();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
            InputStream in = Sound.class.getResourceAsStream("/sound" + id + ".wav");
            if (in == null) {
                System.out.println("ERROR: sound " + id + " not found");
                return;
            }
            Player player = Manager.createPlayer(in, "audio/x-wav");
            // Stored before realize, so if realize or start throws, the next play of this id still
            // closes it.
            players[id] = player;
            player.realize();
            player.setLoopCount(times);
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            // Without a volume control the effect plays at the device's default level.
            if (volume != null) {
                volume.setLevel(Game.volume);
            }
            player.start();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
