/*
 * Turns attribute text from DOM-based scene data into Java 3D values, and prepares texture images.
 * Hand-written scanners split strings into int, float and double arrays, treating any char at or
 * below space, and the comma, as separators. The "Into" variants fill arrays the caller supplies;
 * the split variants grow their own array and report the count through counts[0]. Constant names
 * are resolved to Java 3D and AWT values by reflection or enum lookup. The image helpers pick
 * ImageComponent and Texture formats and copy a BufferedImage's pixels into a new BufferedImage
 * layout or a direct NIO buffer, using either a byte fast path or a per-pixel sRGB path through
 * rasterToRgb.
 */
package com.interactivemesh.j3d.interchange.ext3d;

import com.interactivemesh.j3d.VertexFormat;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryStripArray;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedGeometryStripArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedLineStripArray;
import javax.media.j3d.IndexedPointArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.IndexedTriangleFanArray;
import javax.media.j3d.IndexedTriangleStripArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.NioImageBuffer;
import javax.media.j3d.NioImageBuffer.ImageType;
import javax.media.j3d.PointArray;
import javax.media.j3d.QuadArray;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Vector4f;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The only state is set once at class load. convertImageType, createNioImageBuffer, parseIntArray
 * and parseQuotedStrings are instance methods and need an instance; every other method is static.
 */
final class ParseUtil
{

  /**
   * BufferedImage type substituted for the name TYPE_COMPATIBLE. It is -1 only until the static
   * initializer runs, which leaves it as TYPE_INT_RGB, TYPE_3BYTE_BGR or TYPE_INT_BGR.
   */
  private static int compatibleImageType = -1;

  /**
   * BufferedImage type substituted for TYPE_COMPATIBLE_ALPHA. After class load it is always
   * TYPE_INT_ARGB or TYPE_4BYTE_ABGR, the two alpha layouts both type parsers can map.
   */
  private static int compatibleAlphaImageType = -1;



  static
  {
    // Determine the screen's compatible image types, falling back to
    // TYPE_INT_RGB and TYPE_INT_ARGB
    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
    // Loading the class needs a screen device: in a headless environment getDefaultScreenDevice
    // throws HeadlessException, and class initialization fails with it.
    GraphicsDevice device = env.getDefaultScreenDevice();
    GraphicsConfiguration gc = device.getDefaultConfiguration();
    // The 16 by 16 image is only a probe; its type reveals the native pixel layout of the default
    // screen configuration, and the image itself is discarded.
    BufferedImage img = gc.createCompatibleImage(16, 16);
    compatibleImageType = img.getType();
    if ( !(compatibleImageType == BufferedImage.TYPE_INT_RGB
     || compatibleImageType == BufferedImage.TYPE_3BYTE_BGR
     || compatibleImageType == BufferedImage.TYPE_INT_BGR ) )
    {
      // Any other screen type (for example a USHORT or custom layout) falls back to TYPE_INT_RGB,
      // so parseBufferedImageType always gets one of its five accepted types for TYPE_COMPATIBLE.
      compatibleImageType = BufferedImage.TYPE_INT_RGB;
    }
    // Transparency.TRANSLUCENT asks the configuration for a layout with a full alpha channel, not
    // just a bitmask.
    img = gc.createCompatibleImage(16, 16, Transparency.TRANSLUCENT);
    compatibleAlphaImageType = img.getType();
    if( !(compatibleAlphaImageType == BufferedImage.TYPE_INT_ARGB
     || compatibleAlphaImageType == BufferedImage.TYPE_4BYTE_ABGR) )
    {
      // Same narrowing for the translucent case: only the two alpha types that
      // parseBufferedImageType and parseNioImageType map are kept.
      compatibleAlphaImageType = BufferedImage.TYPE_INT_ARGB;
    }
  }


  // Parses whitespace or comma separated integers into the given array
  static void parseIntsInto(final String tokens, final int[] valArray)
  {
    // Every char at or below space (tab, newline, control chars) and the comma is a separator. Any
    // other char, including '-', '+', '.' and letters, belongs to a token, and Integer.parseInt
    // decides whether the token is valid. A bad token becomes XImportException.
    char ch;
    int len;
    int start;
    int end;
    int i;
    int cnt;


    // start = 0 and end = -1 make the test start > end after the loop true only when the last
    // token reached the end of the string without a separator. An empty or separator-only string
    // also leaves start > end, so the tail parses a token-less substring and throws
    // XImportException.
    start = 0;
    end = -1;
    i = 0;
    cnt = 0;
    len = tokens.length();
    try
    {
      aloop:
      {
        while ( i < len )
        {
          ch = tokens.charAt(i);
          if ( ch > ' ' && ch != ',' )
          {
            start = i;
            // The inner loop scans to the next separator and stores the token there. Reaching the
            // end of the string first leaves the token to the tail step. Example "1,2 3": 1 and 2
            // are stored here, and 3 after the loop.
            while ( ++i < len )
            {
              ch = tokens.charAt(i);
              if ( ch <= ' ' || ch == ',' )
              {
                // ist das Ende des string oder des Token
                end = i;
                // There is no bounds check: more tokens than valArray.length throw
                // ArrayIndexOutOfBoundsException, which is not caught, so the caller must size the
                // array for every token.
                valArray[cnt++] = Integer.parseInt(
                 tokens.substring(start, end), 10);
                break;
              }
            }
            // continue skips the i++ below, because i already points at the separator; the next
            // pass finds that separator and steps over it.
            continue;
          }
          i++;
        }
        // nimm das String Ende obwohl es kein Token oder Separator gibt
        if ( start > end )
        {
          // cnt is the number of tokens stored so far, so the last token lands right after them,
          // under the same bounds rule as the stores inside the loop.
          valArray[cnt] = Integer.parseInt(tokens.substring(start, len), 10);
        }
      }

    }
    catch ( NumberFormatException e )
    {
      throw new XImportException("split integer into: ", e);
    }
  }


  // Parses digit tokens into the given array; a '-' skips itself and the
  // following character
  static void parseIndicesInto(final String tokens, final int[] valArray)
  {
    char ch;
    int len;
    int start;
    int end;
    int i;
    int cnt;

    start = 0;
    end = -1;
    i = 0;
    cnt = 0;
    len = tokens.length();
    try
    {
      aloop:
      {
        while ( i < len )
        {
          ch = tokens.charAt(i);
          // A '-' skips two chars, itself and the one after it (normally a blank), so a '-' never
          // starts a token. Example "1 2 - 3": stores 1 and 2, skips "- ", then stores 3 through
          // the tail step.
          if ( ch == '-' )
          {
            i += 2;
            continue;
          }
          else if ( ch > '/' && ch < ':' )
          {
            start = i;
            while ( ++i < len )
            {
              ch = tokens.charAt(i);
              // A token ends at the first char below '0', such as blank, comma, '-' or '.'. Chars
              // above '9' do not end it, so "12a" reaches Integer.parseInt whole and throws.
              if ( ch < '0' )
              {
                // ist das Ende des string oder des Token
                end = i;
                valArray[cnt++] = Integer.parseInt(
                 tokens.substring(start, end), 10);
                break;
              }
            }
          }
          // There is no continue here, so this i++ also steps over the char that ended the token.
          // A '-' written directly after digits, as in "3-", is consumed this way and not handled
          // as a '-' mark. The '-' must be preceded by a blank to be seen.
          i++;
        }
        // nimm das String Ende obwohl es kein Token oder Separator gibt
        if ( start > end )
        {
          // The tail rule is the same as in parseIntsInto: an input with no digits at all leaves
          // start > end and fails on the empty or token-less substring.
          valArray[cnt] = Integer.parseInt(tokens.substring(start, len), 10);
        }
      }

    }
    catch ( NumberFormatException e )
    {
      throw new XImportException("split integer into: ", e);
    }
  }


  // Like parseIndicesInto, additionally storing the number of values of
  // each '-' terminated group into counts
  static void parseIntsWithCounts(final String tokens, final int[] valArray,
   final int[] counts)
  {
    char ch;
    int len;
    int start;
    int end;
    int i;
    int cnt;
    int ccnt;
    int groupCnt;

    start = 0;
    end = -1;
    i = 0;
    cnt = 0;
    ccnt = 0;
    groupCnt = 0;
    len = tokens.length();
    ch = '\0';
    try
    {

      aloop:
      {
        while ( i < len )
        {
          ch = tokens.charAt(i);
          if ( ch == '-' )
          {
            // Each '-' closes the current group: its value count goes to counts, and counting
            // restarts. Example "1 2 - 3 4 5": valArray gets {1,2,3,4,5} and counts gets {2,3},
            // where the last count comes from the step after the loop.
            counts[ccnt++] = groupCnt;
            groupCnt = 0;
            i = i + 2;
            continue;
          }
          else if ( ch > '/' && ch < ':' )
          {
            start = i;
            while ( ++i < len )
            {
              ch = tokens.charAt(i);
              if ( ch < '0' )
              {
                // ist das Ende des string oder des Token
                end = i;
                valArray[cnt++] = Integer.parseInt(
                 tokens.substring(start, end), 10);
                // groupCnt rises only where a value is stored, so it always equals the number of
                // values since the last '-'.
                groupCnt++;
                break;
              }
            }
          }
          i++;
        }
        // nimm das String Ende obwohl es kein Token oder Separator gibt
        if ( start > end )
        {
          valArray[cnt] = Integer.parseInt(tokens.substring(start, len), 10);
          // The tail token belongs to the open group, so it is counted before that group is closed
          // below.
          groupCnt++;
        }
        // A final group is written only if it holds values, so a trailing "- " adds no empty
        // count. An empty group between two marks, as in "1 - - 2", is still written as 0, giving
        // counts {1,0,1}.
        if ( groupCnt > 0 )
        {
          counts[ccnt] = groupCnt;
        }
      }

    }
    catch ( NumberFormatException e )
    {
      throw new XImportException("split integer into: ", e);
    }
  }


