// User settings shared across screens.
package unnamed;

/**
 * Holds user settings.
 */
public final class Settings {

    /** When true the soft-key labels are swapped: the left action is drawn on the right. */
    public static boolean mirrored = false;

    /**
     * Holds only static state, so it is never instantiated.
     */
    private Settings() {
    }
}
