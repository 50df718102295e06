/*
 * Turns a char array with a seven-position repeating key and interns it as a bundle class name at
 * class load. decode looks up a key in that bundle through the inherited getString.
 */
package app.imageio.tiled;

import app.gif.lzw.DecoderBase;

final class StringDecoder
  extends DecoderBase
{
  private static final String bundleClassName;
  
  static
  {
    // each char is xored with 38 and a key that repeats every 7 chars
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 7)
      {
      case 0: 
        key = 29;
        break;
      case 1: 
        key = 16;
        break;
      case 2: 
        key = 76;
        break;
      case 3: 
        key = 67;
        break;
      case 4: 
        key = 81;
        break;
      case 5: 
        key = 93;
        break;
      default: 
        key = 64;
      }
      // The key is picked by position modulo 7, so positions 0, 7, 14 and so on share one mask.
      chars[i] = ((char)(chars[i] ^ (38 ^ key)));
    }
    bundleClassName = new String(chars).intern();
  }
  
  static String decode(String key)
  {
    // Every lookup uses the single bundle name fixed in the static initializer.
    return getString(bundleClassName, key);
  }
}
