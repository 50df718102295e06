/*
 * Iterator over at most one object. hasNext stays true while the held item is non-null, and next
 * returns it once, clears it, and throws NoSuchElementException on every later call. Each
 * successful next also increments RasterDecoder's shared state when DecoderRegistry has values.
 * Removal is unsupported.
 */
package app.imagedecode;

import app.registry.DecoderRegistry;
import java.util.Iterator;
import java.util.NoSuchElementException;

class SingleItemIterator implements Iterator {

   Object item;
   final RasterDecoder owner;
   private static final String ERROR_MESSAGE;


   // Decodes the encoded message text once when the class loads.
   static {
      // Each character is XORed with 5 combined with a mask chosen by its position modulo 7, so
      // the pattern repeats every seven characters.
      char[] chars = "".toCharArray();
      int i = 0;
      do {
         int mask;
         switch (i % 7) {
         case 0:
            mask = 124;
            break;
         case 1:
            mask = 6;
            break;
         case 2:
            mask = 88;
            break;
         case 3:
            mask = 32;
            break;
         case 4:
            mask = 30;
            break;
         case 5:
            mask = 13;
            break;
         default:
            mask = 36;
            break;
         }
         chars[i] = (char) (chars[i] ^ (5 ^ mask));
         i++;
      } while (i < chars.length);
      ERROR_MESSAGE = new String(chars).intern();
   }

   SingleItemIterator(RasterDecoder owner, Object item) {
      this.owner = owner;
      if(item == null) {
         // The message is used as a key and resolved through StringTable.decode.
         new IllegalArgumentException(StringTable.decode(ERROR_MESSAGE));
      }

      this.item = item;
   }

   @Override
   public boolean hasNext() {
      try {
         if(this.item != null) {
            return true;
         }
      } catch (IllegalArgumentException e) {
         throw passThrough(e);
      }

      return false;
   }

   @Override
   public Object next() {
      int state = RasterDecoder.getState();
      try {
         if(this.item == null) {
            throw new NoSuchElementException();
         }
      } catch (IllegalArgumentException e) {
         throw passThrough(e);
      }

      // The item is cleared before returning, so a second next call hits the null check and
      // throws.
      Object result = this.item;
      try {
         this.item = null;
         // The state read on entry is incremented and written back only when
         // DecoderRegistry.getValues is non-null.
         if(DecoderRegistry.getValues() != null) {
            state = state + 1;
            RasterDecoder.setState(state);
         }
         return result;
      } catch (IllegalArgumentException e) {
         throw passThrough(e);
      }
   }

   @Override
   public void remove() {
      throw new UnsupportedOperationException();
   }

   /**
    * Returns its argument unchanged so it can be rethrown directly.
    */
   private static IllegalArgumentException passThrough(IllegalArgumentException e) {
      return e;
   }
}
