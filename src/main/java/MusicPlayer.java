import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Holds at most one Player at a time. Track numbers index trackFiles.
 */
public final class MusicPlayer extends GameScreens {
    // Plays the game's MIDI tracks
    public static Player player;
    /**
     * -1 means no track is loaded.
     */
    private static int currentTrack = -1;
    /**
     * A plain flag: calls made while a switch is under way return false.
     */
    private static boolean switching = false; // Dummy mutex to make sure multiple players are not created
    // Ordered array (numbers are indexes)
    private static String[] trackFiles = {"/intro.mid", "/song.mid",
            "/open.mid", "/move_snake_small.mid", "/move_snake_big.mid",
            "/move_snake_small_1.mid", "/move_snake_big_1.mid",
            "/swap.mid", "/done.mid", "/win_1.mid"
    };

    /**
     * The previous player is fully released first. The new one is prefetched but not started.
     */
    public static void playTrack(int index) {
        try {
            stop();
            player = Manager.createPlayer(Kernel.instance.getClass().getResourceAsStream(trackFiles[index]), "audio/midi");
            player.realize();
            player.prefetch();
            currentTrack = index;
        } catch (Exception e) {
            // Release resources prematurely
            releasePlayer(true);
        }
    }

    /**
     * Stops the player if it is playing. With a full release the player is also freed and closed.
     *
     * @param fullRelease Set this to <code>true</code> to free all resources allocated by the player
     */
    public static void releasePlayer(boolean fullRelease) {
        // A full release closes the player and sets it to null. Otherwise it only stops, keeping
        // the loaded track for a restart.
        try {
            if (player != null) {
                synchronized (player) {
                    if (player.getState() == Player.STARTED) try {
                        player.stop();
                    } catch (Exception e) {
                    }
                    if (fullRelease) {
                        // Deallocate comes before close.
                        if (player.getState() != Player.CLOSED) player.deallocate();
                        player.close();
                        player = null;
                    }
                }
                // A plain stop keeps the loaded track
                if (!fullRelease) return;
            }
        } catch (Exception e) {
            player = null;
        }
        currentTrack = -1;
        System.gc();
    }

    /**
     * Method plays the specified MIDI track.
     *
     * @param trackId         Index of the track
     * @param repeatIfPlaying When <code>true</code> the track loops endlessly, else it is played once.
     * @return Returns <code>false</code> if the track is disabled, another call is in progress or starting failed, otherwise <code>true</code>.
     */
    public static boolean play(int trackId, boolean repeatIfPlaying) {
        return startPlayback(trackId, repeatIfPlaying);
    }

    private static boolean startPlayback(int trackId, boolean repeat) {
        boolean result = true;
        // Skip disabled tracks
        if ((trackId > 1 && !SaveData.soundEnabled) || (trackId <= 1 && !SaveData.musicEnabled))
            return false;
        if (switching) return false;
        switching = true;
        // Check if we have already loaded the right player?
        if (player == null || currentTrack != trackId) playTrack(trackId);
        // A track that is already playing is left alone and counts as success.
        if (player != null && player.getState() != Player.STARTED) // It is not playing anymore
            if (player.getState() != Player.CLOSED) synchronized (player) {
                currentTrack = trackId;
                try {
                    // Loop endlessly or play once
                    player.setLoopCount(repeat ? -1 : 1);
                    player.start(); // Start the same MIDI
                } catch (Exception ex) {
                    result = false;
                    // Release resources prematurely
                    releasePlayer(true);
                }
            }
        // No player means the track could not be loaded.
        if (player == null) result = false;
        switching = false;
        return result;
    }

    /**
     * Always a full release, so the player is closed and set to null.
     */
    public static void stop() {
        releasePlayer(true);
    }
}
