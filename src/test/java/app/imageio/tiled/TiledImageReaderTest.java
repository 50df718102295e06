/*
 * Builds in memory two images of 16-bit gray and alpha samples, stored in 4x3 tiles after a
 * header, and reads them through ImageIO. It checks the sizes, a whole read, a subsampled region
 * read both as a BufferedImage and as a RenderedImage, rejection of a region outside the image,
 * and the listener events, including an abort. Every sample value encodes image, band, row and
 * column, so any misplaced sample fails a check.
 */
package app.imageio.tiled;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.event.IIOReadProgressListener;
import javax.imageio.event.IIOReadUpdateListener;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.junit.jupiter.api.Test;

import app.input.ImageSource;

class TiledImageReaderTest
{
  private static final int TILE_WIDTH = 4;
  private static final int TILE_HEIGHT = 3;
  private static final Dimension[] SIZES = { new Dimension(10, 7), new Dimension(9, 8) };
  private static final int HEADER = 5;

  private static int value(int image, int x, int y, int band)
  {
    // With x below 40 and y below 25, every sample is distinct. The largest, 1 * 10000 + 1 * 1000
    // + 7 * 40 + 9 = 11289, fits an unsigned short and never equals the 0xFFFF padding.
    return image * 10000 + band * 1000 + y * 40 + x;
  }

