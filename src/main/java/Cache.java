/*
 * The cache of the unit drawing (GameCanvas collectVisible): while it is open the units that need
 * an update are sorted by depth and drawn each frame. A valid cache would still hold a picture of
 * the units drawn on earlier frames, so that only units coming into view need drawing again; this
 * game keeps no such picture and draws every frame in full, so the cache is never valid and every
 * visible unit is drawn each frame.
 */
final class Cache {
    private static boolean opened;

    /** Opens cache id (the game uses 0 only). */
    static void open(int id) {
        opened = true;
    }

    static void clear() {
        opened = false;
    }

    static boolean isEnabled() {
        return opened;
    }

    static boolean isValid() {
        return false;
    }
}
