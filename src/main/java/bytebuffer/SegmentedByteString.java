/*
 * Holds an immutable byte string whose bytes stay in the data arrays of a Buffer's segments
 * instead of one contiguous array. The constructor records each segment's array, its cumulative
 * end offset and its start position, and flags those segments as shared. byteAt and rangeEquals
 * map a string offset to a segment by binary search over the cumulative ends, and writeTo hands
 * the same arrays back to a Buffer. Text, digest and substring operations copy everything into a
 * contiguous ByteString and delegate to it.
 */
package bytebuffer;

import java.util.Arrays;

/**
 * An immutable sequence of bytes. Like {@link ByteString}, but constructed from multiple segments.
 */
final class SegmentedByteString extends ByteString {

  final transient byte[][] segments;
  /**
   * Has two halves of length segments.length. The first holds each segment's cumulative end offset
   * in this string, and the second holds where its bytes start inside its array. For segments of 3
   * and 5 readable bytes at positions 2 and 0 it is [3, 8, 2, 0], and the last cumulative end is
   * the size.
   */
  final transient int[] directory;

  SegmentedByteString(Buffer buffer, int byteCount) {
    super(null);
    Util.checkOffsetAndCount(buffer.size, 0, byteCount);
    // Count the segments needed to hold byteCount bytes.
    int countedBytes = 0;
    int segmentCount = 0;
    // The first pass only sizes the arrays. It stops once the readable bytes seen reach byteCount,
    // so later segments are left out.
    for (Segment s = buffer.head; countedBytes < byteCount; s = s.next) {
      if (s.limit == s.pos) {
        throw new AssertionError("s.limit == s.pos");
      }
      countedBytes += s.limit - s.pos;
      segmentCount++;
    }

    this.segments = new byte[segmentCount][];
    this.directory = new int[segmentCount * 2];
    int offset = 0;
    int segmentCount2 = 0;
    for (Segment s = buffer.head; offset < byteCount; s = s.next) {
      segments[segmentCount2] = s.data;
      offset += s.limit - s.pos;
      // Don't let the offset exceed byteCount
      if (offset > byteCount) {
        offset = byteCount;
      }
      // Clamping keeps the last end at byteCount when that falls inside a segment. With segments
      // of 3 and 5 bytes and byteCount 6, the first half becomes [3, 6].
      directory[segmentCount2] = offset;
      directory[segmentCount + segmentCount2] = s.pos;
      s.shared = true;
      segmentCount2++;
    }
  }

  /**
   * Appends the segments to {@code buffer} as shared segments without copying their data.
   */
  @Override
  void writeTo(Buffer buffer) {
    int segmentCount = segments.length;
    int copied = 0;
    Segment sourceSegment;
    for (int s = 0; s < segmentCount; s++) {
      int offset = directory[segmentCount + s];
      int endIndex = directory[s];
      // The new segment spans this segment's length from its start position, and that length is
      // the gap between consecutive cumulative ends.
      sourceSegment = new Segment(segments[s], offset, offset + endIndex - copied, true, false);
      Segment currentSegment = buffer.head;
      if (currentSegment == null) {
        sourceSegment.prev = sourceSegment;
        sourceSegment.next = sourceSegment;
        buffer.head = sourceSegment;
      } else {
        // Append after the tail, which is the head's previous segment
        currentSegment.prev.push(sourceSegment);
      }
      copied = endIndex;
    }
    buffer.size += copied;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ByteString) {
      ByteString that = (ByteString) o;
      if (that.size() == size() && rangeEquals(0, that, 0, size())) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Zero marks a hash not yet computed, so a string whose hash really is 0 is recomputed on
    // every call.
    int result = hash;
    if (result != 0) return result;

    result = 1;
    int segmentCount = segments.length;
    int endIndex = 0;
    for (int s = 0; s < segmentCount; s++) {
      byte[] segment = segments[s];
      int segmentPos = directory[segmentCount + s];
      int nextEndIndex = directory[s];
      int segmentLimit = nextEndIndex - endIndex + segmentPos;
      for (int i = segmentPos; i < segmentLimit; i++) {
        result = 31 * result + segment[i];
      }
      endIndex = nextEndIndex;
    }
    hash = result;
    return result;
  }