  /** Gray and alpha in two banks of unsigned shorts, big-endian, tiles of 4x3 after a 5-byte header. */
  private static ImageSource source()
    throws IOException
  {
    // Bank indices {0, 1} give one bank per band, so each tile holds all gray samples and then all
    // alpha samples, the order the loops below write.
    ImageTypeSpecifier banded = ImageTypeSpecifier.createBanded(ColorSpace.getInstance(ColorSpace.CS_GRAY), new int[] { 0, 1 }, new int[] { 0, 0 }, DataBuffer.TYPE_USHORT, true, false);
    ImageTypeSpecifier type = new ImageTypeSpecifier(banded.getColorModel(), banded.getSampleModel(TILE_WIDTH, TILE_HEIGHT));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The header makes the image offsets non-zero. Image 0 has 9 tiles of 2 * 12 * 2 = 48 bytes,
    // so image 1 starts at 5 + 432 = 437.
    out.write(new byte[HEADER]);
    long[] offsets = new long[SIZES.length];
    for (int image = 0; image < SIZES.length; image++)
    {
      offsets[image] = out.size();
      // The tile counts round up, so partial edge tiles are written whole.
      for (int tileY = 0; tileY * TILE_HEIGHT < SIZES[image].height; tileY++) {
        for (int tileX = 0; tileX * TILE_WIDTH < SIZES[image].width; tileX++) {
          for (int band = 0; band < 2; band++) {
            for (int y = tileY * TILE_HEIGHT; y < (tileY + 1) * TILE_HEIGHT; y++) {
              for (int x = tileX * TILE_WIDTH; x < (tileX + 1) * TILE_WIDTH; x++) {
                // Padding outside the image is 0xFFFF.
                boolean inside = x < SIZES[image].width && y < SIZES[image].height;
                // DataOutputStream writes big-endian, which is the default byte order of the input
                // stream.
                out.writeShort(inside ? value(image, x, y, band) : 0xFFFF);
              }
            }
          }
        }
      }
    }
    return new ImageSource(new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes.toByteArray())), type, offsets, SIZES);
  }

  private static ImageReader reader(ImageSource source)
  {
    // Takes the first reader offered; readsTiledImagesThroughImageIO checks that it is a
    // TiledImageReader.
    Iterator<ImageReader> readers = ImageIO.getImageReaders(source);
    ImageReader reader = readers.next();
    reader.setInput(source);
    return reader;
  }

  /** Source region (1,1,8,6), every third column and second row, placed at (2,1). */
  private static ImageReadParam regionParam()
  {
    ImageReadParam param = new ImageReadParam();
    param.setSourceRegion(new Rectangle(1, 1, 8, 6));
    param.setSourceSubsampling(3, 2, 0, 0);
    param.setDestinationOffset(new Point(2, 1));
    return param;
  }

  private static void assertRegion(Raster raster)
  {
    // Destination (2 + i, 1 + j) must hold source (1 + 3i, 1 + 2j), for columns 1, 4, 7 and rows
    // 1, 3, 5.
    for (int j = 0; j < 3; j++) {
      for (int i = 0; i < 3; i++) {
        for (int band = 0; band < 2; band++) {
          assertEquals(value(1, 1 + 3 * i, 1 + 2 * j, band), raster.getSample(2 + i, 1 + j, band));
        }
      }
    }
  }

  @Test
  void readsTiledImagesThroughImageIO()
    throws IOException
  {
    ImageReader reader = reader(source());
    assertTrue(reader instanceof TiledImageReader);
    assertEquals(2, reader.getNumImages(true));
    assertEquals(10, reader.getWidth(0));
    assertEquals(8, reader.getHeight(1));
    assertEquals(TILE_WIDTH, reader.getTileWidth(0));
    assertEquals(TILE_HEIGHT, reader.getTileHeight(1));

    BufferedImage whole = reader.read(0);
    assertEquals(10, whole.getWidth());
    assertEquals(7, whole.getHeight());
    for (int y = 0; y < 7; y++) {
      for (int x = 0; x < 10; x++) {
        for (int band = 0; band < 2; band++) {
          assertEquals(value(0, x, y, band), whole.getRaster().getSample(x, y, band));
        }
      }
    }

    BufferedImage region = reader.read(1, regionParam());
    // The image spans the destination offset plus the 3x3 result: 2 + 3 by 1 + 3.
    assertEquals(5, region.getWidth());
    assertEquals(4, region.getHeight());
    assertRegion(region.getRaster());

    Raster rendered = reader.readAsRenderedImage(1, regionParam()).getData();
    // The rendered data starts at the destination offset rather than at 0.
    assertEquals(new Rectangle(2, 1, 3, 3), rendered.getBounds());
    assertRegion(rendered);
  }

  @Test
  void refusesSourceRegionOutsideTheImage()
    throws IOException
  {
    ImageReader reader = reader(source());
    ImageReadParam param = new ImageReadParam();
    // The region lies entirely outside the 10x7 image.
    param.setSourceRegion(new Rectangle(20, 20, 5, 5));
    assertThrows(IllegalArgumentException.class, () -> reader.read(0, param));
  }

  /** Records the progress events and update regions; aborts the read on an update once abortOnUpdate is set. */
  private static class Recorder
    implements IIOReadProgressListener, IIOReadUpdateListener
  {
    final List<String> events = new ArrayList<>();
    final List<Rectangle> updates = new ArrayList<>();
    boolean abortOnUpdate;

    public void imageStarted(ImageReader source, int imageIndex) { events.add("started " + imageIndex); }
    /**
     * The cast truncates, so 100 / 9 is recorded as 11.
     */
    public void imageProgress(ImageReader source, float percentageDone) { events.add("progress " + (int)percentageDone); }
    public void imageComplete(ImageReader source) { events.add("complete"); }
    public void readAborted(ImageReader source) { events.add("aborted"); }
    public void imageUpdate(ImageReader source, BufferedImage theImage, int minX, int minY, int width, int height, int periodX, int periodY, int[] bands)
    {
      updates.add(new Rectangle(minX, minY, width, height));
      if (abortOnUpdate) {
        // The abort is requested inside the tile's update, before that tile's progress report.
        source.abort();
      }
    }
    public void sequenceStarted(ImageReader source, int minIndex) {}
    public void sequenceComplete(ImageReader source) {}
    public void thumbnailStarted(ImageReader source, int imageIndex, int thumbnailIndex) {}
    public void thumbnailProgress(ImageReader source, float percentageDone) {}
    public void thumbnailComplete(ImageReader source) {}
    public void passStarted(ImageReader source, BufferedImage theImage, int pass, int minPass, int maxPass, int minX, int minY, int periodX, int periodY, int[] bands) {}
    public void passComplete(ImageReader source, BufferedImage theImage) {}
    public void thumbnailPassStarted(ImageReader source, BufferedImage theThumbnail, int pass, int minPass, int maxPass, int minX, int minY, int periodX, int periodY, int[] bands) {}
    public void thumbnailUpdate(ImageReader source, BufferedImage theThumbnail, int minX, int minY, int width, int height, int periodX, int periodY, int[] bands) {}
    public void thumbnailPassComplete(ImageReader source, BufferedImage theThumbnail) {}
  }

  @Test
  void reportsEachTileAndStopsOnAbort()
    throws IOException
  {
    ImageReader reader = reader(source());
    Recorder recorder = new Recorder();
    reader.addIIOReadProgressListener(recorder);
    reader.addIIOReadUpdateListener(recorder);
    List<String> events = recorder.events;

    // the region touches tiles (0..2, 0..2) of image 1; only tiles (0..1, 0..1) hold subsampled pixels,
    // the last of them columns 4 and 7 of rows 3 and 5, placed at (3,2)
    reader.read(1, regionParam());
    assertEquals("started 1", events.get(0));
    // Progress ends at 100 because all 9 touched tiles are counted, even the 5 skipped ones.
    assertEquals(List.of("progress 100", "complete"), events.subList(events.size() - 2, events.size()));
    assertEquals(4, recorder.updates.size());
    // Columns 4 and 7 and rows 3 and 5 give a 2x2 update. Its corner is 2 + (4 - 1) / 3 = 3 and 1
    // + (3 - 1) / 2 = 2.
    assertEquals(new Rectangle(3, 2, 2, 2), recorder.updates.get(3));

    events.clear();
    // No tile is read here, since the loader reads only when its data is asked for, so no progress
    // or update events occur.
    reader.readAsRenderedImage(1, null);
    assertEquals(List.of("started 1", "complete"), events);

    events.clear();
    recorder.updates.clear();
    recorder.abortOnUpdate = true;
    reader.read(0);
    assertEquals(1, recorder.updates.size());
    // Image 0 has 9 tiles; the abort from the first tile's update stops the read after one report
    // of 100 / 9.
    assertEquals(List.of("started 0", "progress 11", "aborted"), events);
  }
}
