/*
 * Resolves keys to text through the inherited DecoderBase.getString, always passing one class
 * name. The static initializer rebuilds that name once by XORing each character with 23 combined
 * with a mask chosen by its position modulo 7.
 */
package app.imagedecode;

import app.gif.lzw.DecoderBase;

final class StringTable extends DecoderBase {

   // Bundle class name passed to getString, decoded once when the class loads.
   private static final String BUNDLE_CLASS_NAME;


   static {
      char[] chars = "".toCharArray();
      int i = 0;
      do {
         int mask;
         switch (i % 7) {
         case 0:
            mask = 63;
            break;
         case 1:
            mask = 61;
            break;
         case 2:
            mask = 103;
            break;
         case 3:
            mask = 108;
            break;
         case 4:
            mask = 15;
            break;
         case 5:
            mask = 37;
            break;
         default:
            mask = 13;
            break;
         }
         chars[i] = (char) (chars[i] ^ (23 ^ mask));
         i++;
      } while (i < chars.length);
      BUNDLE_CLASS_NAME = new String(chars).intern();
   }

   /**
    * Every key is looked up against the same class name; what a missing key yields depends on
    * DecoderBase.getString.
    */
   static String decode(String key) {
      return getString(BUNDLE_CLASS_NAME, key);
   }

}