  // Parses whitespace or comma separated floats into the given array
  static void parseFloatsInto(final String tokens, final float[] valArray)
  {
    char ch;
    int len;
    int start;
    int end;
    int i;
    int cnt;


    start = 0;
    end = -1;
    i = 0;
    cnt = 0;
    len = tokens.length();
    try
    {
      aloop:
      {
        while ( i < len )
        {
          ch = tokens.charAt(i);
          // Same separator rule as parseIntsInto. Each token goes to Float.parseFloat, so forms
          // such as "1e-3", "-0.5", "NaN", "Infinity" and a trailing type suffix like "2.0f" are
          // accepted.
          if ( ch > ' ' && ch != ',' )
          {
            start = i;
            while ( ++i < len )
            {
              ch = tokens.charAt(i);
              if ( ch <= ' ' || ch == ',' )
              {
                // ist das Ende des string oder des Token
                end = i;
                valArray[cnt++] = Float.parseFloat(tokens.substring(start,
                 end));
                break;
              }
            }
            continue;
          }
          i++;
        }
        // nimm das String Ende obwohl es kein Token oder Separator gibt
        if ( start > end )
        {
          // Same tail rule as parseIntsInto: the last token is taken up to the end of the string,
          // and an empty or separator-only input throws XImportException.
          valArray[cnt] = Float.parseFloat(tokens.substring(start, len));
        }
      }

    }
    catch ( NumberFormatException e )
    {
      throw new XImportException("split float into: ", e);
    }
  }


  // Parses whitespace or comma separated doubles into the given array
  static void parseDoublesInto(final String tokens, final double[] valArray)
  {
    char ch;
    int len;
    int start;
    int end;
    int i;
    int cnt;
    
    start = 0;
    end = -1;
    i = 0;
    cnt = 0;
    len = tokens.length();
    try
    {
      aloop:
      {
        while ( i < len )
        {
          ch = tokens.charAt(i);
          // Same scan as parseFloatsInto with Double.parseDouble, so each value keeps full double
          // precision. The caller's array must hold every token, or ArrayIndexOutOfBoundsException
          // escapes.
          if ( ch > ' ' && ch != ',' )
          {
            start = i;
            while ( ++i < len )
            {
              ch = tokens.charAt(i);
              if ( ch <= ' ' || ch == ',' )
              {
                // ist das Ende des string oder des Token
                end = i;
                valArray[cnt++] = Double.parseDouble(tokens.substring(start,
                 end));
                break;
              }
            }
            continue;
          }
          i++;
        }
        // nimm das String Ende obwohl es kein Token oder Separator gibt
        if ( start > end )
        {
          valArray[cnt] = Double.parseDouble(tokens.substring(start, len));
        }
      }

    }
    catch ( NumberFormatException e )
    {
      throw new XImportException("split double into: ", e);
    }
  }


  // Parses whitespace or comma separated integers into a growing array;
  // counts[0] holds the size hint on entry and the number of values on exit
  static int[] splitInts(final String tokens, final int[] counts)
  {
    char ch;
    int len;
    int start;
    int end;
    int i;
    int cnt;
    int maxlen;
    int[] array;


    start = 0;
    end = -1;
    i = 0;
    cnt = 0;
    len = tokens.length();
    // Never below 16, so cnt * 1.5 always exceeds cnt (16 grows to 24) and the array
    // always grows.
    maxlen = Math.max(16, counts[0]);
    array = new int[maxlen];
    int[] ptr;
    try
    {
      aloop:
      {
        while ( i < len )
        {
          ch = tokens.charAt(i);
          if ( ch > ' ' && ch != ',' )
          {
            start = i;
            while ( ++i < len )
            {
              ch = tokens.charAt(i);
              if ( ch <= ' ' || ch == ',' )
              {
                // ist das Ende des string oder des Token
                end = i;
                // Growth happens only when a token ended by a separator finds the array full. The
                // capacity grows by half, for example 16, then 24, then 36, and the stored values
                // are copied over.
                if ( maxlen == cnt )
                {
                  ptr = array;
                  maxlen = (int)(cnt * 1.5);
                  array = new int[maxlen];
                  System.arraycopy(ptr, 0, array, 0, cnt);

                }
                array[cnt++] = Integer.parseInt(tokens.substring(start, end),
                 10);
                break;
              }
            }
            continue;
          }
          i++;
        }
        // nimm das String Ende obwohl es kein Token oder Separator gibt
        if ( start > end )
        {
          // The last token, with no separator after it, needs just one more slot, so the array
          // grows by exactly one instead of by half.
          if ( maxlen == cnt )
          {
            ptr = array;
            array = new int[array.length + 1];
            System.arraycopy(ptr, 0, array, 0, cnt);

          }
          array[cnt++] = Integer.parseInt(tokens.substring(start, len), 10);
        }
      }

    }
    catch ( NumberFormatException e )
    {
      throw new XImportException("split integer: ", e);
    }

    // counts[0] is overwritten with the number of values parsed. The returned array is usually
    // longer than that, so callers must read only the first counts[0] entries.
    counts[0] = cnt;
    return array;
  }


  // Parses whitespace or comma separated floats into a growing array;
  // counts[0] holds the size hint on entry and the number of values on exit
  static float[] splitFloats(final String tokens, final int[] counts)
  {
    char ch;
    int len;
    int start;
    int end;
    int i;
    int cnt;
    int maxlen;
    float[] array;
    float[] ptr;


    start = 0;
    end = -1;
    i = 0;
    cnt = 0;
    len = tokens.length();
    // The size hint in counts[0] is only a starting capacity. A hint below 16 is raised to 16, and
    // a larger one avoids regrowth for long value lists.
    maxlen = Math.max(16, counts[0]);
    array = new float[maxlen];
    try
    {
      aloop:
      {
        while ( i < len )
        {
          ch = tokens.charAt(i);
          if ( ch > ' ' && ch != ',' )
          {
            start = i;
            while ( ++i < len )
            {
              ch = tokens.charAt(i);
              if ( ch <= ' ' || ch == ',' )
              {
                end = i;
                // Full-array growth is by half, as in splitInts; example: hint 16 and 17 tokens
                // each followed by a blank grow the array once, to 24.
                if ( maxlen == cnt )
                {
                  ptr = array;
                  maxlen = (int)(cnt * 1.5);
                  array = new float[maxlen];
                  System.arraycopy(ptr, 0, array, 0, cnt);
                }
                array[cnt++] = Float.parseFloat(tokens.substring(start, end));
                break;
              }
            }
            continue;
          }
          i++;
        }
        if ( start > end )
        {
          // The final token without a trailing separator grows the array by one slot only when it
          // is exactly full.
          if ( maxlen == cnt )
          {
            ptr = array;
            array = new float[array.length + 1];
            System.arraycopy(ptr, 0, array, 0, cnt);
          }
          array[cnt++] = Float.parseFloat(tokens.substring(start, len));
        }
      } // aloop:

    }
    catch ( NumberFormatException e )
    {
      throw new XImportException("split float: ", e);
    }

    // The count reported in counts[0] is the only valid length of the returned array, which may
    // hold unused zero slots after it.
    counts[0] = cnt;
    return array;
  }


  // Parses whitespace or comma separated doubles into a growing array;
  // counts[0] holds the size hint on entry and the number of values on exit
  static double[] splitDoubles(final String tokens, final int[] counts)
  {
    char ch;
    int len;
    int start;
    int end;
    int i;
    int cnt;
    int maxlen;
    double[] array;
    double[] ptr;

    start = 0;
    end = -1;
    i = 0;
    cnt = 0;
    len = tokens.length();
    // Same sizing as splitFloats. parseDoubleArray passes one slot per 14 chars as the hint, so
    // short strings start at the minimum of 16.
    maxlen = Math.max(16, counts[0]);
    array = new double[maxlen];

    try
    {
      aloop:
      {
        while ( i < len )
        {
          ch = tokens.charAt(i);
          if ( ch > ' ' && ch != ',' )
          {
            start = i;
            while ( ++i < len )
            {
              ch = tokens.charAt(i);
              if ( ch <= ' ' || ch == ',' )
              {
                end = i;
                // Growth by half keeps the number of copies logarithmic in the token count; the
                // previous array is dropped after the copy.
                if ( maxlen == cnt )
                {
                  ptr = array;
                  maxlen = (int)(cnt * 1.5);
                  array = new double[maxlen];
                  System.arraycopy(ptr, 0, array, 0, cnt);
                }
                array[cnt++] = Double.parseDouble(tokens.substring(start,
                 end));
                break;
              }
            }
            continue;
          }
          i++;
        }
        if ( start > end )
        {
          if ( maxlen == cnt )
          {
            ptr = array;
            array = new double[array.length + 1];
            System.arraycopy(ptr, 0, array, 0, cnt);
          }
          array[cnt++] = Double.parseDouble(tokens.substring(start, len));
        }
      } // aloop:

    }
    catch ( NumberFormatException e )
    {
      throw new XImportException("split double: ", e);
    }

    // As in splitInts, callers must take the count from counts[0], not from the array length.
    counts[0] = cnt;
    return array;
  }