  @Override
  public byte byteAt(int pos) {
    Util.checkOffsetAndCount(directory[segments.length - 1], pos, 1);
    int segmentLocation = segmentIndex(pos);
    int ptr = segmentLocation == 0 ? 0 : directory[segmentLocation - 1];
    int capacity = directory[segments.length + segmentLocation];
    // With directory [3, 8, 2, 0] and pos 3, the search gives segment 1. That segment begins at
    // string offset 3 and array index 0, so the byte read is segments[1][0].
    return segments[segmentLocation][pos - ptr + capacity];
  }

  /**
   * Checks equality within two sets of bytes
   */
  @Override
  public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
    if (offset < 0
        || offset > size() - byteCount) {
      return false;
    }
    int segmentIndex = segmentIndex(offset);
    while (byteCount > 0) {
      int askAmount = segmentIndex == 0 ? 0 : directory[segmentIndex - 1];
      int contain = directory[segmentIndex] - askAmount;
      // Compares only what is left of the current segment from offset onward, then moves on. With
      // directory [3, 8, 2, 0], offset 1 and byteCount 4, it compares 2 bytes at segments[0] index
      // 3, then 2 bytes at segments[1] index 0.
      int usedBytes = Math.min(byteCount, askAmount + contain - offset);
      if (!other.rangeEquals(
          otherOffset, segments[segmentIndex], offset - askAmount + directory[segments.length + segmentIndex] , usedBytes)) {
        return false;
      }
      offset += usedBytes;
      otherOffset += usedBytes;
      byteCount -= usedBytes;
      segmentIndex++;
    }
    return true;
  }

  @Override
  public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
    if (offset < 0
        || offset > size() - byteCount
        || otherOffset < 0
        || otherOffset > other.length - byteCount) {
      return false;
    }
    int segmentIndex = segmentIndex(offset);
    while (byteCount > 0) {
      int capacity = segmentIndex == 0 ? 0 : directory[segmentIndex - 1];
      int factorNum  = directory[segmentIndex] - capacity;
      int factor = Math.min(byteCount, capacity + factorNum - offset);
      if (!Util.arrayRangeEquals(segments[segmentIndex], offset - capacity + directory[segments.length + segmentIndex], other, otherOffset, factor)) {
        return false;
      }
      offset += factor;
      otherOffset += factor;
      byteCount -= factor;
      segmentIndex++;
    }
    return true;
  }

  @Override
  public byte[] toByteArray() {
    byte[] result = new byte[directory[segments.length - 1]];
    int segmentCount = segments.length;
    for (int s = 0, pos = 0; s < segmentCount; s++) {
      int offset = directory[segmentCount + s];
      int limit = directory[s];
      System.arraycopy(segments[s], offset, result, pos, limit - pos);
      pos = limit;
    }
    return result;
  }

  /**
   * Returns the index of the segment that can contain the byte index.
   */
  private int segmentIndex(int pos) {
    // Searches only the cumulative-end half, for pos + 1, because each end is exclusive and the
    // byte at an end offset belongs to the next segment. With ends [3, 8], pos 2 finds 3 at index
    // 0, while pos 3 misses 4 and takes insertion point 1.
    int index = Arrays.binarySearch(this.directory, 0, this.segments.length, pos + 1);
    return index < 0 ? ~index : index;
  }

  /**
   * Returns a copy of these bytes as a contiguous {@link ByteString}.
   */
  private ByteString asByteString() {
    // Copies every byte, so each method that delegates through here pays a full copy per call.
    return new ByteString(toByteArray());
  }

  @Override
  public String base64() {
    return asByteString().base64();
  }

  @Override
  public String hex() {
    return asByteString().hex();
  }

  @Override
  public ByteString md5() {
    return asByteString().md5();
  }

  @Override
  public ByteString sha1() {
    return asByteString().sha1();
  }

  @Override
  public ByteString sha256() {
    return asByteString().sha256();
  }

  @Override
  public String toString() {
    return asByteString().toString();
  }

  @Override
  public int size() {
    return directory[segments.length - 1];
  }

  @Override
  public ByteString substring(int beginIndex, int endIndex) {
    return asByteString().substring(beginIndex, endIndex);
  }

  @Override
  public ByteString toAsciiLowercase() {
    return asByteString().toAsciiLowercase();
  }

  @Override
  public String utf8() {
    return asByteString().utf8();
  }
}
