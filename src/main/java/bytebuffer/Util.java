/*
 * Collects static helpers for bounds checks, byte-array comparison, byte-order reversal and
 * rethrowing checked exceptions.
 */
package bytebuffer;

import java.nio.charset.Charset;

final class Util {
  public static final Charset UTF_8 = Charset.forName("UTF-8");

  public static void checkOffsetAndCount(long size, long offset, long byteCount) {
    // OR-ing offset and byteCount gives a negative value if either is negative. Comparing size -
    // offset with byteCount avoids the overflow that offset + byteCount could cause.
    if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
      throw new ArrayIndexOutOfBoundsException(
          String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
    }
  }

  public static boolean arrayRangeEquals(
      byte[] a, int aOffset, byte[] b, int bOffset, int byteCount) {
    for (int i = 0; i < byteCount; i++) {
      if (a[i + aOffset] != b[i + bOffset]) return false;
    }
    return true;
  }

  /** Reverses the order of the bytes in {@code data}. */
  public static int reverseBytes(int data) {
    int b0 = data & 0xff;
    int b1 = (data & 0xff00) >>> 8;
    int b2 = (data & 0xff0000) >>> 16;
    // The unsigned shift keeps b3 within 0 to 255, so 0x11223344 becomes 0x44332211.
    int b3 = (data & 0xff000000) >>> 24;
    return b0 << 24 | b1 << 16 | b2 << 8 | b3;
  }

  /** Reverses the order of the bytes in {@code data}. */
  public static short reverseBytesShort(short data) {
    int i = data & 0xffff;
    int reversed = (i & 0xff00) >>> 8 | (i & 0xff) << 8;
    return (short) reversed;
  }

  // Throws a checked exception without declaring it.
  public static void throwUnchecked(Throwable t) {
    // T is bound to RuntimeException, so callers need not declare t, and the erased cast lets the
    // original throwable propagate unchanged.
    Util.<RuntimeException>sneakyRethrow(t);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void sneakyRethrow(Throwable t) throws T {
    throw (T) t;
  }
}
