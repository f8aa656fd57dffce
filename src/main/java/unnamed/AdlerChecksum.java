/*
 * Updates an Adler-32 checksum over len bytes of buf from index: s1 sums the bytes, s2 sums the
 * running s1 values, both modulo 65521, and the result packs s2 into the high 16 bits.
 */
package unnamed;

public final class AdlerChecksum {

	public static long update(long adler, byte[] buf, int index, int len) {
		if (buf == null) {
			// A null buffer yields 1, the Adler-32 starting value.
			return 1L;
		}

		long s1 = adler & 0xffffL;
		long s2 = (adler >> 16) & 0xffffL;
		int k;

		while (len > 0) {
			// At most 5552 bytes pass between reductions; the inner loop takes 16 bytes per pass
			// and the do-while takes the rest.
			k = len < (5552) ? len : (5552);
			len -= k;
			while (k >= 16) {
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				k -= 16;
			}

			if (k != 0) {
				do {
					s1 += (buf[index++] & 0xff);
					s2 += s1;
				} while (--k != 0);
			}

			s1 %= 65521L;
			s2 %= 65521L;
		}

		return (s2 << 16) | s1;
	}

}
