/*
 * Writes a 5x4 gray image as raw bytes in tile order and reads it back through the first ImageIO
 * reader offered for an ImageSource. It prints each row of the result, then packs five 9-bit codes
 * with LzwEncoder in its length-prefixed form and prints the bytes in hex. Pixel (x, y) holds 10 *
 * y + x, so row 1 prints 10 to 14.
 */
import java.awt.Dimension;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import app.gif.lzw.LzwEncoder;
import app.input.ImageSource;

/** Reads a 5x4 gray image stored as 3x2 tiles through ImageIO, then packs a few LZW codes. */
public class Example {
   public static void main(String[] args) throws Exception {
      int width = 5, height = 4, tileWidth = 3, tileHeight = 2;
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      // Tiles go out row of tiles by row of tiles, each tile whole and row-major, which is the
      // order ImageSource.readTile seeks by; the second tile column covers x 3 to 5.
      for (int tileY = 0; tileY < height; tileY += tileHeight) {
         for (int tileX = 0; tileX < width; tileX += tileWidth) {
            for (int y = tileY; y < tileY + tileHeight; y++) {
               for (int x = tileX; x < tileX + tileWidth; x++) {
                  // Column 5 lies outside the image, so it is padded with 0; rows need no padding
                  // only because 4 is a multiple of 2.
                  raw.write(x < width ? 10 * y + x : 0);
               }
            }
         }
      }
      ImageTypeSpecifier gray = ImageTypeSpecifier.createGrayscale(8, DataBuffer.TYPE_BYTE, false);
      // The sample model must be tile-sized, because ImageSource takes the tile width and height
      // from it.
      ImageTypeSpecifier type = new ImageTypeSpecifier(gray.getColorModel(), gray.getSampleModel(tileWidth, tileHeight));
      ImageSource source = new ImageSource(new MemoryCacheImageInputStream(new ByteArrayInputStream(raw.toByteArray())),
            type, new long[] { 0 }, new Dimension[] { new Dimension(width, height) });

      ImageReader reader = ImageIO.getImageReaders(source).next();
      reader.setInput(source);
      BufferedImage image = reader.read(0);
      System.out.println("image " + image.getWidth() + "x" + image.getHeight());
      for (int y = 0; y < image.getHeight(); y++) {
         System.out.println(Arrays.toString(image.getRaster().getSamples(0, y, image.getWidth(), 1, 0, (int[]) null)));
      }

      ByteArrayOutputStream packed = new ByteArrayOutputStream();
      MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(packed);
      LzwEncoder encoder = new LzwEncoder(output, true);
      for (int code : new int[] { 256, 65, 66, 258, 257 }) {
         encoder.writeBits(code, 9);
      }
      encoder.flush();
      // Closing writes the memory cache through to packed, so packed must not be read before this.
      output.close();
      StringBuilder bytes = new StringBuilder("GIF sub-block:");
      for (byte b : packed.toByteArray()) {
         // Masking with 0xFF prints a byte such as -1 as ff instead of a sign-extended value.
         bytes.append(String.format(" %02x", b & 0xFF));
      }
      System.out.println(bytes);
   }
}
