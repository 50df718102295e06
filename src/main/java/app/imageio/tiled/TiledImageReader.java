/*
 * Adapts an ImageSource to the javax.imageio ImageReader API. setInput stores the input as the
 * source, and the size, tile and type queries delegate to it after checkIndex validates the index.
 * read builds an ImageRegionLoader and creates or reuses a destination BufferedImage. It hands the
 * image and its raster to the loader and calls readRegion; readAsRenderedImage returns the loader
 * itself. A static tracking flag, set true at class load, changes which raster read uses and what
 * happens after an abort. Public wrappers expose the protected listener and abort methods, and
 * each loader is given this reader.
 */
package app.imageio.tiled;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;

import app.input.ImageSource;

public class TiledImageReader
  extends ImageReader
{
  /**
   * Null until setInput and again after reset; every query that reaches the source needs input set
   * first.
   */
  private ImageSource source = null;
  /**
   * Static, so one value is shared by every reader instance and every read.
   */
  private static boolean trackingEnabled;
  private static final String outOfRangeMessage;
  
  static
  {
    // Runs before any instance exists, so reads start in tracking mode.
    setTrackingEnabled(true);
    // each char is xored with 37 and a key that repeats every 7 chars
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 7)
      {
      case 0: 
        key = 62;
        break;
      case 1: 
        key = 45;
        break;
      case 2: 
        key = 89;
        break;
      case 3: 
        key = 27;
        break;
      case 4: 
        key = 94;
        break;
      case 5: 
        key = 68;
        break;
      default: 
        key = 82;
      }
      chars[i] = ((char)(chars[i] ^ (37 ^ key)));
    }
    outOfRangeMessage = new String(chars).intern();
  }
  
  /**
   * Public access to ImageReader's protected computeRegions, which fills srcRegion and destRegion
   * in place from the param, source size and destination image.
   */
  public static void applyRegions(ImageReadParam param, int srcWidth, int srcHeight, BufferedImage image, Rectangle srcRegion, Rectangle destRegion)
  {
    computeRegions(param, srcWidth, srcHeight, image, srcRegion, destRegion);
  }
  
  public TiledImageReader(ImageReaderSpi originatingProvider)
  {
    super(originatingProvider);
  }
  
  @Override
  public void setInput(Object input, boolean seekForwardOnly, boolean ignoreMetadata)
  {
    super.setInput(input, seekForwardOnly, ignoreMetadata);
    // The superclass stores the input first; an input that is not an ImageSource then fails this
    // cast.
    source = ((ImageSource)input);
  }
  
  @Override
  public int getNumImages(boolean allowSearch)
    throws IOException
  {
    // allowSearch is ignored; the count always comes straight from the source.
    return source.getImageCount();
  }
  
  @Override
  public int getWidth(int imageIndex)
    throws IOException
  {
    checkIndex(imageIndex);
    return source.getImageSize(imageIndex).width;
  }
  
  @Override
  public int getHeight(int imageIndex)
    throws IOException
  {
    checkIndex(imageIndex);
    return source.getImageSize(imageIndex).height;
  }
  
  @Override
  public int getTileWidth(int imageIndex)
    throws IOException
  {
    checkIndex(imageIndex);
    // Tile size is the sample model size of the source's one image type, identical for every
    // index.
    return source.getImageType().getSampleModel().getWidth();
  }
  
  @Override
  public int getTileHeight(int imageIndex)
    throws IOException
  {
    checkIndex(imageIndex);
    return source.getImageType().getSampleModel().getHeight();
  }
  
  private void checkIndex(int imageIndex)
    throws IOException
  {
    // The upper bound is asked of the source on every check.
    if ((imageIndex < 0) || (imageIndex >= getNumImages(true))) {
      throw new IndexOutOfBoundsException(StringDecoder.decode(outOfRangeMessage));
    }
  }
  
  @Override
  public Iterator getImageTypes(int imageIndex)
    throws IOException
  {
    checkIndex(imageIndex);
    // Exactly one type is offered, the source's, whatever the index.
    ArrayList imageTypes = new ArrayList(1);
    imageTypes.add(source.getImageType());
    return imageTypes.iterator();
  }
  
  @Override
  public ImageReadParam getDefaultReadParam()
  {
    return new ImageReadParam();
  }
  
  @Override
  public IIOMetadata getImageMetadata(int imageIndex)
    throws IOException
  {
    return null;
  }
  
  @Override
  public IIOMetadata getStreamMetadata()
    throws IOException
  {
    return null;
  }
  
  @Override
  public boolean isRandomAccessEasy(int imageIndex)
    throws IOException
  {
    checkIndex(imageIndex);
    return true;
  }
  
  @Override
  public BufferedImage read(int imageIndex, ImageReadParam param)
    throws IOException
  {
    // Captured once so the raster choice and the abort handling below agree even if the flag
    // changes mid-read.
    boolean notTracking = isNotTracking();
    if (param == null) {
      param = getDefaultReadParam();
    }
    checkIndex(imageIndex);
    clearAbortRequest();
    processImageStarted(imageIndex);
    BufferedImage image = param.getDestination();
    ImageRegionLoader loader = new ImageRegionLoader(source, this, param, imageIndex);
    param.getDestinationOffset();
    WritableRaster raster;
    if (image == null)
    {
      ColorModel colorModel = loader.getColorModel();
      SampleModel sampleModel = loader.getSampleModel();
      ImageTypeSpecifier destinationType = param.getDestinationType();
      if (destinationType != null) {
        colorModel = destinationType.getColorModel();
      }
      // Sized to cover the loader's offset plus extent from the origin, e.g. minX 10 and width 100
      // give a raster 110 wide.
      raster = Raster.createWritableRaster(sampleModel
        .createCompatibleSampleModel(loader.getMinX() + loader.getWidth(), loader.getMinY() + loader.getHeight()), new Point(0, 0));
      // With no color model the alpha-premultiplied flag defaults to false.
      image = new BufferedImage(colorModel, raster, colorModel != null ? colorModel.isAlphaPremultiplied() : false, new Hashtable());
      // Only outside tracking mode is the raster taken back from the new image's tile.
      if (notTracking) {
        raster = image.getWritableTile(0, 0);
      }
    }
    else
    {
      // A caller-supplied destination is written through its tile 0,0.
      raster = image.getWritableTile(0, 0);
    }
    // The loader needs both targets before readRegion fills them.
    loader.setDestinationImage(image);
    loader.setDestinationRaster(raster);
    loader.readRegion();
    // In tracking mode an aborted read returns the partly filled image without reporting
    // completion; otherwise it falls through and completion is still reported.
    if (abortRequested())
    {
      processReadAborted();
      if (!notTracking) {
        return image;
      }
    }
    processImageComplete();
    return image;
  }
  
  @Override
  public RenderedImage readAsRenderedImage(int imageIndex, ImageReadParam param)
    throws IOException
  {
    boolean tracking = isTrackingEnabled();
    if (param == null) {
      param = getDefaultReadParam();
    }
    checkIndex(imageIndex);
    clearAbortRequest();
    processImageStarted(imageIndex);
    // No readRegion call is made here; the returned loader itself serves as the RenderedImage.
    ImageRegionLoader loader = new ImageRegionLoader(source, this, param, imageIndex);
    if (abortRequested())
    {
      processReadAborted();
      if (tracking) {
        return loader;
      }
    }
    processImageComplete();
    return loader;
  }
  
  @Override
  public Raster readRaster(int imageIndex, ImageReadParam param)
    throws IOException
  {
    // Performs a full read, then returns the image's pixels as a Raster.
    return read(imageIndex, param).getData();
  }
  
  @Override
  public boolean canReadRaster()
  {
    return true;
  }
  
  @Override
  public void reset()
  {
    super.reset();
    // After reset, setInput is needed again before any query.
    source = null;
  }
  
  /**
   * Forwards a changed pixel block to registered update listeners.
   */
  public void pushPixelUpdate(BufferedImage image, int minX, int minY, int width, int height, int periodX, int periodY, int[] bands)
  {
    processImageUpdate(image, minX, minY, width, height, periodX, periodY, bands);
  }
  
  public void reportProgress(float percentageDone)
  {
    processImageProgress(percentageDone);
  }
  
  public boolean isAbortRequested()
  {
    return abortRequested();
  }
  
  /**
   * Affects every reader instance and all later reads.
   */
  public static void setTrackingEnabled(boolean enabled)
  {
    trackingEnabled = enabled;
  }
  
  public static boolean isTrackingEnabled()
  {
    return trackingEnabled;
  }
  
  public static boolean isNotTracking()
  {
    return !isTrackingEnabled();
  }
}
