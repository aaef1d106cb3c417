package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The inputs of a round with their ticks, so that the round can be played
 * again from the same seed: a list of presses (1 left, 2 right, 4 jump) and a
 * list of releases, each written and read in cycles of 512 entries. Stored in
 * record store 3.
 */
public final class Recording {

	// which list recordAt() changes
	public static final int replayBase = 0;
	public static final int playMode = 1;

	private static final int CYCLE = 512;
	private static final int CAPACITY = CYCLE * 8;

	public static int seed;

	// presses: next entry to write or to play
	public static int writePos;
	public static int writeCycles;

	// releases: next entry to write or to play
	public static int playPos;
	public static int playCycles;

	/**
	 * Entries are kept in 8 cycles of 512, 4096 per list. record() and play() drop inputs past
	 * that.
	 */
	private static final int[][] ticks = new int[2][CAPACITY];
	private static final byte[][] values = new byte[2][CAPACITY];
	private static final int[] counts = new int[2];

	// ticks of the entries prepared for playback
	private static int recordTick = -1;
	private static int playTick = -1;

	/**
	 * Entry index over all cycles, e.g. writeCycles 1 and pos 88 give entry 600.
	 */
	private static int pressIndex(int pos) {
		return writeCycles * CYCLE + pos;
	}

	private static int releaseIndex(int pos) {
		return playCycles * CYCLE + pos;
	}

	public static final void record(int value, int tick) {
		int index = pressIndex(writePos);
		if (index < CAPACITY) {
			ticks[replayBase][index] = tick;
			values[replayBase][index] = (byte) value;
			counts[replayBase] = index + 1;
			recordTick = tick;
			if (++writePos == CYCLE) {
				writePos = 0;
				writeCycles++;
			}
		}
	}

	public static final void play(int value, int tick) {
		int index = releaseIndex(playPos);
		if (index < CAPACITY) {
			ticks[playMode][index] = tick;
			values[playMode][index] = (byte) value;
			counts[playMode] = index + 1;
			if (++playPos == CYCLE) {
				playPos = 0;
				playCycles++;
			}
		}
	}

	/** Adds a value to entry pos of the press list (replayBase) or the release list (playMode). */
	public static final void recordAt(int list, int value, int pos) {
		// ORs into an existing entry, so inputs of one tick share an entry, e.g. 1 then 4 gives 5.
		int index = (list == replayBase) ? pressIndex(pos) : releaseIndex(pos);
		values[list][index] |= (byte) value;
	}

	public static final int tickAt(int pos) {
		return ticks[replayBase][pressIndex(pos)];
	}

	public static final int playbackAt(int pos) {
		return ticks[playMode][releaseIndex(pos)];
	}

	public static final int valueAt(int pos) {
		return values[replayBase][pressIndex(pos)];
	}

	public static final int playValueAt(int pos) {
		return values[playMode][releaseIndex(pos)];
	}

	/** Tick of the last press written, or of the press prepared for playback. */
	public static final int lastRecordTick() {
		return recordTick;
	}

	/** Tick of the release prepared for playback. */
	public static final int getWriteCycles() {
		return playTick;
	}

	/** Prepares press pos for playback; past the last one the last tick stays. */
	public static final void prepareRecord(int pos) {
		int index = pressIndex(pos);
		if (index < counts[replayBase]) {
			recordTick = ticks[replayBase][index];
		}
	}

	public static final void preparePlayback(int pos) {
		int index = releaseIndex(pos);
		// -1 marks that no release is left to play.
		playTick = (index < counts[playMode]) ? ticks[playMode][index] : -1;
	}

	/** Goes back to the first entries, to play the inputs. */
	public static final void clear() {
		// Counts and entries stay, so what was recorded can be played from its start.
		writePos = 0;
		writeCycles = 0;
		playPos = 0;
		playCycles = 0;
		recordTick = -1;
		playTick = -1;
	}

	/** Empties both lists. */
	public static final void reset() {
		clear();
		counts[replayBase] = 0;
		counts[playMode] = 0;
	}

	/** Empties the list of releases. */
	public static final void clearPlayback() {
		playPos = 0;
		playCycles = 0;
		playTick = -1;
		counts[playMode] = 0;
	}

	public static final void load(byte[] data) {
		DataInputStream stream = ResourceManager.openByteStream(data);
		try {
			seed = stream.readInt();
			// Format: seed, then for each list a count followed by that many int ticks with one
			// byte value each, as store() writes it.
			for (int list = 0; list < 2; list++) {
				int count = stream.readInt();
				for (int i = 0; i < count; i++) {
					ticks[list][i] = stream.readInt();
					values[list][i] = stream.readByte();
				}
				counts[list] = count;
			}
		} catch (Exception e) {
			// A short record or a count above 4096 lands here and empties both lists; seed keeps
			// what was read.
			reset();
		} finally {
			ResourceManager.closeQuietly(stream);
		}
	}

	public static final void store() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bytes);
		try {
			stream.writeInt(seed);
			for (int list = 0; list < 2; list++) {
				stream.writeInt(counts[list]);
				for (int i = 0; i < counts[list]; i++) {
					stream.writeInt(ticks[list][i]);
					stream.writeByte(values[list][i]);
				}
			}
		} catch (Exception e) {
		} finally {
			ResourceManager.closeQuietly(stream);
		}
		GameController.saveReplay(bytes.toByteArray());
	}
}
