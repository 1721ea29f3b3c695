/*
 * Callback contract for writing a header and a size field to an output stream.
 */
package files;

import java.io.IOException;
import java.io.OutputStream;

public interface StreamWriter {
	void writeHeader(OutputStream out);
	void writeSize(OutputStream out) throws IOException;
}
