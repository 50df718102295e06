/*
 * Packs variable-width codes into bytes and writes them to an image output stream in packets of at
 * most 255 bytes. When lengthPrefixed is set, each packet is preceded by its length byte, as GIF
 * data sub-blocks are. writeBits fills the shared buffer and emits a full packet once 255 bytes
 * are used. flush writes any partial packet and must follow the last code.
 */
package app.gif.lzw;

import java.io.IOException;

import javax.imageio.stream.ImageOutputStream;

public class LzwEncoder {
   ImageOutputStream output;

   byte[] buffer;
   int byteIndex;
   int bitsLeft;

   /**
    * This flag also picks the bit order: true packs the least-significant bit first, and false
    * packs the most-significant bit first.
    */
   boolean lengthPrefixed = false;

   public LzwEncoder(ImageOutputStream output, boolean lengthPrefixed) {
      this.output = output;
      this.lengthPrefixed = lengthPrefixed;
      this.buffer = new byte[256];
      this.byteIndex = 0;
      this.bitsLeft = 8;
   }

   public void flush() throws IOException {
      // A partly filled current byte counts toward the size, so byteIndex 3 with bitsLeft 5 gives
      // size 4.
      int size = this.byteIndex + (this.bitsLeft == 8 ? 0 : 1);
      if (size > 0) {
         if (this.lengthPrefixed) {
            output.write(size);
         }
         output.write(this.buffer, 0, size);

         this.buffer[0] = 0;
         this.byteIndex = 0;
         this.bitsLeft = 8;
      }
   }

   public void writeBits(int bits, int number_of_bits) throws IOException {
      int bits2write = number_of_bits;

      do {
         boolean doOutput = false;
         if (this.byteIndex == 254 && bitsLeft == 0) // cannot wait for this.byteIndex to equal the size of the buffer, a 255 byte packet must be written out immediately
            doOutput = true;
         else if (this.byteIndex > 254)
            doOutput = true;

         // byteIndex reaches 255 only right after advancing, so buffer[255] is still empty, and
         // resetting loses nothing.
         if (doOutput) {
            int size = 255;
            if(lengthPrefixed) {
               output.write(size);
            }
            output.write(this.buffer, 0, size);
            this.buffer[0] = 0;
            this.byteIndex = 0;
            this.bitsLeft = 8;
         }

         if(bits2write <= this.bitsLeft) {

            if(lengthPrefixed) {
               // In LSB-first order with bitsLeft 3, the value lands from bit 5 upward, above the
               // five bits already used.
               this.buffer[this.byteIndex] |= ((bits & ((1 << bits2write) - 1)) << (8 - this.bitsLeft));
            } else {
               this.buffer[this.byteIndex] |= ((bits & ((1 << bits2write) - 1)) << (this.bitsLeft - bits2write));
            }

            this.bitsLeft -= bits2write;
            bits2write = 0;
         } else { // bits2write > this.bitsLeft
            if(lengthPrefixed) {
               this.buffer[this.byteIndex] |= ((bits & ((1 << this.bitsLeft) - 1)) << (8 - this.bitsLeft));
               bits = (bits >> this.bitsLeft);
               bits2write -= this.bitsLeft;

               this.buffer[++this.byteIndex] = 0;
               this.bitsLeft = 8;
            } else {
               // In MSB-first order with bitsLeft 3, writing the five bits 10110 puts 101 in the
               // byte's low bits and leaves 10 for the top of the next byte.
               int mask = (bits >>> (bits2write - this.bitsLeft)) & ((1 << this.bitsLeft) - 1);
               this.buffer[this.byteIndex] |= mask;
               bits2write -= this.bitsLeft;

               this.buffer[++this.byteIndex] = 0;
               this.bitsLeft = 8;
            }
         }
      } while (bits2write != 0);
   }
}
