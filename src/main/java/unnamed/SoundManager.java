/*
 * Singleton that loads up to 12 sounds into fixed slots and tracks the one playing in currentSlot.
 * load hands out the next slot number and stores a media Player (type 2) for .wav, .amr and .mid
 * files or a device Sound (type 1) for .ott files. play stops the current sound before starting
 * another, and can refuse while a higher-numbered slot is still playing. getPlayingSlot refreshes
 * currentSlot from the real playback state, and stopAll stops every slot handed out so far. All
 * slot tables are static.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    private boolean enabled;
    private static SoundManager instance;

    /**
     * A percentage: Sound gain gets it scaled to 0-255, and the VolumeControl gets it as it is.
     */
    public static int volume = 60;

    private static Player[] players;
    private static Sound[] sounds;

    /**
     * Per slot: 1 for Sound, 2 for Player, 0 for empty. play and stop do nothing to type-0 slots
     * apart from stop clearing currentSlot.
     */
    private static int[] types;

    /**
     * Index of the last slot handed out. It is -1 before any load and is raised on every call,
     * including calls that fail.
     */
    private static int count;
    /**
     * Slot of the sound last started. stop sets it to -1, and so does getPlayingSlot once playback
     * has ended.
     */
    private static int currentSlot;

    private SoundManager() {
        this.enabled = true;
        players = new Player[12];
        sounds = new Sound[12];
        types = new int[12];
        count = -1;
    }

    public static final SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }

        return instance;
    }

    public final void play(int index, boolean loop, boolean ifHigherPriority) {
        // Ignores -1 and slots 12 and above.
        if (index < 12 && index != -1) {
            if (this.enabled) {
                if (ifHigherPriority) {
                    this.getPlayingSlot();
                    // The slot number is the priority, so a higher-numbered sound still playing
                    // blocks a lower one. Example: slot 7 playing blocks play(3, ..., true) but
                    // not play(9, ..., true).
                    if (currentSlot > index) {
                        return;
                    }
                }

                int started;
                switch (types[index]) {
                    case 1:
                        this.stop(currentSlot);
                        currentSlot = index;
                        // Example: volume 60 gives gain 60 * 255 / 100 = 153.
                        sounds[index].setGain(volume * 255 / 100);
                        sounds[index].play(loop ? 0 : 1);
                        return;
                    case 2:
                        VolumeControl vc;
                        if ((vc = (VolumeControl) players[index].getControl("VolumeControl")) != null) {
                            vc.setLevel(volume);
                        }

                        started = 0;

                        // Tries once; a player that fails to start stays silent.
                        while (started == 0) {
                            try {
                                this.stop(currentSlot);
                                // A loop count of -1 repeats without end; 1 plays once.
                                players[index].setLoopCount(loop ? -1 : 1);
                                players[index].start();
                                currentSlot = index;
                                started = 1;
                            } catch (MediaException e) {
                                e.printStackTrace();
                                started = -1;
                            }
                        }
                }

            }
        }
    }

    public final void stop(int index) {
        if (index < 12 && index != -1) {
            int stopped;
            switch (types[index]) {
                case 1:
                    sounds[index].stop();
                    break;
                case 2:
                    stopped = 0;

                    // Swallows every error; a stop that fails leaves the player as it is.
                    while (stopped == 0) {
                        try {
                            players[index].stop();
                            stopped = 1;
                        } catch (Exception e) {
                            stopped = -1;
                        }
                    }
            }

            // Cleared even when the stopped slot was not the current one.
            currentSlot = -1;
        }
    }

    public final int load(String filename) {
        byte[] data;
        String ext;
        // Incremented before any check, so a rejected file still uses up a slot number.
        ++count;
        if (filename == null) {
            return -1;
        } else {
            // Example: count starts at -1, so the 13th call sees count 12 and fails.
            if (count == 12) {
                return -1;
            }

            // A .wav, .amr or .mid file whose bytes can be read becomes a Player. Any other
            // extension, or unreadable data, falls through to the .ott check.
            if (!(ext = filename.substring(filename.lastIndexOf('.'))
                    .toLowerCase())
                    .equals(".wav") && !ext.equals(".amr") && !ext.equals(".mid")
                    || (data = ResourceLoader.getInstance().readBytes(filename)) == null) {
                if (ext.equals(".ott") && (data = ResourceLoader.getInstance().readBytes(filename)) != null) {
                    Sound s = new Sound(data, 1);
                    sounds[count] = s;
                    types[count] = 1;
                    return count;
                }

                return -1;
            } else {
                try {
                    InputStream input = new ByteArrayInputStream(data);
                    // MIDI gets an explicit content type; the others use "audio/" plus the
                    // extension without its dot, such as audio/amr.
                    Player player = ext.equals(".mid") ? Manager.createPlayer(input, "audio/midi") : Manager
                            .createPlayer(input, "audio/" + ext.substring(1));
                    // Realized and prefetched at load time, so play only has to start it.
                    player.realize();
                    player.prefetch();
                    players[count] = player;
                    types[count] = 2;
                    return count;
                } catch (Exception e) {
                    return -1;
                }
            }
        }
    }

    /**
     * Clears currentSlot once its sound has finished.
     */
    public final int getPlayingSlot() {
        if (currentSlot != -1) {
            switch (types[currentSlot]) {
                case 1:
                    if (sounds[currentSlot].getState() != 0) {
                        currentSlot = -1;
                    }
                    break;
                case 2:
                    if (players[currentSlot].getState() != Player.STARTED) {
                        currentSlot = -1;
                    }
            }
        }

        return currentSlot;
    }

    public final void stopAll() {
        // Covers slots 0 to count, including slots whose load failed; for those, stop only clears
        // currentSlot. When count has reached 12, stop(12) is ignored by its range check.
        for (int i = 0; i <= count; ++i) {
            this.stop(i);
        }

    }
}
