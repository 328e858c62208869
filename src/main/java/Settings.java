/**
 * Game-wide settings that the purchase pages change.
 */
public final class Settings {
    /** Set to 1 when a key or revive purchase (SMS 3, 4) was refused. */
    public static int adMode = 0;
}
