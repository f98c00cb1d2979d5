/*
 * Plays the game's sounds through javax.microedition.media. createSlots makes room for the sound
 * ids and load fills slot id from entry id of a sound file such as "/4", which has the game's
 * archive layout (see GameCanvas setArchiveName/seekTo): u16 entry count, u16 chunk count (1),
 * u16 first entry of the chunk (0), s32 offsets of each entry and of the end, then the entries,
 * each a flag byte (0: stored) and a WAV file. The file is read here with its own stream, so an
 * archive the game has open stays where it is. play starts a slot on one of two channels (the
 * game puts ids from 8 up on 0 and the rest on 1); a channel is free again once its sound ends,
 * is stopped or fails. Failures are quiet: a slot that cannot be read stays empty and a sound
 * the device cannot play leaves its channel free.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class SoundManager implements PlayerListener {
    private static byte[][] slots;
    private static int volume = 100;
    private static final Player[] players = new Player[2];
    private static final int[] playingIds = {-1, -1};
    private static final SoundManager listener = new SoundManager();

    /** Room for ids 0..count-1; slots already loaded keep their sound. */
    static void createSlots(int count) {
        if (slots != null && slots.length >= count) {
            return;
        }
        byte[][] loaded = slots;
        slots = new byte[count][];
        if (loaded != null) {
            System.arraycopy(loaded, 0, slots, 0, loaded.length);
        }
    }

    static boolean isLoaded(int id) {
        return slots != null && id >= 0 && id < slots.length && slots[id] != null;
    }

    /** Fills slot id from entry id of the archive at path; on any failure the slot stays empty. */
    static void load(String path, int id) {
        if (slots == null || id < 0 || id >= slots.length) {
            return;
        }
        InputStream in = null;
        try {
            in = listener.getClass().getResourceAsStream(path);
            int total = readShort(in);
            int chunks = readShort(in);
            int inFirstChunk = chunks > 1 ? 0 : total;
            for (int i = 0; i < chunks; i++) {
                int start = readShort(in);
                if (i == 1) {
                    inFirstChunk = start;
                }
            }
            if (id >= inFirstChunk) {
                return;
            }
            int position = 4 + 2 * chunks;
            int offset = 0;
            int end = 0;
            for (int i = 0; i <= id + 1; i++) {
                offset = end;
                end = readInt(in);
                position += 4;
            }
            skip(in, offset - position);
            // A flag of 127 or more marks an LZMA entry, which sounds do not use.
            if (end - offset < 2 || in.read() >= 127) {
                return;
            }
            byte[] data = new byte[end - offset - 1];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    return;
                }
                read += n;
            }
            slots[id] = data;
        } catch (Exception e) {
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /** The level (0..100) for sounds started from now on, scaled by each play's own volume. */
    static void setVolume(int level) {
        volume = level;
    }

    /**
     * Stops whatever the channel plays and starts slot id on it. loops is the number of plays;
     * 0 or less repeats until stopped. priority is settled by the caller and not used here.
     */
    static void play(int channel, int id, int loops, int vol, int priority) {
        stop(channel);
        if (!isLoaded(id)) {
            return;
        }
        Player player = null;
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(slots[id]), "audio/x-wav");
            if (player == null) {
                return;
            }
            player.addPlayerListener(listener);
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * vol / 100);
            }
            if (loops != 1) {
                player.setLoopCount(loops > 0 ? loops : -1);
            }
            players[channel] = player;
            playingIds[channel] = id;
            player.start();
        } catch (Exception e) {
            players[channel] = player;
            stop(channel);
        }
    }

    static boolean isPlaying(int channel) {
        return players[channel] != null;
    }

    /** The id playing on the channel, -1 when it is free. */
    static int getPlayingSound(int channel) {
        return players[channel] != null ? playingIds[channel] : -1;
    }

    static void stop(int channel) {
        Player player = players[channel];
        players[channel] = null;
        playingIds[channel] = -1;
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
        }
    }

    static void stopAll() {
        for (int i = 0; i < players.length; i++) {
            stop(i);
        }
    }

    /** A sound that ended, failed or was closed frees its channel (if it still holds it). */
    public void playerUpdate(Player player, String event, Object data) {
        if (END_OF_MEDIA.equals(event) || ERROR.equals(event) || CLOSED.equals(event)) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] == player) {
                    stop(i);
                }
            }
        }
    }

    private static int readShort(InputStream in) throws Exception {
        return in.read() | in.read() << 8;
    }

    private static int readInt(InputStream in) throws Exception {
        return readShort(in) | readShort(in) << 16;
    }

    private static void skip(InputStream in, int n) throws Exception {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new Exception();
                }
                skipped = 1;
            }
            n -= (int) skipped;
        }
    }
}