  // Trim whitespace from beginning and end of String
  private static String trimWhitespace(final String s)
  {

    // Like String.trim, every char at or below 0x20 counts as whitespace. Empty or all-whitespace
    // input returns the empty string, never null.
    int start = -1, end = -1;
    int len = s.length();
    String news = "";

    for ( int i = 0; i < len; i++ )
    {
      if ( s.charAt(i) > 0x20 )
      {
        start = i;
        break;
      }
    }

    // start stays -1 when no char is above 0x20; the backward scan is then skipped and the empty
    // string is returned.
    if ( start >= 0 )
    {
      for ( int i = len - 1; i >= 0; i-- )
      {
        if ( s.charAt(i) > 0x20 )
        {
          end = i;
          break;
        }
      }
      // The backward scan stops no earlier than start, so end >= start and the substring has at
      // least one char.
      news = s.substring(start, end + 1);
    }
    return news;
  }


  static int parseInteger(final String tokens)
  {
    // Empty or blank input returns Integer.MIN_VALUE, so that value doubles as "absent" and cannot
    // be told apart from a parsed "-2147483648". Inner blanks, as in "1 2", are not trimmed away
    // and throw XImportException.
    int val = Integer.MIN_VALUE;

    String s = tokens.trim();
    if ( s != null && s.length() > 0 )
    {
      try
      {
        val = Integer.parseInt(s);
      }
      catch ( NumberFormatException e )
      {
        throw new XImportException("get integer: ", e);
      }
    }
    return val;
  }


  // Returns Float.NaN for an empty string
  static float parseFloatOrNaN(final String tokens)
  {
    float f = Float.NaN;

    // A blank string also gives NaN, because trim leaves it empty. Any text Float.parseFloat
    // rejects becomes XImportException.
    String s = tokens.trim();
    if ( s != null && s.length() > 0 )
    {
      try
      {
        f = Float.parseFloat(s);
      }
      catch ( NumberFormatException e )
      {
        throw new XImportException("get float: ", e);
      }
    }
    return f;
  }


  final int[] parseIntArray(final String tokens)
  {
    int cnt;

    // The hint assumes about four chars per value, for example "123 ". Example "10 20 30" (8
    // chars): hint 2 is raised to 16 by splitInts, three values are counted, and the result is
    // {10,20,30}.
    cnt = tokens.length() / 4;
    int[] counts = { cnt };
    int[] iArray = splitInts(tokens, counts);

    cnt = counts[0];
    if ( iArray != null && cnt > 0 )
    {
      int[] all = new int[cnt];
      // Up to 16 values are copied element by element and more by System.arraycopy. Both give the
      // same exactly sized array, which does not share storage with splitInts' buffer.
      if ( cnt <= 16 )
      {
        for ( int i = 0; i < cnt; i++ )
        {
          all[i] = iArray[i];
        }
      }
      else
      {
        System.arraycopy(iArray, 0, all, 0, cnt);
      }
      return all;
    }

    return null;
  }


  static float[] parseFloatArray(final String tokens)
  {
    int cnt;

    // The hint assumes about nine chars per float, for example "-0.12345 ". Example "0.5 1.25" (8
    // chars): hint 0, buffer 16, result {0.5f, 1.25f}.
    cnt = tokens.length() / 9;
    int[] counts = { cnt };
    float[] fArray = splitFloats(tokens, counts);

    cnt = counts[0];
    if ( fArray != null && cnt > 0 )
    {
      float[] all = new float[cnt];
      if ( cnt <= 16 )
      {
        for ( int i = 0; i < cnt; i++ )
        {
          all[i] = fArray[i];
        }
      }
      else
      {
        System.arraycopy(fArray, 0, all, 0, cnt);
      }
      return all;
    }

    return null;
  }


  static double[] parseDoubleArray(final String tokens)
  {
    int cnt;

    // The hint assumes about fourteen chars per double. Unlike the int and float variants, all
    // counted values are copied in a plain loop regardless of count.
    cnt = tokens.length() / 14;
    int[] counts = { cnt };
    double[] dArray = splitDoubles(tokens, counts);

    cnt = counts[0];
    if ( dArray != null && cnt > 0 )
    {
      double[] all = new double[cnt];
      for ( int i = 0; i < cnt; i++ )
      {
        all[i] = dArray[i];
      }
      return all;
    }

    return null;
  }


  /**
   * Records the index of every double quote, pairs them in order, and returns the
   * whitespace-trimmed text between each pair; quotes cannot be escaped or nested. Example "\"a\"
   * \"\" \" b \"" gives "a", "" and "b". With allEntitiesReturned false, the empty entry is
   * dropped.
   */
  final ArrayList parseQuotedStrings(final String tokens,
   final boolean allEntitiesReturned)
  {
    ArrayList list = new ArrayList(10);
    int len;

    len = tokens.length();
    for ( int i = 0; i < len; i++ )
    {
      if ( tokens.charAt(i) == '"' )
      {
        list.add(Integer.valueOf(i));
      }
    }

    // Strings in Abhuengigkeit von der Anzahl der TokenMarken updaten
    int size = list.size();
    ArrayList all;
    String sub = null;
    if ( size > 1 )
    {
      all = new ArrayList(size / 2);
      // With an odd number of quotes the last one has no partner and is ignored, along with any
      // text after it.
      for ( int i = 0; i + 1 < size; i = i + 2 )
      {
        sub = trimWhitespace(
         tokens.substring((((Integer)list.get(i)).intValue()) + 1,
          (((Integer)list.get(i + 1)).intValue())));
        if ( allEntitiesReturned )
        {
          all.add(sub);
        }
        else
        {
          if ( sub != null )
          {
            if ( sub.length() > 0 )
            {
              all.add(sub);
            }
          }
        }
      }
    }
    else
    {
      // With fewer than two quotes the whole string, trimmed, is the only entry, and a lone quote
      // stays part of the text. Example "ab\"c" gives one entry "ab\"c".
      all = new ArrayList(1);
      sub = trimWhitespace(tokens);
      if ( allEntitiesReturned )
      {
        all.add(sub);
      }
      else
      {
        if ( sub != null )
        {
          if ( sub.length() > 0 )
          {
            all.add(sub);
          }
        }

      }

    }

    return all;
  }


  /**
   * Maps the tag name of each direct child element to that element, skipping text, comment and
   * other non-element nodes. For repeated tag names the last element wins. Returns null instead of
   * an empty map when there are no children or no child elements.
   */
  static HashMap childElementMap(final Element element)
  {
    NodeList nl = element.getChildNodes();
    if ( nl != null && nl.getLength() > 0 )
    {
      // The capacity equals the child count with load factor 1.0, so the map never rehashes while
      // it is filled, even if every child is an element.
      HashMap map = new HashMap(nl.getLength(), 1.0f);
      Node n;
      Element e = null;
      for ( int c = 0; c < nl.getLength(); c++ )
      {
        e = null;
        n = nl.item(c);
        if ( (n instanceof Element) )
        {
          e = (Element)nl.item(c);
          map.put(e.getTagName(), e);
        }
      }
      if ( map.isEmpty() )
      {
        map = null;
      }
      return map;
    }

    return null;
  }


  // Collects the GeometryArray bits of the vertex component formats;
  // COORDINATES is required
  static int vertexFormatComponentBits(final String[] strings)
  {
    if ( strings != null && strings.length > 0 )
    {
      int bits = 0;
      VertexFormat f = null;
      for ( String s : strings )
      {
        // Null entries and names shorter than two chars are skipped, so an empty entry left over
        // from splitting a list is ignored rather than rejected.
        if ( s != null && s.length() >= 2 )
        {
          try
          {
            // valueOf needs the exact, case-sensitive enum constant name. An unknown name throws
            // IllegalArgumentException, which is wrapped in XImportException below.
            f = VertexFormat.valueOf((s));
            // The five storage-mode flags are handled by byRefFormatBits, so they are rejected
            // here, and only component formats are ORed into bits.
            if ( f == VertexFormat.USE_COORD_INDEX_ONLY
             || f == VertexFormat.BY_REFERENCE
             || f == VertexFormat.BY_REFERENCE_INDICES
             || f == VertexFormat.INTERLEAVED
             || f == VertexFormat.USE_NIO_BUFFER )
            {
              throw new XImportException("VertexFormatComponents: illegal = "
               + f.name() + " !!");
            }
            bits |= f.getGeometryArrayBit();
          }
          catch ( IllegalArgumentException e )
          {
            throw new XImportException(e);
          }
        }
      }

      // A list with only non-coordinate components, for example normals and colors, is rejected
      // because vertex positions are always needed.
      if ( (bits & GeometryArray.COORDINATES) == 0 )
      {
        throw new XImportException(
         "VertexFormatComponents: COORDINATES is missing !!");
      }
      return bits;
    }

    throw new XImportException(
     "VertexFormatComponents: strings == null || strings.length < 1 !!");
  }


  // Checks that all formats are by-reference flags and that BY_REFERENCE
  // is among them
  static int byRefFormatBits(final String[] strings)
  {

    if ( strings != null && strings.length > 0 )
    {
      if ( strings.length == 1 && (strings[0]).length() == 0 )
      {
        // A single empty entry means no by-reference flags
        return 0;
      }

      int bits = 0;
      VertexFormat f = null;
      try
      {
        // Unlike vertexFormatComponentBits, no entry is skipped: apart from the single-empty-entry
        // case above, every string must be an exact VertexFormat name, and any other flag is
        // rejected.
        for ( String s : strings )
        {
          f = VertexFormat.valueOf(s);
          if ( f == VertexFormat.BY_REFERENCE
           || f == VertexFormat.BY_REFERENCE_INDICES
           || f == VertexFormat.INTERLEAVED
           || f == VertexFormat.USE_NIO_BUFFER )
          {
            bits |= f.getGeometryArrayBit();
          }
          else
          {
            throw new XImportException("VertexFormatByRef: illegal = "
             + f.name() + " !!");
          }
        }
      }
      catch ( IllegalArgumentException e )
      {
        throw new XImportException(e);
      }

      // A list of only refining flags, such as just INTERLEAVED, is rejected for lacking
      // BY_REFERENCE.
      if ( (bits & GeometryArray.BY_REFERENCE) == 0 )
      {
        throw new XImportException(
         "VertexFormatByRef: BY_REFERENCE is missing !!");
      }
      return bits;
    }

    throw new XImportException(
     "VertexFormatByRef: strings == null || strings.length < 1 !!");
  }


