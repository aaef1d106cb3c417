package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's tunes (MIDI files kept as byte tables in the resources)
 * through the phone's media API. A volume of 0 keeps it silent. The tune
 * asked for is started on the next update, from the game loop.
 */
public final class SoundPlayer {

	private Player player;

	private int current = -1;

	private int pending = -1;

	private boolean pendingLoop;

	private int volume;

	public final void play(int sound, boolean loop, boolean repeat) {
		if (!repeat && sound == current && player != null) {
			return;
		}
		pending = sound;
		pendingLoop = loop;
	}

	public final void update() {
		if (pending < 0) {
			return;
		}
		int sound = pending;
		stop();
		if (volume == 0) {
			return;
		}
		try {
			byte[] data = ResourceManager.getBytes(sound);
			player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
			player.realize();
			if (pendingLoop) {
				player.setLoopCount(-1);
			}
			current = sound;
			applyVolume();
			player.start();
		} catch (Exception e) {
			stop();
		}
	}

	public final void stop() {
		pending = -1;
		current = -1;
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {}
			player = null;
		}
	}

	public final void setVolume(int music, int effects) {
		volume = music;
		if (volume == 0) {
			stop();
			return;
		}
		applyVolume();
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
