/*
 * Holds the input and output buffers, positions and totals that a ZlibEngine reads and updates.
 * initInflate must come first; inflate and end return -2 without an engine, and end drops the
 * engine, so inflating again needs a new init.
 */
package unnamed;

public final class ZlibStream {

	public byte[] input;
	public int inputPos;
	public int inputAvail;

	public long totalIn;
	public byte[] output;
	public int outputPos;
	public int outputAvail;
	public long totalOut;

	public ZlibEngine engine;
	public AdlerChecksum checksum = new AdlerChecksum();

	public final int initInflate() {
		return initInflateBits(15);
	}

	private int initInflateBits(int windowBits) {
		return initEngine(windowBits, false);
	}

	private int initEngine(int windowBits, boolean nowrap) {
		engine = new ZlibEngine();
		return engine.init(this, nowrap ? -windowBits : windowBits);
	}

	public final int inflate(int flush) {
		if (engine == null) {
			// stream error
			return -2;
		}
		return ZlibEngine.inflate(this, flush);
	}

	public final int end() {
		if (engine == null) {
			// stream error
			return -2;
		}
		int ret = engine.end(this);
		engine = null;
		return ret;
	}
}
