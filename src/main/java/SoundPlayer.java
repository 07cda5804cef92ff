import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's music: one MIDI player at a time, for the tracks /bg_N.mid and /ft_N.mid in the JAR.
 * Volume 0 means sound is off: play() then only remembers the track. A missing or unplayable
 * file plays nothing.
 */
public class SoundPlayer {
	static SoundPlayer instance;

	Player player;
	// 0..100; 0 until the sound prompt sets it.
	int volume;
	// The latest track asked for, for refresh().
	String path;
	int loops;

	public static SoundPlayer getInstance() {
		if (instance == null) {
			instance = new SoundPlayer();
		}
		return instance;
	}

	/**
	 * Starts the track from the beginning, replacing the one playing. loops is the play count;
	 * -1 repeats forever.
	 */
	public synchronized void play(String path, int loops) {
		this.path = path;
		this.loops = loops;
		release();
		if (volume == 0) {
			return;
		}
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			return;
		}
		try {
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(loops);
			applyVolume();
			player.start();
		} catch (Exception ex) {
			release();
		}
	}

	public synchronized void stop() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * 0..100; 0 stops the music and keeps it off until a higher volume is set.
	 */
	public synchronized void setVolume(int volume) {
		this.volume = volume;
		if (volume == 0) {
			release();
		} else {
			applyVolume();
		}
	}

	/**
	 * Stops and frees the player.
	 */
	public synchronized void release() {
		if (player != null) {
			try {
				player.close();
			} catch (Exception ex) {
			}
			player = null;
		}
	}

	/**
	 * Plays the latest track again from the start.
	 */
	public synchronized void refresh() {
		if (path != null) {
			play(path, loops);
		}
	}

	private void applyVolume() {
		if (player != null) {
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
		}
	}
}
