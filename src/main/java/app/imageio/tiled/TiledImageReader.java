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
  private ImageSource source = null;
  private static boolean trackingEnabled;
  private static final String outOfRangeMessage;
  
  static
  {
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
  
  public static void applyRegions(ImageReadParam paramImageReadParam, int paramInt1, int paramInt2, BufferedImage paramBufferedImage, Rectangle paramRectangle1, Rectangle paramRectangle2)
  {
    computeRegions(paramImageReadParam, paramInt1, paramInt2, paramBufferedImage, paramRectangle1, paramRectangle2);
  }
  
  public TiledImageReader(ImageReaderSpi paramImageReaderSpi)
  {
    super(paramImageReaderSpi);
  }
  
  @Override
  public void setInput(Object paramObject, boolean paramBoolean1, boolean paramBoolean2)
  {
    super.setInput(paramObject, paramBoolean1, paramBoolean2);
    source = ((ImageSource)paramObject);
  }
  
  @Override
  public int getNumImages(boolean paramBoolean)
    throws IOException
  {
    return source.getImageCount();
  }
  
  @Override
  public int getWidth(int paramInt)
    throws IOException
  {
    checkIndex(paramInt);
    return source.getImageSize(paramInt).width;
  }
  
  @Override
  public int getHeight(int paramInt)
    throws IOException
  {
    checkIndex(paramInt);
    return source.getImageSize(paramInt).height;
  }
  
  @Override
  public int getTileWidth(int paramInt)
    throws IOException
  {
    checkIndex(paramInt);
    return source.getImageType().getSampleModel().getWidth();
  }
  
  @Override
  public int getTileHeight(int paramInt)
    throws IOException
  {
    checkIndex(paramInt);
    return source.getImageType().getSampleModel().getHeight();
  }
  
  private void checkIndex(int paramInt)
    throws IOException
  {
    if ((paramInt < 0) || (paramInt >= getNumImages(true))) {
      throw new IndexOutOfBoundsException(StringDecoder.decode(outOfRangeMessage));
    }
  }
  
  @Override
  public Iterator getImageTypes(int paramInt)
    throws IOException
  {
    checkIndex(paramInt);
    ArrayList localArrayList = new ArrayList(1);
    localArrayList.add(source.getImageType());
    return localArrayList.iterator();
  }
  
  @Override
  public ImageReadParam getDefaultReadParam()
  {
    return new ImageReadParam();
  }
  
  @Override
  public IIOMetadata getImageMetadata(int paramInt)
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
  public boolean isRandomAccessEasy(int paramInt)
    throws IOException
  {
    checkIndex(paramInt);
    return true;
  }
  
  @Override
  public BufferedImage read(int paramInt, ImageReadParam paramImageReadParam)
    throws IOException
  {
    boolean bool = isNotTracking();
    if (paramImageReadParam == null) {
      paramImageReadParam = getDefaultReadParam();
    }
    checkIndex(paramInt);
    clearAbortRequest();
    processImageStarted(paramInt);
    BufferedImage localBufferedImage1 = paramImageReadParam.getDestination();
    ImageRegionLoader localImageRegionLoader = new ImageRegionLoader(source, this, paramImageReadParam, paramInt);
    paramImageReadParam.getDestinationOffset();
    WritableRaster localWritableRaster;
    if (localBufferedImage1 == null)
    {
      ColorModel localColorModel1 = localImageRegionLoader.getColorModel();
      SampleModel localSampleModel = localImageRegionLoader.getSampleModel();
      ImageTypeSpecifier localImageTypeSpecifier = paramImageReadParam.getDestinationType();
      if (localImageTypeSpecifier != null) {
        localColorModel1 = localImageTypeSpecifier.getColorModel();
      }
      localWritableRaster = Raster.createWritableRaster(localSampleModel
        .createCompatibleSampleModel(localImageRegionLoader.getMinX() + localImageRegionLoader.getWidth(), localImageRegionLoader.getMinY() + localImageRegionLoader.getHeight()), new Point(0, 0));
      localBufferedImage1 = new BufferedImage(localColorModel1, localWritableRaster, localColorModel1 != null ? localColorModel1.isAlphaPremultiplied() : false, new Hashtable());
      if (bool) {
        localWritableRaster = localBufferedImage1.getWritableTile(0, 0);
      }
    }
    else
    {
      localWritableRaster = localBufferedImage1.getWritableTile(0, 0);
    }
    localImageRegionLoader.setDestinationImage(localBufferedImage1);
    localImageRegionLoader.setDestinationRaster(localWritableRaster);
    localImageRegionLoader.readRegion();
    if (abortRequested())
    {
      processReadAborted();
      if (!bool) {
        return localBufferedImage1;
      }
    }
    processImageComplete();
    return localBufferedImage1;
  }
  
  @Override
  public RenderedImage readAsRenderedImage(int paramInt, ImageReadParam paramImageReadParam)
    throws IOException
  {
    boolean bool = isTrackingEnabled();
    if (paramImageReadParam == null) {
      paramImageReadParam = getDefaultReadParam();
    }
    checkIndex(paramInt);
    clearAbortRequest();
    processImageStarted(paramInt);
    ImageRegionLoader localImageRegionLoader = new ImageRegionLoader(source, this, paramImageReadParam, paramInt);
    if (abortRequested())
    {
      processReadAborted();
      if (bool) {
        return localImageRegionLoader;
      }
    }
    processImageComplete();
    return localImageRegionLoader;
  }
  
  @Override
  public Raster readRaster(int paramInt, ImageReadParam paramImageReadParam)
    throws IOException
  {
    BufferedImage localBufferedImage = read(paramInt, paramImageReadParam);
    return localBufferedImage.getData();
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
    source = null;
  }
  
  public void pushPixelUpdate(BufferedImage paramBufferedImage, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int[] paramArrayOfInt)
  {
    processImageUpdate(paramBufferedImage, paramInt1, paramInt2, paramInt3, paramInt4, paramInt5, paramInt6, paramArrayOfInt);
  }
  
  public void reportProgress(float paramFloat)
  {
    processImageProgress(paramFloat);
  }
  
  public boolean isAbortRequested()
  {
    return abortRequested();
  }
  
  public static void setTrackingEnabled(boolean paramBoolean)
  {
    trackingEnabled = paramBoolean;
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