  /**
   * EnumSet counterpart of byRefFormatBits with three outcomes. A null set gives Integer.MIN_VALUE
   * and an empty set gives 0. Otherwise BY_REFERENCE must be present and every member must be one
   * of the four by-reference flags. Because the BY_REFERENCE test runs first, a set missing it
   * fails with that message even if it also holds an illegal member.
   */
  static int byRefFormatSetBits(final EnumSet<VertexFormat> enums)
  {
    if ( enums == null )
    {
      return Integer.MIN_VALUE;
    }

    if ( enums.isEmpty() )
    {
      return 0;
    }

    if ( enums.contains(VertexFormat.BY_REFERENCE) == false )
    {
      throw new XImportException(
       "VertexFormatByRef: BY_REFERENCE is missing in EnumSet !!");
    }

    int bits = 0;
    for ( VertexFormat f : enums )
    {
      if ( f == VertexFormat.BY_REFERENCE
       || f == VertexFormat.BY_REFERENCE_INDICES
       || f == VertexFormat.INTERLEAVED || f == VertexFormat.USE_NIO_BUFFER )
      {
        bits |= f.getGeometryArrayBit();
      }
      else
      {
        throw new XImportException("VertexFormatByRef: illegal enum = "
         + f.name() + " !!");
      }
    }

    return bits;
  }


  /**
   * Classifies a geometry array as point, line or polygon by its concrete Java 3D class. Indexed
   * and non-indexed classes are tested in separate branches, since the indexed classes derive from
   * IndexedGeometryArray and not from their plain counterparts. Triangles, quads, triangle strips
   * and fans give EQUI_POLYGON; any class not listed, or null, gives null.
   */
  static EquiType getEquiType(final GeometryArray ga)
  {
    if ( ga instanceof IndexedGeometryArray )
    {
      if ( ga instanceof IndexedTriangleArray )
      {
        return EquiType.EQUI_POLYGON;
      }
      else if ( ga instanceof IndexedGeometryStripArray )
      {
        if ( ga instanceof IndexedTriangleStripArray
         || ga instanceof IndexedTriangleFanArray
        )
        {
          return EquiType.EQUI_POLYGON;
        }
        else if ( ga instanceof IndexedLineStripArray )
        {
          return EquiType.EQUI_LINE;
        }
      }
      else if ( ga instanceof IndexedLineArray )
      {
        return EquiType.EQUI_LINE;
      }
      else if ( ga instanceof IndexedPointArray )
      {
        return EquiType.EQUI_POINT;
      }
      else if ( ga instanceof IndexedQuadArray )
      {
        return EquiType.EQUI_POLYGON;
      }
    }
    else
    {
      if ( ga instanceof GeometryStripArray )
      {
        if ( ga instanceof TriangleStripArray
         || ga instanceof TriangleFanArray
        )
        {
          return EquiType.EQUI_POLYGON;
        }
        else if ( ga instanceof LineStripArray )
        {
          return EquiType.EQUI_LINE;
        }
      }
      else if ( ga instanceof QuadArray )
      {
        return EquiType.EQUI_POLYGON;
      }
      else if ( ga instanceof TriangleArray )
      {
        return EquiType.EQUI_POLYGON;
      }
      else if ( ga instanceof LineArray )
      {
        return EquiType.EQUI_LINE;
      }
      else if ( ga instanceof PointArray )
      {
        return EquiType.EQUI_POINT;
      }
    }
    return null;
  }


	static void applyTexCoordGeneration(final TexCoordGeneration tcg,
   final ElementNode tcgNode)
  {

    AttributeValue av;
    // The name is used only in error messages, with "na" standing in when the object has none.
    String name = tcg.getName();
    if ( name == null || name.length() <= 0 )
    {
      name = "na";
    }

    // Every attribute is optional: getAttribute returns null for one that is absent, and the
    // matching property keeps its current value.
    if ( (av = tcgNode.getAttribute("Enable")) != null )
    {
      tcg.setEnable(av.getBoolean());
    }

    // Format and GenMode are given as names of TexCoordGeneration constants
    Class<?> clazz = TexCoordGeneration.class;
    // The attribute string must equal a public static field name exactly, for example
    // "TEXTURE_COORDINATE_2" or "OBJECT_LINEAR"; getInt(null) reads the static value. An unknown
    // name throws XImportException.
    try
    {
      if ( (av = tcgNode.getAttribute("Format")) != null )
      {
        Field f = clazz.getField(av.getString());
        tcg.setFormat(f.getInt(null));
      }
      if ( (av = tcgNode.getAttribute("GenMode")) != null )
      {
        Field f = clazz.getField(av.getString());
        tcg.setGenMode(f.getInt(null));
      }
    }
    catch ( NoSuchFieldException e )
    {
      throw new XImportException(e);
    }
    catch ( IllegalAccessException e )
    {
      throw new XImportException(e);
    }

    Vector4f v4f = new Vector4f();

    if ( (av = tcgNode.getAttribute("PlaneS")) != null )
    {
      // The value must be a float[] of exactly four plane coefficients; null or another length
      // throws XImportException. A value of another type fails the cast with ClassCastException,
      // which is not wrapped.
      float[] fa = (float[])av.getValue();
      if ( fa == null || fa.length != 4 )
      {
        throw new XImportException("\nTexCoordGeneration (name = " + name
         + ") : PlaneS == null || length != 4 !!");
      }
      v4f.set(fa);
      tcg.setPlaneS(v4f);
    }
    if ( (av = tcgNode.getAttribute("PlaneT")) != null )
    {
      float[] fa = (float[])av.getValue();
      if ( fa == null || fa.length != 4 )
      {
        throw new XImportException("\nTexCoordGeneration (name = " + name
         + ") : PlaneT == null || length != 4 !!");
      }
      v4f.set(fa);
      tcg.setPlaneT(v4f);
    }
    if ( (av = tcgNode.getAttribute("PlaneR")) != null )
    {
      float[] fa = (float[])av.getValue();
      if ( fa == null || fa.length != 4 )
      {
        throw new XImportException("\nTexCoordGeneration (name = " + name
         + ") : PlaneR == null || length != 4 !!");
      }
      v4f.set(fa);
      tcg.setPlaneR(v4f);
    }
    if ( (av = tcgNode.getAttribute("PlaneQ")) != null )
    {
      float[] fa = (float[])av.getValue();
      if ( fa == null || fa.length != 4 )
      {
        throw new XImportException("\nTexCoordGeneration (name = " + name
         + ") : PlaneQ == null || length != 4 !!");
      }
      v4f.set(fa);
      tcg.setPlaneQ(v4f);
    }
  }




  // Returns the value of the named ImageComponent constant or
  // Integer.MIN_VALUE if there is none
  static int parseImageFormat(final String clazzName)
  {
    int res = Integer.MIN_VALUE;

    // Any public static int field of ImageComponent matches, not only the FORMAT_ names, and an
    // unknown name gives Integer.MIN_VALUE instead of an exception. Callers must therefore test
    // for that value.
    Class<?> clazz = ImageComponent.class;
    try
    {
      Field f = clazz.getField(clazzName);
      res = f.getInt(null);
    }
    catch ( NoSuchFieldException e )
    {
      return res;
    }
    catch ( IllegalAccessException e )
    {
      return res;
    }

    return res;
  }

  /**
   * TYPE_COMPATIBLE and TYPE_COMPATIBLE_ALPHA (any case) resolve to the screen types found at
   * class load. Other names must be exact BufferedImage field names. Only the five RGB types
   * handled by convertImageType pass; anything else throws.
   */
  static int parseBufferedImageType(final String imageType,
      final boolean usesNioBuffer)
  {
    int res = Integer.MIN_VALUE;
    if ( imageType.equalsIgnoreCase("TYPE_COMPATIBLE") )
    {
      res = compatibleImageType;
    }
    else if ( imageType.equalsIgnoreCase("TYPE_COMPATIBLE_ALPHA") )
    {
      res = compatibleAlphaImageType;
    }

    // The field lookup runs only when neither compatible name matched. The compatible values were
    // narrowed at class load, so they always pass the check below.
    if ( res == Integer.MIN_VALUE )
    {
      Class<?> clazz = BufferedImage.class;
      try
      {
        // The field name is case-sensitive, unlike the two compatible names: "type_int_rgb"
        // throws. A real field such as TYPE_INT_ARGB_PRE resolves here but is rejected below.
        Field f = clazz.getField(imageType);
        res = f.getInt(null);
      }
      catch ( NoSuchFieldException e )
      {
        throw new XImportException("BufferedImage type failed!", e);
      }
      catch ( IllegalAccessException e )
      {
        throw new XImportException("BufferedImage type failed!", e);
      }
    }

    if ( res == BufferedImage.TYPE_INT_RGB
     || res == BufferedImage.TYPE_INT_ARGB
     || res == BufferedImage.TYPE_3BYTE_BGR
     || res == BufferedImage.TYPE_4BYTE_ABGR
     || res == BufferedImage.TYPE_INT_BGR )
    {
      return res;
    }
    else
    {
      throw new XImportException(
       "ImageClass BUFFERED_IMAGE: illegal ImageType = " + res + " !!");
    }
  }

