/*
 * Wraps java.util.zip.Inflater for a ZlibStream: init creates it (a negative windowBits selects
 * raw data without the zlib header), inflate moves the stream's positions and totals by what it
 * used and produced, and end releases it. Codes: 0 progress, 1 finished, -2 not set up, -3 bad
 * data, -5 no progress.
 */
package unnamed;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates a ZlibStream and moves its positions and totals; returns zlib's codes.
 */
public final class ZlibEngine {
	private Inflater inflater;

	public final int init(ZlibStream z, int windowBits) {
		inflater = new Inflater(windowBits < 0);
		z.totalIn = 0;
		z.totalOut = 0;
		return 0;
	}

	public static int inflate(ZlibStream z, int flush) {
		ZlibEngine e = z.engine;
		if (e == null || e.inflater == null || z.input == null || z.output == null) {
			return -2;
		}
		Inflater inf = e.inflater;
		if (inf.finished()) {
			return 1;
		}
		inf.setInput(z.input, z.inputPos, z.inputAvail);
		int n;
		try {
			n = inf.inflate(z.output, z.outputPos, z.outputAvail);
		} catch (DataFormatException ex) {
			return -3;
		}
		// Input is passed in afresh on each call, so bytes the inflater leaves unused stay in
		// inputAvail for the next call.
		int used = z.inputAvail - inf.getRemaining();
		z.inputPos += used;
		z.inputAvail -= used;
		z.totalIn += used;
		z.outputPos += n;
		z.outputAvail -= n;
		z.totalOut += n;
		if (inf.finished()) {
			return 1;
		}
		return (used == 0 && n == 0) ? -5 : 0;
	}

	public final int end(ZlibStream z) {
		if (inflater == null) {
			return -2;
		}
		inflater.end();
		inflater = null;
		return 0;
	}
}
