/*
 * Copies the part of one image that a read param asks for, subsampled, from an ImageSource into a
 * destination raster, and reads only the tiles that hold a picked pixel. The constructor has the
 * reader turn the param into a source rectangle and a destination rectangle. readRegion then walks
 * the touched tiles, writes each picked pixel, pushes an update when a destination image is set,
 * reports progress per tile and stops once an abort is requested. As a RenderedImage it is a
 * single tile over the destination rectangle, and every data request builds a new raster and reads
 * the region again.
 */
package app.imageio.tiled;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Vector;

import javax.imageio.ImageReadParam;

import app.input.ImageSource;

/**
 * Loads the part of an image that a read param asks for, tile by tile, into a
 * destination raster. As a RenderedImage it is one tile over the destination
 * region, loaded when its data is asked for.
 */
class ImageRegionLoader
  implements RenderedImage
{
  private final ImageSource source;
  private final TiledImageReader reader;
  private final int imageIndex;
  private final Rectangle sourceRegion = new Rectangle();
  private final Rectangle destinationRegion = new Rectangle();
  private final int xSubsampling;
  private final int ySubsampling;
  /**
   * Optional; when null, readRegion pushes no pixel updates.
   */
  private BufferedImage destinationImage;
  /**
   * Must be set before readRegion runs; load sets it to a fresh raster each time.
   */
  private WritableRaster destinationRaster;
  
  ImageRegionLoader(ImageSource source, TiledImageReader reader, ImageReadParam param, int imageIndex)
  {
    this.source = source;
    this.reader = reader;
    this.imageIndex = imageIndex;
    // The param must not be null here; both rectangles are filled in place from it and the image
    // size.
    TiledImageReader.applyRegions(param, source.getImageSize(imageIndex).width, source.getImageSize(imageIndex).height, param.getDestination(), sourceRegion, destinationRegion);
    xSubsampling = param.getSourceXSubsampling();
    ySubsampling = param.getSourceYSubsampling();
  }
  
  void setDestinationImage(BufferedImage image)
  {
    destinationImage = image;
  }
  
  void setDestinationRaster(WritableRaster raster)
  {
    destinationRaster = raster;
  }
  
  /**
   * Reads the tiles that the source region touches and copies each subsampled
   * pixel to its place in the destination raster, reporting after each tile.
   */
  void readRegion()
    throws IOException
  {
    SampleModel tileModel = source.getImageType().getSampleModel();
    int tileWidth = tileModel.getWidth();
    int tileHeight = tileModel.getHeight();
    // Touched tile range, inclusive. For a source region (1,1,8,6) and 4x3 tiles this is tiles
    // 0..2 across and 0..2 down, 9 in all.
    int firstTileX = sourceRegion.x / tileWidth;
    int firstTileY = sourceRegion.y / tileHeight;
    int lastTileX = (sourceRegion.x + sourceRegion.width - 1) / tileWidth;
    int lastTileY = (sourceRegion.y + sourceRegion.height - 1) / tileHeight;
    int tileCount = (lastTileX - firstTileX + 1) * (lastTileY - firstTileY + 1);
    int tilesDone = 0;
    // Reused across getPixel calls; starting at null lets the first call allocate one slot per
    // band.
    double[] pixel = null;
    for (int tileY = firstTileY; tileY <= lastTileY; tileY++) {
      for (int tileX = firstTileX; tileX <= lastTileX; tileX++)
      {
        Rectangle area = new Rectangle(tileX * tileWidth, tileY * tileHeight, tileWidth, tileHeight).intersection(sourceRegion);
        // first source column and row on the subsampling grid within the tile
        int startX = sourceRegion.x + (area.x - sourceRegion.x + xSubsampling - 1) / xSubsampling * xSubsampling;
        int startY = sourceRegion.y + (area.y - sourceRegion.y + ySubsampling - 1) / ySubsampling * ySubsampling;
        // a tile that holds no subsampled pixel is not read
        if ((startX < area.x + area.width) && (startY < area.y + area.height))
        {
          Raster tile = source.readTile(imageIndex, tileX, tileY);
          int columns = 0;
          int rows = 0;
          for (int y = startY; y < area.y + area.height; y += ySubsampling)
          {
            columns = 0;
            for (int x = startX; x < area.x + area.width; x += xSubsampling)
            {
              pixel = tile.getPixel(x, y, pixel);
              // The divisions are exact because x and y lie on the grid. With the region at (1,1),
              // steps 3 and 2 and the destination at (2,1), source (4,3) lands on (3,2).
              destinationRaster.setPixel(destinationRegion.x + (x - sourceRegion.x) / xSubsampling, destinationRegion.y + (y - sourceRegion.y) / ySubsampling, pixel);
              columns++;
            }
            rows++;
          }
          if (destinationImage != null) {
            // columns is reset for each row, so it holds the last row's count, and every row has
            // the same count.
            reader.pushPixelUpdate(destinationImage, destinationRegion.x + (startX - sourceRegion.x) / xSubsampling, destinationRegion.y + (startY - sourceRegion.y) / ySubsampling, columns, rows, 1, 1, null);
          }
        }
        // Skipped tiles count too, so the last tile always reports 100. The abort check comes
        // after the report, so a tile whose update listener requests an abort still has its
        // progress reported.
        reader.reportProgress(100.0F * ++tilesDone / tileCount);
        if (reader.isAbortRequested()) {
          return;
        }
      }
    }
  }
  
  private WritableRaster load()
  {
    // The raster's origin is the destination origin, so the destination coordinates from
    // readRegion fall inside it.
    WritableRaster raster = Raster.createWritableRaster(getSampleModel(), new Point(getMinX(), getMinY()));
    setDestinationRaster(raster);
    try
    {
      readRegion();
    }
    catch (IOException e)
    {
      // Wrapped because RenderedImage methods cannot throw IOException.
      throw new UncheckedIOException(e);
    }
    return raster;
  }
  
  @Override
  public Vector<RenderedImage> getSources()
  {
    return null;
  }
  
  @Override
  public Object getProperty(String name)
  {
    return Image.UndefinedProperty;
  }
  
  @Override
  public String[] getPropertyNames()
  {
    return null;
  }
  
  @Override
  public ColorModel getColorModel()
  {
    return source.getImageType().getColorModel();
  }
  
  @Override
  public SampleModel getSampleModel()
  {
    // Sized to the whole destination region, since it is the model of the single tile.
    return source.getImageType().getSampleModel(getWidth(), getHeight());
  }
  
  @Override
  public int getWidth()
  {
    return destinationRegion.width;
  }
  
  @Override
  public int getHeight()
  {
    return destinationRegion.height;
  }
  
  @Override
  public int getMinX()
  {
    return destinationRegion.x;
  }
  
  @Override
  public int getMinY()
  {
    return destinationRegion.y;
  }
  
  @Override
  public int getNumXTiles()
  {
    return 1;
  }
  
  @Override
  public int getNumYTiles()
  {
    return 1;
  }
  
  @Override
  public int getMinTileX()
  {
    return 0;
  }
  
  @Override
  public int getMinTileY()
  {
    return 0;
  }
  
  @Override
  public int getTileWidth()
  {
    return getWidth();
  }
  
  @Override
  public int getTileHeight()
  {
    return getHeight();
  }
  
  @Override
  public int getTileGridXOffset()
  {
    // The grid starts at the image origin, so tile (0,0) covers the whole image.
    return getMinX();
  }
  
  @Override
  public int getTileGridYOffset()
  {
    return getMinY();
  }
  
  @Override
  public Raster getTile(int tileX, int tileY)
  {
    // The indices are ignored, since the one tile is the whole image.
    return load();
  }
  
  @Override
  public Raster getData()
  {
    return load();
  }
  
  @Override
  public Raster getData(Rectangle rect)
  {
    // copyData fills only where the requested rectangle overlaps the loaded region.
    return copyData(Raster.createWritableRaster(getSampleModel().createCompatibleSampleModel(rect.width, rect.height), rect.getLocation()));
  }
  
  @Override
  public WritableRaster copyData(WritableRaster raster)
  {
    // With no raster given, the freshly loaded raster itself is returned.
    if (raster == null) {
      return load();
    }
    raster.setRect(load());
    return raster;
  }
}
