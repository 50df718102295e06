package app.core.image.io.writer;

import java.io.IOException;
import java.util.Locale;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageOutputStream;

/**
 * Base of the writers that encode raw raster data to an output stream.
 */
public abstract class BaseImageWriter {

	/**
	 * The image and locale of the current write.
	 */
	public static class WriteRequest {

		/**
		 * Type of the image that is written
		 */
		public final ImageTypeSpecifier imageType;

		/**
		 * Unlike imageType, the locale can be reached only through getLocale.
		 */
		private final Locale locale;

		public WriteRequest(ImageTypeSpecifier imageType, Locale locale) {
			this.imageType = imageType;
			this.locale = locale;
		}

		public Locale getLocale() {
			return locale;
		}
	}

	protected final String formatName;

	protected final int vendorId;

	/**
	 * Set once at construction; this class never reads it, so any effect it has lies with
	 * subclasses.
	 */
	protected final boolean isEnabled;

	/**
	 * The current write, or null
	 */
	protected WriteRequest request = null;

	/**
	 * Stream that the encoded data is written to
	 */
	protected ImageOutputStream output = null;

	/**
	 * The three values are stored as given, without checks.
	 */
	public BaseImageWriter(String formatName, int vendorId, boolean isEnabled) {
		this.formatName = formatName;
		this.vendorId = vendorId;
		this.isEnabled = isEnabled;
	}

	/**
	 * Encodes raster data to the output stream.
	 * @param data the samples, 8 bits each
	 * @param offset index of the first sample in data
	 * @param width width in pixels
	 * @param height height in pixels
	 * @param nBits bits of each sample of a pixel
	 * @param scanlineStride samples from one row to the next
	 * @return the number of bytes written
	 * @throws IOException if the data can't be encoded or written
	 */
	public abstract int writeRaster(byte[] data, int offset, int width, int height, int[] nBits, int scanlineStride) throws IOException;
}
