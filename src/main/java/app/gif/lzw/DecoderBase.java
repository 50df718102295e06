/*
 * Looks up localized strings from a properties resource. A static initializer stores a state value
 * and builds a resource path by XOR-ing each character with a seven-entry repeating mask.
 * getString opens that resource relative to a named class and reads one key's value. getMarker
 * derives its result from the shared state, which setState can replace at any time.
 */
package app.gif.lzw;

import java.io.InputStream;
import java.util.PropertyResourceBundle;

public class DecoderBase {
   static {
      // This runs before the path is built, so getState reports 14 and getMarker returns 0 unless
      // setState(0) is called later.
      setState(14);

      int key = 86;

      // decode the resource path in place
      char[] chars = "".toCharArray();
      boolean decode = (chars.length <= 1);
      int index = 0;
      while (true) {
         if (decode) {
            int keyMask;
            // The mask cycles with period seven, so index 7 reuses the case-0 mask, and each
            // character is XOR-ed with key ^ keyMask.
            switch (index % 7) {
               case 0:
                  keyMask = 47;
                  break;
               case 1:
                  keyMask = 111;
                  break;
               case 2:
                  keyMask = 45;
                  break;
               case 3:
                  keyMask = 12;
                  break;
               case 4:
                  keyMask = 46;
                  break;
               case 5:
                  keyMask = 29;
                  break;
               default:
                  keyMask = 25;
                  break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ keyMask));
            index++;
            decode = false;
            continue;
         }
         if (chars.length <= index) {
            resourcePath = new String(chars).intern();
            break;
         }
         decode = true;
      }
   }

   private static final String resourcePath;
   private static int state;

   /**
    * The bundle is reloaded on every call, and any failure, such as an unknown class or an
    * unreadable resource, is rethrown as an unchecked RuntimeException.
    */
   protected static final String getString(final String className, final String key) {
      final PropertyResourceBundle bundle;
      try {
         InputStream r = Class.forName(className).getResourceAsStream(resourcePath);
         bundle = new PropertyResourceBundle(r);
      } catch (Throwable e) {
         throw new RuntimeException(e);
      }

      // handleGetObject returns null for a key the bundle lacks, so callers can receive null.
      return (String) bundle.handleGetObject(key);
   }

   public static void setState(int state) {
      DecoderBase.state = state;
   }

   public static int getState() {
      return state;
   }

   public static int getMarker() {
      if(getState() == 0)
         return 25;
      else
         return 0;
   }
}
