/*
 * Describes TiledImageReader to ImageIO's registry as a reader for the tiled format. It accepts
 * only ImageSource objects as input, and each createReaderInstance call returns a new reader tied
 * to this provider.
 */
package app.imageio.tiled;

import java.util.Locale;

import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

import app.input.ImageSource;

/**
 * Provides TiledImageReader to ImageIO for an ImageSource input.
 */
public class TiledImageReaderSpi
  extends ImageReaderSpi
{
  public TiledImageReaderSpi()
  {
    // Declares ImageSource as the only input type; no suffixes, MIME types, writers or metadata
    // formats are declared.
    super("Program", "1.0", new String[] { "tiled" }, null, null, TiledImageReader.class.getName(), new Class[] { ImageSource.class }, null, false, null, null, null, null, false, null, null, null, null);
  }
  
  @Override
  public boolean canDecodeInput(Object source)
  {
    // instanceof is false for null, so null input is declined.
    return source instanceof ImageSource;
  }
  
  @Override
  public ImageReader createReaderInstance(Object extension)
  {
    return new TiledImageReader(this);
  }
  
  @Override
  public String getDescription(Locale locale)
  {
    return "Raw tiled pixel data reader";
  }
}
