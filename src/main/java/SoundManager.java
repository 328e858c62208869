import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's MIDI tracks, one at a time. players[i] holds track i's player once it is made:
 * the preloaded tracks at construction, the others on their first play. A stopped or released
 * player stays in players[] at REALIZED (200). Without a sound device the players fail quietly
 * and the game goes on.
 */
public final class SoundManager {
    public static boolean enabled = true;
    public Player[] players;
    private final String[] paths;
    private final int[][] tracks;
    private int current = -1;

    /**
     * tracks[i][0] is the index in paths of track i; preload marks the tracks made at once. The
     * last argument is not used: every player made is kept.
     */
    public SoundManager(String[] paths, int[][] tracks, boolean[] preload, boolean keepAll) {
        this.paths = paths;
        this.tracks = tracks;
        players = new Player[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            if (i < preload.length && preload[i]) {
                create(i);
            }
        }
    }

    private Player create(int track) {
        if (players[track] == null) {
            try {
                InputStream in = SoundManager.class.getResourceAsStream(paths[tracks[track][0]]);
                players[track] = Manager.createPlayer(in, "audio/midi");
                players[track].realize();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return players[track];
    }

    /** Plays track, loops times (-1 for ever), after stopping the one that plays; only while enabled. */
    public void play(int track, int loops) {
        if (!enabled) {
            return;
        }
        if (current != track) {
            stop();
        }
        Player p = create(track);
        if (p == null || p.getState() == Player.STARTED) {
            return;
        }
        current = track;
        try {
            p.setLoopCount(loops);
            p.start();
        } catch (Throwable e) {
            // No sound device: the player stays REALIZED and the game goes on silent.
        }
    }

    /** Stops the playing track and returns its player to REALIZED. */
    public void stop() {
        if (current < 0) {
            return;
        }
        Player p = players[current];
        current = -1;
        if (p != null) {
            try {
                p.stop();
                p.deallocate();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /** Holds the playing track where it is. */
    public void pause() {
        if (current >= 0 && players[current] != null) {
            try {
                players[current].stop();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /** Goes on with the track that pause held. */
    public void resume() {
        if (enabled && current >= 0 && players[current] != null) {
            try {
                players[current].start();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /** Stops the music and frees every player's resources; the players stay for the next play. */
    public void releasePlayers() {
        stop();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].deallocate();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