  /**
   * The compatible names map the screen's BufferedImage type to the ImageType of the same layout.
   * Other names must be exact ImageType constants. Only the seven RGB/RGBA types that
   * createNioImageBuffer can write are returned, so TYPE_BYTE_GRAY is rejected here.
   */
  static ImageType parseNioImageType(final String imageType,
      final boolean usesNioBuffer)
  {

    ImageType nimageType = null;
    int res = Integer.MIN_VALUE;

    if ( imageType.equalsIgnoreCase("TYPE_COMPATIBLE") )
    {
      res = compatibleImageType;
      // The switch covers every value the static initializer can leave, so the compatible name
      // always yields a type here and the valueOf lookup is skipped.
      switch ( res )
      {
        case BufferedImage.TYPE_INT_RGB:
          nimageType = ImageType.TYPE_INT_RGB;
          break;
        case BufferedImage.TYPE_3BYTE_BGR:
          nimageType = ImageType.TYPE_3BYTE_BGR;
          break;
        case BufferedImage.TYPE_INT_BGR:
          nimageType = ImageType.TYPE_INT_BGR;
          break;
        default:
          break;
      }
    }
    else if ( imageType.equalsIgnoreCase("TYPE_COMPATIBLE_ALPHA") )
    {
      res = compatibleAlphaImageType;
      switch ( res )
      {
        case BufferedImage.TYPE_INT_ARGB:
          nimageType = ImageType.TYPE_INT_ARGB;
          break;
        case BufferedImage.TYPE_4BYTE_ABGR:
          nimageType = ImageType.TYPE_4BYTE_ABGR;
          break;
        default:
          break;
      }
    }

    // Otherwise resolve the type by its name
    try
    {
      // valueOf runs only when no compatible mapping set the type. It is case-sensitive and wraps
      // an unknown name in XImportException.
      nimageType = (nimageType == null) ? ImageType.valueOf(imageType)
       : nimageType;
    }
    catch ( IllegalArgumentException e )
    {
      throw new XImportException("\nNIO_IMAGE_BUFFER: illegal type = "
       + imageType + " !", e);
    }

    if ( nimageType == ImageType.TYPE_INT_RGB
     || nimageType == ImageType.TYPE_INT_BGR
     || nimageType == ImageType.TYPE_INT_ARGB
     || nimageType == ImageType.TYPE_3BYTE_BGR
     || nimageType == ImageType.TYPE_3BYTE_RGB
     || nimageType == ImageType.TYPE_4BYTE_ABGR
     || nimageType == ImageType.TYPE_4BYTE_RGBA )
    {
      return nimageType;
    }
    else
    {
      throw new XImportException(
       "NIO_IMAGE_BUFFER: illegal ImageType = " + imageType + " !!");
    }
  }

  // Maps a BufferedImage to an ImageComponent format: RGB, RGBA, or CHANNEL8 for gray
  static int imageComponentFormatForImage(final BufferedImage image)
  {
    // FORMAT_RGBA is the default. An image type not listed below, such as TYPE_BYTE_INDEXED, and a
    // custom image with another color space or component count, all give FORMAT_RGBA.
    int rc = ImageComponent.FORMAT_RGBA;

    int imgType = image.getType();
    // For TYPE_CUSTOM the color model decides: an RGB space with 3 components gives RGB and one
    // with 4 gives RGBA, while any gray space gives CHANNEL8 whatever its depth.
    if ( imgType == BufferedImage.TYPE_CUSTOM )
    {
      ColorModel cm = image.getColorModel();
      int num = cm.getNumComponents();
      ColorSpace cs = cm.getColorSpace();
      int csType = cs.getType();
      if ( csType == ColorSpace.TYPE_RGB )
      {
        if ( num == 3 )
        {
          // IMAGE_RGB;
          rc = ImageComponent.FORMAT_RGB;
        }
        else if ( num == 4 )
        {
          // IMAGE_RGBA;
          rc = ImageComponent.FORMAT_RGBA;
        }
      }
      else if ( csType == ColorSpace.TYPE_GRAY )
      {
        rc = ImageComponent.FORMAT_CHANNEL8;
      }
    }
    else if ( imgType == BufferedImage.TYPE_3BYTE_BGR
     || imgType == BufferedImage.TYPE_INT_BGR
     || imgType == BufferedImage.TYPE_INT_RGB
     || imgType == BufferedImage.TYPE_USHORT_555_RGB
     || imgType == BufferedImage.TYPE_USHORT_565_RGB )
    {
      rc = ImageComponent.FORMAT_RGB;
    }
    else if ( imgType == BufferedImage.TYPE_4BYTE_ABGR
     || imgType == BufferedImage.TYPE_4BYTE_ABGR_PRE
     || imgType == BufferedImage.TYPE_INT_ARGB
     || imgType == BufferedImage.TYPE_INT_ARGB_PRE )
    {
      rc = ImageComponent.FORMAT_RGBA;
    }
    else if ( imgType == BufferedImage.TYPE_BYTE_GRAY
     || imgType == BufferedImage.TYPE_USHORT_GRAY )
    {
      rc = ImageComponent.FORMAT_CHANNEL8;
    }
    return rc;
  }

  // Maps a NIO image type to an ImageComponent format: RGB, RGBA, or CHANNEL8 for gray
  static int imageComponentFormatForNioType(final ImageType imageType)
  {
    // TYPE_BYTE_GRAY is mapped here even though parseNioImageType never returns it. A type not
    // listed gives Integer.MIN_VALUE, and a null argument makes the switch throw
    // NullPointerException.
    switch ( imageType )
    {
      case TYPE_3BYTE_RGB:
      case TYPE_INT_RGB:
      case TYPE_INT_BGR:
      case TYPE_3BYTE_BGR:
        return ImageComponent.FORMAT_RGB;
      case TYPE_4BYTE_ABGR:
      case TYPE_4BYTE_RGBA:
      case TYPE_INT_ARGB:
        return ImageComponent.FORMAT_RGBA;
      case TYPE_BYTE_GRAY:
        return ImageComponent.FORMAT_CHANNEL8;
      default:
        return Integer.MIN_VALUE;
    }
  }

  /**
   * Maps an ImageComponent format to a Texture format. The first matching test wins, so later tests
   * for a value already handled never apply. Unlisted formats give Integer.MIN_VALUE.
   */
  static int textureFormatFor(final int imageFormat)
  {
    if ( imageFormat == ImageComponent.FORMAT_RGB )
    {
      return Texture.RGB;
    }
    if ( imageFormat == ImageComponent.FORMAT_RGBA )
    {
      return Texture.RGBA;
    }
    if ( imageFormat == ImageComponent.FORMAT_RGB8 )
    {
      return Texture.RGB;
    }
    if ( imageFormat == ImageComponent.FORMAT_RGBA4 )
    {
      return Texture.RGBA;
    }
    if ( imageFormat == ImageComponent.FORMAT_RGBA8 )
    {
      return Texture.RGBA;
    }
    if ( imageFormat == ImageComponent.FORMAT_RGB4 )
    {
      return Texture.RGB;
    }
    if ( imageFormat == ImageComponent.FORMAT_RGB5 )
    {
      return Texture.RGB;
    }
    if ( imageFormat == ImageComponent.FORMAT_RGB5_A1 )
    {
      return Texture.RGBA;
    }
    if ( imageFormat == ImageComponent.FORMAT_R3_G3_B2 )
    {
      return Texture.RGB;
    }
    // Both luminance-alpha formats give LUMINANCE_ALPHA. CHANNEL8, the format chosen for gray
    // images, gives INTENSITY.
    if ( imageFormat == ImageComponent.FORMAT_LUM8_ALPHA8 )
    {
      return Texture.LUMINANCE_ALPHA;
    }
    if ( imageFormat == ImageComponent.FORMAT_LUM4_ALPHA4 )
    {
      return Texture.LUMINANCE_ALPHA;
    }
    if ( imageFormat == ImageComponent.FORMAT_CHANNEL8 )
    {
      return Texture.INTENSITY;
    }

    return Integer.MIN_VALUE;
  }

  /**
   * Mirrors the image top to bottom in place, in its own raster, by swapping row i with row
   * height-1-i for the top half. With an odd height the middle row stays put; example height 5
   * swaps rows 0 and 4, then 1 and 3, and leaves row 2. d1 and d2 are passed back in so the raster
   * can reuse the same row arrays on each pass.
   */
  static void flipVertical(final BufferedImage image)
  {
    WritableRaster r = image.getRaster();
    Object d1 = null;
    Object d2 = null;
    int width = image.getWidth();
    int height = image.getHeight();
    int last = height - 1;
    int middle = height / 2;

    for ( int i = 0; i < middle; i++ )
    {
      d1 = r.getDataElements(0, i, width, 1, d1);
      d2 = r.getDataElements(0, last - i, width, 1, d2);
      r.setDataElements(0, i, width, 1, d2);
      r.setDataElements(0, last - i, width, 1, d1);
    }
  }

  /**
   * Mirrors the image left to right in place by swapping column i with column width-1-i. Each
   * transfer moves a whole column of height pixels, and with an odd width the middle column is
   * untouched.
   */
  static void flipHorizontal(final BufferedImage image)
  {
    WritableRaster r = image.getRaster();
    Object d1 = null;
    Object d2 = null;
    int width = image.getWidth();
    int height = image.getHeight();
    int last = width - 1;
    int middle = width / 2;

    for ( int i = 0; i < middle; i++ )
    {
      d1 = r.getDataElements(i, 0, 1, height, d1);
      d2 = r.getDataElements(last - i, 0, 1, height, d2);
      r.setDataElements(i, 0, 1, height, d2);
      r.setDataElements(last - i, 0, 1, height, d1);
    }
  }

