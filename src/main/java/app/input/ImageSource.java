package app.input;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.IOException;

import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

/**
 * Raw tiled pixel data of one or more images in a stream. Image i starts at
 * imageOffsets[i] and is stored tile by tile, rows of tiles from the top and
 * tiles from the left, each tile whole in the layout of the type's SampleModel,
 * its DataBuffer banks one after another in the stream's byte order.
 */
public class ImageSource
{
  private final ImageInputStream stream;
  private final ImageTypeSpecifier type;
  private final long[] imageOffsets;
  private final Dimension[] imageSizes;
  
  public ImageSource(ImageInputStream stream, ImageTypeSpecifier type, long[] imageOffsets, Dimension[] imageSizes)
  {
    this.stream = stream;
    this.type = type;
    this.imageOffsets = imageOffsets;
    this.imageSizes = imageSizes;
  }
  
  public int getImageCount()
  {
    // The image count comes from the offsets; imageSizes is indexed the same way.
    return imageOffsets.length;
  }
  
  public Dimension getImageSize(int imageIndex)
  {
    return imageSizes[imageIndex];
  }
  
  public ImageTypeSpecifier getImageType()
  {
    return type;
  }
  
  /**
   * Reads one tile of an image as a Raster placed at the tile's position in the image.
   */
  public Raster readTile(int imageIndex, int tileX, int tileY)
    throws IOException
  {
    SampleModel sampleModel = type.getSampleModel();
    int tileWidth = sampleModel.getWidth();
    int tileHeight = sampleModel.getHeight();
    // Rounded up, since edge tiles are stored whole: width 10 with tiles of 4 gives 3.
    int tilesAcross = (imageSizes[imageIndex].width + tileWidth - 1) / tileWidth;
    DataBuffer buffer = sampleModel.createDataBuffer();
    // getSize is per bank, so two banks of 4x3 unsigned shorts give 12 * 2 * 16 / 8 = 48 bytes.
    long tileBytes = buffer.getSize() * (long)buffer.getNumBanks() * DataBuffer.getDataTypeSize(buffer.getDataType()) / 8;
    // Tiles are in row order, and long arithmetic keeps large offsets from overflowing. Tile (1,1)
    // of an image 3 tiles across starts 4 * 48 = 192 bytes in.
    stream.seek(imageOffsets[imageIndex] + (tileY * (long)tilesAcross + tileX) * tileBytes);
    for (int bank = 0; bank < buffer.getNumBanks(); bank++)
    {
      // Each bank is read whole, its elements in the stream's byte order.
      if ((buffer instanceof DataBufferByte)) {
        stream.readFully(((DataBufferByte)buffer).getData(bank), 0, buffer.getSize());
      } else if ((buffer instanceof DataBufferUShort)) {
        stream.readFully(((DataBufferUShort)buffer).getData(bank), 0, buffer.getSize());
      } else if ((buffer instanceof DataBufferShort)) {
        stream.readFully(((DataBufferShort)buffer).getData(bank), 0, buffer.getSize());
      } else if ((buffer instanceof DataBufferInt)) {
        stream.readFully(((DataBufferInt)buffer).getData(bank), 0, buffer.getSize());
      } else if ((buffer instanceof DataBufferFloat)) {
        stream.readFully(((DataBufferFloat)buffer).getData(bank), 0, buffer.getSize());
      } else {
        stream.readFully(((DataBufferDouble)buffer).getData(bank), 0, buffer.getSize());
      }
    }
    // Placed at its position in the image, so callers index it with image coordinates.
    return Raster.createRaster(sampleModel, buffer, new Point(tileX * tileWidth, tileY * tileHeight));
  }
}
