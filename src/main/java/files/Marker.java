/*
 * Marker is an HttpDownload that also serves as its own StreamWriter: addEntry passes the link and
 * time to downloadFileWithCallback with this object as the writer. writeHeader writes nothing, and
 * writeSize always writes four bytes holding the int 0.
 */
package files;

import errors.ErrorCodeException;
import errors.HttpException;
import errors.RequestException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class Marker extends HttpDownload implements StreamWriter {
	@Override
	public void writeSize(OutputStream out) throws IOException {
		int size = 0;
		byte[] b = new byte[4];
		ByteBuffer buffer = ByteBuffer.wrap(b);
		buffer.putInt(size);
		out.write(b, 0, 4);
	}
	
	public Marker(String mark, String func, String token) {
		super(mark, func, token);
	}

	@Override
	public void writeHeader(OutputStream out) {
	}

	public void addEntry(String link, long utime) throws HttpException, ErrorCodeException, RequestException {
		super.downloadFileWithCallback(link, utime, this);
	}
	
}
