package app.jpeg.writer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.stream.ImageOutputStream;

/**
 * In-memory stream that collects written bytes until they are copied to an image output stream.
 */
class ImageBuffer extends ByteArrayOutputStream {

	/**
	 * Writes the buffered bytes to the given output stream.
	 * @param output the stream to write to
	 * @throws IOException if the stream fails to write
	 */
	public void writeTo(ImageOutputStream output) throws IOException {
		// Writes only the count bytes filled so far; the buffer is left as it is.
		output.write(buf, 0, count);
	}
}
