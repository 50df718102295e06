/*
 * Supplies the class whose resource holds the properties. A static initializer builds that class
 * name with the same per-character XOR scheme as the parent, and localize passes it, together with
 * a key, to the inherited getString.
 */
package app.gif.lzw;

final class KeyedLookup extends DecoderBase {
   static {
      int key = 67;

      // decode the bundle class name in place
      char[] chars = "".toCharArray();
      boolean decode = (chars.length <= 1);
      int index = 0;
      while (true) {
         if (decode) {
            int keyMask;
            // Seven masks repeat by character index, and each is combined with key 67 before
            // XOR-ing.
            switch (index % 7) {
               case 0:
                  keyMask = 65;
                  break;
               case 1:
                  keyMask = 97;
                  break;
               case 2:
                  keyMask = 4;
                  break;
               case 3:
                  keyMask = 15;
                  break;
               case 4:
                  keyMask = 124;
                  break;
               case 5:
                  keyMask = 18;
                  break;
               default:
                  keyMask = 83;
                  break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ keyMask));
            index++;
            decode = false;
            continue;
         }
         if (chars.length <= index) {
            bundleClassName = new String(chars).intern();
            break;
         }
         decode = true;
      }
   }

   private static final String bundleClassName;

   /**
    * Each call reloads the bundle, and a key missing from it yields null.
    */
   static String localize(final String key) {
      return getString(bundleClassName, key);
   }
}