  // Converts an RGB image to the given BufferedImage type; an image already
  // of that type and layout is returned unchanged
  final BufferedImage convertImageType(final int imageType,
   final BufferedImage image)
  {

    boolean packedPixels = false;

    // packedPixels selects the destination layout: one int per pixel for the three INT types,
    // interleaved bytes for the two byte types. Any other type, including the premultiplied
    // variants, throws IllegalArgumentException before the image is read.
    if ( imageType == BufferedImage.TYPE_INT_ARGB
     || imageType == BufferedImage.TYPE_INT_RGB
     || imageType == BufferedImage.TYPE_INT_BGR )

    {
      packedPixels = true;
    }
    else if ( imageType == BufferedImage.TYPE_4BYTE_ABGR
     || imageType == BufferedImage.TYPE_3BYTE_BGR )
    {
      packedPixels = false;
    }
    else
    {
      throw new IllegalArgumentException("Image type not supported = "
       + imageType + " !!");
    }

    ColorModel cm = image.getColorModel();
    ColorSpace cs = cm.getColorSpace();
    int csType = cs.getType();
    // Only RGB color spaces with exactly three color components are accepted, so gray or
    // indexed-gray input throws. A fourth component, seen through components, is alpha.
    if ( csType != ColorSpace.TYPE_RGB )
    {
      throw new XImportException(
       "ColorSpace is not of TYPE_RGB ! It's = " + csType + " !");
    }
    int colorComponents = cm.getNumColorComponents();
    int components = cm.getNumComponents();
    if ( colorComponents != 3 )
    {
      throw new XImportException(
       "Number of color components != 3. Num = " + colorComponents + " !!");
    }

    Raster raster = image.getRaster();
    SampleModel sm = raster.getSampleModel();
    int dt = sm.getDataType();

    int[] offsets = null;
    int[] indexes = null;
    int largestIndex = 0;
    // Band offsets give the byte position of R, G, B (and A) within one source pixel. The fast
    // path needs them, and it needs all bands in bank 0, which largestIndex records.
    if ( sm instanceof ComponentSampleModel )
    {
      ComponentSampleModel csm = (ComponentSampleModel)sm;
      offsets = csm.getBandOffsets();
      indexes = csm.getBankIndices();
      if ( indexes != null && indexes.length > 0 )
      {
        largestIndex = 0;
        for ( int i : indexes )
        {
          largestIndex = Math.max(largestIndex, i);
        }
      }
    }

    // When the type already matches and the models have the standard layout, the same object is
    // returned, so caller and source share pixels; later edits to one show in the other. A
    // matching type number with another layout is still rebuilt.
    if ( imageType == image.getType() )
    {
      if ( dt == DataBuffer.TYPE_BYTE && cm instanceof ComponentColorModel
       && sm instanceof PixelInterleavedSampleModel )
      {

        return image;
      }
      else if ( dt == DataBuffer.TYPE_INT && cm instanceof DirectColorModel
       && sm instanceof SinglePixelPackedSampleModel )
      {
        return image;
      }
    }

    final ColorSpace space = ColorSpace.getInstance(ColorSpace.CS_sRGB);
    ColorModel cm2 = null;
    WritableRaster raster2 = null;

    // For the INT types the destination raster comes from the DirectColorModel masks. TYPE_INT_BGR
    // keeps red in the low byte (mask 0xFF) and blue in bits 16 to 23, the reverse of
    // TYPE_INT_RGB.
    if ( packedPixels )
    {
      if ( imageType == BufferedImage.TYPE_INT_BGR )
      {
        cm2 = new DirectColorModel(space, 24, 0xFF, 0xFF00, 0xFF0000, 0, false,
         DataBuffer.TYPE_INT);
      }
      else if ( imageType == BufferedImage.TYPE_INT_RGB )
      {
        cm2 = new DirectColorModel(space, 24, 0xFF0000, 0xFF00, 0xFF, 0, false,
         DataBuffer.TYPE_INT);
      }
      else if ( imageType == BufferedImage.TYPE_INT_ARGB )
      {
        cm2 = new DirectColorModel(space, 32, 0xFF0000, 0xFF00, 0xFF,
         0xFF000000, false, DataBuffer.TYPE_INT);
      }

      raster2 = cm2.createCompatibleWritableRaster(
       image.getWidth(), image.getHeight());

    }
    else
    {
      // Setup a ColorModel with bands. Note that we are hardcoding
      // (in the assignment of the variable 'bpp') the number of
      // bytes per pixel.
      int bpp = 3;
      int[] bandOffsets = null;
      if ( imageType == BufferedImage.TYPE_3BYTE_BGR )
      {
        bpp = 3;
        bandOffsets = new int[bpp];
        // Offsets {2,1,0} put blue at byte 0 and red at byte 2 of each pixel, the B,G,R byte order
        // of TYPE_3BYTE_BGR.
        bandOffsets[0] = 2;
        bandOffsets[1] = 1;
        bandOffsets[2] = 0;
        cm2 = new ComponentColorModel(space, false, false, Transparency.OPAQUE,
         DataBuffer.TYPE_BYTE);
      }
      else if ( imageType == BufferedImage.TYPE_4BYTE_ABGR )
      {
        bpp = 4;
        bandOffsets = new int[bpp];
        // Offsets {3,2,1,0} place R, G, B and A at bytes 3, 2, 1 and 0, so each pixel reads
        // A,B,G,R in memory.
        bandOffsets[0] = 3;
        bandOffsets[1] = 2;
        bandOffsets[2] = 1;
        bandOffsets[3] = 0;
        cm2 = new ComponentColorModel(space, true, false, Transparency.TRANSLUCENT,
         DataBuffer.TYPE_BYTE);
      }

      // The stride is bpp times width, so rows have no padding, and the byte array holds exactly
      // width*height*bpp entries. The copy loops below use that length as their end.
      int scanlineStride = bpp * image.getWidth();
      SampleModel sampleModel = new PixelInterleavedSampleModel(
       DataBuffer.TYPE_BYTE, image.getWidth(), image.getHeight(), bpp,
       scanlineStride, bandOffsets);
      Point origin = new Point();

      raster2 = Raster.createWritableRaster(sampleModel, origin);

    }

    // Fast path: interleaved bytes in a single bank are copied directly
    if ( (cm instanceof ComponentColorModel)
     && (sm instanceof PixelInterleavedSampleModel)
     && dt == DataBuffer.TYPE_BYTE && largestIndex == 0 )
    {

      if ( packedPixels )
      {
        DataBufferInt dstDB = (DataBufferInt)raster2.getDataBuffer();
        int[] dstData = dstDB.getData();
        DataBufferByte srcDB = (DataBufferByte)raster.getDataBuffer();
        byte[] srcData = srcDB.getData();

        // The destination has one int per pixel, and the source index steps by the bytes per
        // source pixel: 4 with alpha, otherwise 3. This indexing assumes source rows without
        // padding and exactly components bytes per pixel.
        int len = dstData.length;
        int r = offsets[0];
        int g = offsets[1];
        int b = offsets[2];
        if ( imageType == BufferedImage.TYPE_INT_ARGB )
        {
          if ( components == 4 )
          {
            int a = offsets[3];
            for ( int x = 0, i = 0; x < len; x++, i += 4 )
            {
              // The & 0xff stops sign extension of bytes above 127. Example: offsets r=0, g=1,
              // b=2, a=3 over bytes 10, 20, 30, 255 give 0xFF0A141E.
              dstData[x] = ((srcData[i + a] & 0xff) << 24)
               | ((srcData[i + r] & 0xff) << 16)
               | ((srcData[i + g] & 0xff) << 8) | (srcData[i + b] & 0xff);
            }
          }
          else
          {
            int srcPos = 0;
            for ( int x = 0; x < len; x++, srcPos += 3 )
            {
              dstData[x] = 0xff000000 | ((srcData[srcPos + r] & 0xff) << 16)
               | ((srcData[srcPos + g] & 0xff) << 8)
               | (srcData[srcPos + b] & 0xff);
            }
          }
        }
        else
        {
          // Swapping the red and blue offsets lets the same shift pattern write blue to the high
          // byte and red to the low byte, matching the BGR masks.
          if ( imageType == BufferedImage.TYPE_INT_BGR )
          {
            r = offsets[2];
            b = offsets[0];
          }

          int srcPos = 0;
          for ( int x = 0; x < len; x++, srcPos += components )
          {
            dstData[x] = ((srcData[srcPos + r] & 0xff) << 16)
             | ((srcData[srcPos + g] & 0xff) << 8)
             | (srcData[srcPos + b] & 0xff);
          }
        }
      }
      else
      {
        // BGR
        DataBufferByte dstDB = (DataBufferByte)raster2.getDataBuffer();
        byte[] dstData = dstDB.getData();
        DataBufferByte srcDB = (DataBufferByte)raster.getDataBuffer();
        byte[] srcData = srcDB.getData();

        int r = offsets[0];
        int g = offsets[1];
        int b = offsets[2];
        int dstPos = 0;
        int srcPos = 0;

        final int len = dstData.length;
        if ( imageType == BufferedImage.TYPE_3BYTE_BGR )
        {
          // The source steps by components, so a four-component source loses its alpha when
          // written as three-byte BGR.
          for ( ; dstPos < len; srcPos += components )
          {
            dstData[dstPos++] = srcData[srcPos + b];
            dstData[dstPos++] = srcData[srcPos + g];
            dstData[dstPos++] = srcData[srcPos + r];
          }
        }
        else if ( imageType == BufferedImage.TYPE_4BYTE_ABGR )
        {
          if ( components == 4 )
          {
            int a = offsets[3];
            for ( ; dstPos < len; srcPos += 4 )
            {
              dstData[dstPos++] = srcData[srcPos + a];
              dstData[dstPos++] = srcData[srcPos + b];
              dstData[dstPos++] = srcData[srcPos + g];
              dstData[dstPos++] = srcData[srcPos + r];
            }
          }
          else
          {
            for ( ; dstPos < len; srcPos += 3 )
            {
              // A source without alpha gets full opacity: 255 is written as every pixel's alpha
              // byte.
              dstData[dstPos++] = (byte)255;
              dstData[dstPos++] = srcData[srcPos + b];
              dstData[dstPos++] = srcData[srcPos + g];
              dstData[dstPos++] = srcData[srcPos + r];
            }
          }
        }

      }
    }
    else
    {

      // The simple approach: convert pixel by pixel via the color model
      int[] rgb = null;
      try
      {
        // rasterToRgb yields default sRGB ARGB ints with alpha in the top byte, so the cases below
        // only reorder or mask them. Any failure there, such as an unsupported data type, is
        // wrapped in XImportException.
        rgb = rasterToRgb(image.getWidth(), image.getHeight(), cm, raster);
      }
      catch ( Exception e )
      {
        throw new XImportException(e);
      }

      if ( packedPixels )
      {
        DataBufferInt dstDB = (DataBufferInt)raster2.getDataBuffer();
        int[] dstData = dstDB.getData();

        final int len = dstData.length;
        if ( imageType == BufferedImage.TYPE_INT_BGR )
        {
          int pixel;
          for ( int i = 0; i < len; i++ )
          {
            pixel = rgb[i];
            // Swaps the red and blue bytes of 0xAARRGGBB and drops alpha; example 0xFF112233
            // becomes 0x00332211.
            dstData[i] = (pixel >> 16 & 0xff) | (pixel & 0xff00)
             | ((pixel & 0xff) << 16);
          }
        }
        else if ( imageType == BufferedImage.TYPE_INT_RGB )
        {
          for ( int i = 0; i < len; i++ )
          {
            dstData[i] = rgb[i];
          }
        }
        else if ( imageType == BufferedImage.TYPE_INT_ARGB )
        {
          if ( components == 4 )
          {
            for ( int i = 0; i < len; i++ )
            {
              dstData[i] = rgb[i];
            }
          }
          else
          {
            for ( int i = 0; i < len; i++ )
            {
              // OR-ing 0xff000000 forces every pixel fully opaque whatever alpha the color model
              // reported.
              dstData[i] = rgb[i] | 0xff000000;
            }
          }
        }

      }
      else
      {
        // BGR
        DataBufferByte dstDB = (DataBufferByte)raster2.getDataBuffer();
        byte[] dstData = dstDB.getData();

        int dstPos = 0;
        int pixel;
        // len is the pixel count, and dstPos advances three or four bytes per pixel, filling
        // exactly the interleaved buffer sized above.
        final int len = rgb.length;
        if ( imageType == BufferedImage.TYPE_3BYTE_BGR )
        {
          for ( int srcPos = 0; srcPos < len; srcPos++ )
          {
            pixel = rgb[srcPos];
            dstData[dstPos++] = (byte)pixel; // Blue
            dstData[dstPos++] = (byte)((pixel >> 8) & 0xFF); // Green
            dstData[dstPos++] = (byte)((pixel >> 16) & 0xFF); // Red
          }
        }
        else if ( imageType == BufferedImage.TYPE_4BYTE_ABGR )
        {
          if ( components == 4 )
          {
            for ( int srcPos = 0; srcPos < len; srcPos++ )
            {
              pixel = rgb[srcPos];
              dstData[dstPos++] = (byte)(pixel >> 24);
              dstData[dstPos++] = (byte)pixel; // Blue
              dstData[dstPos++] = (byte)((pixel >> 8) & 0xFF); // Green
              dstData[dstPos++] = (byte)((pixel >> 16) & 0xFF); // Red
            }
          }
          else
          {
            for ( int srcPos = 0; srcPos < len; srcPos++ )
            {
              pixel = rgb[srcPos];
              dstData[dstPos++] = (byte)255;
              dstData[dstPos++] = (byte)pixel; // Blue
              dstData[dstPos++] = (byte)((pixel >> 8) & 0xFF); // Green
              dstData[dstPos++] = (byte)((pixel >> 16) & 0xFF); // Red
            }
          }
        }

      }
    }

    // The result wraps the new raster with alpha not premultiplied and no properties. The source
    // image is left unchanged.
    return new BufferedImage(cm2, raster2, false, null);
  }

  
  // Copies an RGB image into a direct NIO buffer of the given type
  final NioImageBuffer createNioImageBuffer(final ImageType nioImageType,
                                        final BufferedImage image)
  {
    boolean packedPixels = false;
    int bpp;
    // bpp is bytes per pixel. The byte layouts size their buffer with it, while the int layouts
    // always allocate four bytes per pixel.
    if ( nioImageType == ImageType.TYPE_INT_BGR
            || nioImageType == ImageType.TYPE_INT_RGB )
    {
      packedPixels = true;
      bpp = 3;
    }
    else if ( nioImageType == ImageType.TYPE_INT_ARGB )
    {
      packedPixels = true;
      bpp = 4;
    }
    else if ( nioImageType == ImageType.TYPE_3BYTE_BGR
            || nioImageType == ImageType.TYPE_3BYTE_RGB )
    {

      packedPixels = false;
      bpp = 3;
    }
    else if ( nioImageType == ImageType.TYPE_4BYTE_ABGR
            || nioImageType == ImageType.TYPE_4BYTE_RGBA )
    {
      packedPixels = false;
      bpp = 4;
    }
    else
    {
      throw new IllegalArgumentException("ImageType not supported = "
              + nioImageType + " !!");

    }

    ColorModel cm = image.getColorModel();
    ColorSpace cs = cm.getColorSpace();
    int csType = cs.getType();
    if ( csType != ColorSpace.TYPE_RGB )
    {
      throw new XImportException(
              "ColorSpace is not of TYPE_RGB ! It's = " + csType + " !");
    }
    int colorComponents = cm.getNumColorComponents();
    int components2 = cm.getNumComponents();
    if ( colorComponents != 3 )
    {
      throw new XImportException(
              "Number of color components != 3. Num = " + colorComponents
              + " !!");
    }
    Raster rs = image.getRaster();
    SampleModel sm = rs.getSampleModel();
    int[] offsets = null;
    int[] indexes = null;
    // Starting at -1 means a sample model that is not component-based can never pass the
    // largestIndex2 == 0 test of the fast path.
    int largestIndex2 = -1;
    if ( sm instanceof ComponentSampleModel )
    {
      ComponentSampleModel csm = (ComponentSampleModel)sm;
      offsets = csm.getBandOffsets();
      indexes = csm.getBankIndices();
      if ( indexes != null && indexes.length > 0 )
      {
        largestIndex2 = 0;
        for ( int i : indexes )
        {
          largestIndex2 = Math.max(largestIndex2, i);
        }
      }
    }


    ByteBuffer byteBuffer;
    IntBuffer intBuffer;
    // Fast path: interleaved bytes in a single bank are copied directly
    if ( cm instanceof ComponentColorModel
            && sm instanceof PixelInterleavedSampleModel
            && sm.getDataType() == DataBuffer.TYPE_BYTE
            && largestIndex2 == 0 )
    {
      int bufSize = image.getWidth() * image.getHeight();

      if ( packedPixels )
      {
        // NioImageBuffer expects a direct buffer in native byte order. bufSize << 2 gives four
        // bytes for each of the width*height ints.
        intBuffer = ByteBuffer.allocateDirect(bufSize << 2).
                order(ByteOrder.nativeOrder()).asIntBuffer();

        DataBufferByte srcDB = (DataBufferByte)rs.getDataBuffer();
        byte[] srcData = srcDB.getData();

        // Matching color components
        int r = offsets[0];
        int g = offsets[1];
        int b = offsets[2];
        if ( nioImageType == ImageType.TYPE_INT_ARGB )
        {
          if ( components2 == 4 )
          {
            int a = offsets[3];
            // The source steps by components2, which is 4 in this branch, so i always points at
            // the start of a pixel.
            for ( int x = 0, i = 0; x < bufSize; x++, i += components2 )
            {
              // ARGB
              int rgb = ((srcData[i + a] & 0xff) << 24)
                      | ((srcData[i + r] & 0xff) << 16)
                      | ((srcData[i + g] & 0xff) << 8)
                      | (srcData[i + b] & 0xff);
              intBuffer.put(rgb);
            }
          }
          else
          {
            int srcPos = 0;
            // opaque alpha of int argb
            for ( int x = 0; x < bufSize; x++, srcPos += components2 )
            {
              int rgb = 0xff000000 | ((srcData[srcPos + r] & 0xff) << 16)
                      | ((srcData[srcPos + g] & 0xff) << 8)
                      | (srcData[srcPos + b] & 0xff);
              intBuffer.put(rgb);
            }
          }
        }
        else
        {
          if ( nioImageType == ImageType.TYPE_INT_BGR )
          {
            r = offsets[2];
            b = offsets[0];
          }

          for ( int x = 0, i = 0; x < bufSize; x++, i += components2 )
          {
            int rgb = ((srcData[i + r] & 0xff) << 16)
                    | ((srcData[i + g] & 0xff) << 8)
                    | (srcData[i + b] & 0xff);
            intBuffer.put(rgb);
          }
        }
        // flip sets the limit to the ints written and the position back to 0, so NioImageBuffer
        // reads the image from its start.
        intBuffer.flip();
        return new NioImageBuffer(image.getWidth(), image.getHeight(),
                nioImageType, intBuffer);
      }
      else
      { // (!packedPixels)
        // In the byte layouts bufSize counts bytes, not pixels, so each loop below stops after
        // width*height pixels of bpp bytes.
        bufSize = image.getWidth() * image.getHeight() * bpp;
        byteBuffer = ByteBuffer.allocateDirect(bufSize).
                order(ByteOrder.nativeOrder());

        DataBufferByte srcDB = (DataBufferByte)rs.getDataBuffer();
        byte[] srcData = srcDB.getData();

        int r = offsets[0];
        int g = offsets[1];
        int b = offsets[2];
        int i = 0;
        int dstPos = 0;
        if ( nioImageType == ImageType.TYPE_3BYTE_BGR )
        {
          while ( dstPos < bufSize )
          {
            byteBuffer.put(srcData[i + b]);
            byteBuffer.put(srcData[i + g]);
            byteBuffer.put(srcData[i + r]);
            i += components2;
            dstPos += 3;
          }
        }

        // This is a new if and not an else if. After TYPE_3BYTE_BGR is filled, the chain below is
        // still tested, but none of its types match, so nothing more is written.
        if ( nioImageType == ImageType.TYPE_3BYTE_RGB )
        {
          while ( dstPos < bufSize )
          {
            byteBuffer.put(srcData[i + r]);
            byteBuffer.put(srcData[i + g]);
            byteBuffer.put(srcData[i + b]);
            i += components2;
            dstPos += 3;
          }
        }
        else if ( nioImageType == ImageType.TYPE_4BYTE_ABGR )
        {
          if ( components2 == 4 )
          {
            int a = offsets[3];
            while ( dstPos < bufSize )
            {
              byteBuffer.put(srcData[i + a]);
              byteBuffer.put(srcData[i + b]);
              byteBuffer.put(srcData[i + g]);
              byteBuffer.put(srcData[i + r]);
              i += 4;
              dstPos += 4;
            }
          }
          else
          {
            // (byte)-1 has the bit pattern 0xFF, full opacity for an unsigned alpha byte; the
            // source pixel steps by 3 since it has no alpha.
            while ( dstPos < bufSize )
            {
              // alpha = -1 
              byteBuffer.put((byte)-1);
              byteBuffer.put(srcData[i + b]);
              byteBuffer.put(srcData[i + g]);
              byteBuffer.put(srcData[i + r]);
              i += 3;
              dstPos += 4;
            }
          }
        }
        else if ( nioImageType == ImageType.TYPE_4BYTE_RGBA )
        {
          if ( components2 == 4 )
          {
            int a = offsets[3];
            while ( dstPos < bufSize )
            {
              byteBuffer.put(srcData[i + r]);
              byteBuffer.put(srcData[i + g]);
              byteBuffer.put(srcData[i + b]);
              byteBuffer.put(srcData[i + a]);
              i += 4;
              dstPos += 4;
            }
          }
          else
          {
            while ( dstPos < bufSize )
            {
              // alpha = -1 
              byteBuffer.put(srcData[i + r]);
              byteBuffer.put(srcData[i + g]);
              byteBuffer.put(srcData[i + b]);
              byteBuffer.put((byte)-1);
              i += 3;
              dstPos += 4;
            }
          }
        }

        // flip makes the buffer readable from position 0 up to the bytes written, which is exactly
        // bufSize.
        byteBuffer.flip();

        return new NioImageBuffer(image.getWidth(), image.getHeight(), nioImageType, byteBuffer);
      }

    }
    else
    {

      // The simple approach: convert pixel by pixel via the color model
      int[] rgb = null;
      try
      {
        rgb = rasterToRgb(image.getWidth(), image.getHeight(), cm, rs);
      }
      catch ( Exception e )
      {
        throw new XImportException(e);
      }


      if ( packedPixels )
      {
        int bufSize = image.getWidth() * image.getHeight();
        intBuffer = ByteBuffer.allocateDirect(bufSize << 2).
                order(ByteOrder.nativeOrder()).asIntBuffer();

        if ( nioImageType == ImageType.TYPE_INT_BGR )
        {
          int pixel;
          for ( int i = 0; i < bufSize; i++ )
          {
            pixel = rgb[i];
            // Same swap as in convertImageType: red and blue trade bytes and alpha is dropped, for
            // example 0xFF112233 becomes 0x00332211.
            intBuffer.put((pixel >> 16 & 0xff) | (pixel & 0xff00)
                    | ((pixel & 0xff) << 16));
          }
        }
        else if ( nioImageType == ImageType.TYPE_INT_RGB )
        {
          // put(int[]) writes all width*height ints at once, since rgb has exactly that length.
          intBuffer.put(rgb);
        }
        else if ( nioImageType == ImageType.TYPE_INT_ARGB )
        {
          if ( components2 == 4 )
          {
            intBuffer.put(rgb);
          }
          else
          {
            // Every pixel is forced opaque because the source has no alpha component.
            for ( int i = 0; i < bufSize; i++ )
            {
              // make the pixel opaque
              intBuffer.put(rgb[i] | 0xff000000);
            }
          }


        }


        intBuffer.flip();

        return new NioImageBuffer(image.getWidth(), image.getHeight(), nioImageType, intBuffer);

      }
      else
      {
        // BGR
        int bufSize = image.getWidth() * image.getHeight() * bpp;
        byteBuffer = ByteBuffer.allocateDirect(bufSize).
                order(ByteOrder.nativeOrder());

        int srcPos = 0;
        int dstPos = 0;
        int pixel;

        // As in the fast path, TYPE_3BYTE_RGB is tested by a separate if, so after BGR is written
        // the later tests still run but match nothing.
        if ( nioImageType == ImageType.TYPE_3BYTE_BGR )
        {
          for ( dstPos = 0; dstPos < bufSize; dstPos += 3 )
          {
            pixel = rgb[srcPos++];
            byteBuffer.put((byte)pixel); // Blue
            byteBuffer.put((byte)((pixel >> 8) & 0xFF)); // Green
            byteBuffer.put((byte)((pixel >> 16) & 0xFF)); // Red                    
          }
        }

        if ( nioImageType == ImageType.TYPE_3BYTE_RGB )
        {
          for ( dstPos = 0; dstPos < bufSize; dstPos += 3 )
          {
            pixel = rgb[srcPos++];
            byteBuffer.put((byte)((pixel >> 16) & 0xFF)); // Red                    
            byteBuffer.put((byte)((pixel >> 8) & 0xFF)); // Green
            byteBuffer.put((byte)pixel); // Blue        
          }
        }
        else if ( nioImageType == ImageType.TYPE_4BYTE_ABGR )
        {
          if ( components2 == 4 )
          {
            for ( dstPos = 0; dstPos < bufSize; dstPos += 4 )
            {
              pixel = rgb[srcPos++];
              byteBuffer.put((byte)(pixel >> 24)); // alpha
              byteBuffer.put((byte)pixel); // Blue
              byteBuffer.put((byte)((pixel >> 8) & 0xFF)); // Green
              byteBuffer.put((byte)((pixel >> 16) & 0xFF)); // Red
            }
          }
          else
          {
            for ( dstPos = 0; dstPos < bufSize; dstPos += 4 )
            {
              pixel = rgb[srcPos++];
              byteBuffer.put((byte)-1); // alpha
              byteBuffer.put((byte)pixel); // Blue
              byteBuffer.put((byte)((pixel >> 8) & 0xFF)); // Green
              byteBuffer.put((byte)((pixel >> 16) & 0xFF)); // Red
            }
          }
        }
        else if ( nioImageType == ImageType.TYPE_4BYTE_RGBA )
        {
          if ( components2 == 4 )
          {
            for ( dstPos = 0; dstPos < bufSize; dstPos += 4 )
            {
              pixel = rgb[srcPos++];
              byteBuffer.put((byte)((pixel >> 16) & 0xFF)); // Red
              byteBuffer.put((byte)((pixel >> 8) & 0xFF)); // Green       
              byteBuffer.put((byte)pixel); // Blue
              byteBuffer.put((byte)(pixel >> 24)); // alpha
            }
          }
          else
          {
            for ( dstPos = 0; dstPos < bufSize; dstPos += 4 )
            {
              pixel = rgb[srcPos++];
              byteBuffer.put((byte)((pixel >> 16) & 0xFF)); // Red
              byteBuffer.put((byte)((pixel >> 8) & 0xFF)); // Green       
              byteBuffer.put((byte)pixel); // Blue
              byteBuffer.put((byte)-1); // alpha
            }
          }

        }

        // flip readies the buffer for reading from position 0; without it NioImageBuffer would see
        // a buffer positioned at its end.
        byteBuffer.flip();

        return new NioImageBuffer(image.getWidth(), image.getHeight(),
                nioImageType, byteBuffer);
      }
    }

  }

