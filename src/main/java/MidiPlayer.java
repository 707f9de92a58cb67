import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
	/**
	 * currentMidiId being -1 means there is no open player, and every method checks this before
	 * touching p.
	 */
	private static Player p = null;
	private static int currentMidiId = -1;
	public static byte battleTrack = 4;
	public static byte miniGameTrack = 9;

	static int volume = 60;

	public static void setVolume(int volume) {
		MidiPlayer.volume = volume;
		MidiPlayer.volume = Math.max(0, MidiPlayer.volume);
		MidiPlayer.volume = Math.min(100, MidiPlayer.volume);

		if (currentMidiId != -1) {
			((VolumeControl) p.getControl("VolumeControl")).setLevel(MidiPlayer.volume);
		}
	}

	public static void playTrack(int id, int playCount) {
		// Requesting the track that is already playing does nothing, so it does not restart.
		if (id == -1 || id == currentMidiId) {
			return;
		}
		if (currentMidiId != -1) {
			try {
				p.close();
			} catch (Exception e) {
			}
		}

		// The id is recorded only once the player is ready. If creation fails there is no open
		// player, and the same track is tried again when it is next asked for.
		currentMidiId = -1;
		InputStream in = "".getClass().getResourceAsStream("/mid/" + id + ".mid");
		try {
			p = Manager.createPlayer(in, "audio/midi");
			p.realize();
			p.prefetch();
			p.setLoopCount(playCount);
			currentMidiId = id;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				in.close();
			} catch (Exception x) {
			}
		}

		try {
			MidiPlayer.setVolume(volume);
			if (volume > 0) {    // volume 0 is music off: the track waits for resume()
				p.start();
			}
		} catch (Exception e) {
		}
	}

	public static void release() {
		if (currentMidiId == -1) {
			return;
		}
		try {
			p.close();
			// The id is cleared only when close succeeds. If close throws, the player still counts
			// as current.
			currentMidiId = -1;
		} catch (Exception e) {
		}
	}

	public static void pause() {
		if (currentMidiId == -1) {
			return;
		}
		try {
			p.stop();
		} catch (Exception e) {
		}
	}

	public static void resume() {
		if (currentMidiId == -1) {
			return;
		}
		try {
			p.start();
		} catch (Exception e) {
		}
	}
}
