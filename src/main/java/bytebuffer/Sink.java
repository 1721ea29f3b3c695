package bytebuffer;

import java.io.Closeable;
import java.io.Flushable;

import okio.Buffer;
import okio.Timeout;

/**
 * Receives bytes written from a {@link Buffer}.
 */
public interface Sink extends Closeable, Flushable {
  /**
   * byteCount is a long, so counts beyond the int range can be passed.
   */
  void write(Buffer source, long byteCount);
  @Override void flush();
  Timeout timeout();
  @Override void close();
}
