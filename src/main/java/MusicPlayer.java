/*
 * Plays one audio resource at a time through a single static MMAPI Player. Each play call closes
 * the previous player, opens the chosen file as a classpath resource, picks the MIDI or AMR
 * content type from its extension and starts it with the given loop count. player and currentTrack
 * are static, so all instances share them, and stop releases the player and resets currentTrack to
 * 0.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer {

    private static Player player;
    public static int currentTrack;
    String[] trackPaths = new String[4];

    /**
     * Index 0 returns before anything else, so the current track keeps playing; 1..3 select a
     * path. Nothing plays unless Derby.soundOn is set.
     */
    public final void play(int trackIndex, int loopCount) {
        trackPaths[1] = "/Data_Music/7s_BackGround.mid";
        trackPaths[2] = "/Data_Music/7s_GameSound.amr";
        trackPaths[3] = "/Data_Music/7s_Crowds.amr";

        if (trackIndex == 0) {
            return;
        }

        // With sound off, the call returns without touching a player that is already playing.
        if (Derby.soundOn) {
            if (player != null) {
                player.deallocate();
                player.close();
                player = null;
            }
            InputStream stream = null;
            try {
                stream = getClass().getResourceAsStream(trackPaths[trackIndex]);
                // currentTrack is set before the player is built, so it records the request even
                // if loading then fails.
                currentTrack = trackIndex;

                if (trackPaths[trackIndex].endsWith("mid")) {
                    player = Manager.createPlayer(stream, "audio/MIDI");
                    // In MMAPI, a loop count of -1 loops without end and 1 plays once.
                    player.setLoopCount(loopCount);
                } else if (trackPaths[trackIndex].endsWith("amr")) {
                    player = Manager.createPlayer(stream, "audio/amr");
                    player.setLoopCount(loopCount);
                }
                player.realize();
                player.prefetch();
                player.start();

            } catch (Exception e) {
                // A player closes its own stream; one that no player took is closed here.
                if (player == null && stream != null) {
                    try {
                        stream.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    public final void stop() {
        if (player != null) {
            try {
                player.deallocate();
                player.close();
                player = null;
                currentTrack = 0;
            } catch (Exception e) {
            }
        }
    }
}
