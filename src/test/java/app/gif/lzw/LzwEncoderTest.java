/*
 * Checks how LzwEncoder packs codes of mixed widths. In the length-prefixed form, codes go low bit
 * first and the bytes are split into sub-blocks, each led by its length. In the plain form, codes
 * go high bit first with no prefix.
 */
package app.gif.lzw;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.junit.jupiter.api.Test;

class LzwEncoderTest {

   /**
    * The stream is closed before reading bytes, so the memory cache reaches the byte array.
    */
   private static byte[] pack(boolean lengthPrefixed, int[] codes, int[] widths) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(bytes);
      LzwEncoder encoder = new LzwEncoder(output, lengthPrefixed);
      for (int i = 0; i < codes.length; i++) {
         encoder.writeBits(codes[i], widths[i]);
      }
      encoder.flush();
      output.close();
      return bytes.toByteArray();
   }

   @Test
   void packsMixedWidthsLowBitsFirstInGifFormAndHighBitsFirstInPlainForm() throws IOException {
      int[] codes = { 0x5, 0x1A3, 0x7 };
      int[] widths = { 3, 9, 4 };
      // GIF: 5 | 0x1A3 << 3 | 7 << 12 = 0x7D1D, low byte first, led by the block length
      assertArrayEquals(new byte[] { 2, 0x1D, 0x7D }, pack(true, codes, widths));
      // plain: 101 110100011 0111
      assertArrayEquals(new byte[] { (byte) 0xBA, 0x37 }, pack(false, codes, widths));
   }

   @Test
   void splitsGifFormIntoSubBlocksOf255Bytes() throws IOException {
      // 270 codes of 9 bits fill 304 bytes; the 255th byte ends inside a code
      int[] codes = new int[270];
      int[] widths = new int[270];
      byte[] packed = new byte[304];
      int bit = 0;
      for (int i = 0; i < codes.length; i++) {
         // The mask keeps each code within 9 bits while varying the values.
         codes[i] = (i * 37 + 11) & 0x1FF;
         widths[i] = 9;
         // A reference packer: bit b of each code goes to the next stream bit, filling each byte
         // from its low bit.
         for (int b = 0; b < 9; b++, bit++) {
            packed[bit / 8] |= ((codes[i] >> b) & 1) << (bit % 8);
         }
      }
      // One full block of 255 plus a block of 49, each with a length byte: 1 + 255 + 1 + 49 = 306,
      // with no terminator byte after the last block.
      byte[] expected = new byte[306];
      expected[0] = (byte) 255;
      System.arraycopy(packed, 0, expected, 1, 255);
      expected[256] = 49;
      System.arraycopy(packed, 255, expected, 257, 49);
      assertArrayEquals(expected, pack(true, codes, widths));
   }
}