  // Reads all pixels of the raster as default sRGB ints, row by row
  private static int[] rasterToRgb(int width, int height, ColorModel colorModel,
          Raster raster)
  {
    int numBands = raster.getNumBands();
    Object data;
    int dataType = raster.getDataBuffer().getDataType();
    // Only the five listed data types are handled. Any other, such as DataBuffer.TYPE_SHORT,
    // throws IllegalArgumentException, which the callers wrap in XImportException.
    switch ( dataType )
    {
      case DataBuffer.TYPE_BYTE:
        data = new byte[numBands];
        break;
      case DataBuffer.TYPE_USHORT:
        data = new short[numBands];
        break;
      case DataBuffer.TYPE_INT:
        data = new int[numBands];
        break;
      case DataBuffer.TYPE_FLOAT:
        data = new float[numBands];
        break;
      case DataBuffer.TYPE_DOUBLE:
        data = new double[numBands];
        break;
      default:
        throw new IllegalArgumentException("Unknown data buffer type: "
                + dataType);
    }

    int[] rgb = new int[width * height];
    int i = 0;
    for ( int y = 0; y < height; y++ )
    {
      for ( int x = 0; x < width; x++ )
      {
        // getDataElements fills and returns the array passed in, so no new array is made per
        // pixel.
        data = raster.getDataElements(x, y, data);
        rgb[i++] = colorModel.getRGB(data);
      }
    }

    return rgb;
  }

}
