/*
 * Declares reading bytes into a Buffer, plus a Timeout and a close that may throw IOException.
 */
package bytebuffer;

import java.io.Closeable;
import java.io.IOException;

import okio.Buffer;
import okio.Timeout;

public interface Source extends Closeable {
  long read(Buffer sink, long byteCount);
  Timeout timeout();
  @Override void close() throws IOException;
}
