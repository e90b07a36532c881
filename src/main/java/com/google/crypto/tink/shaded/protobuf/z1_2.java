/*
 * Measures the UTF-8 byte length of a CharSequence, rejecting unpaired surrogates, and packs the
 * leading bytes of an incomplete multi-byte sequence into one int; byte-range checks go through
 * the shared field a.
 */
package com.google.crypto.tink.shaded.protobuf;

public abstract class z1_2 {

  /**
   * Chosen once at class load: x1_2(1) only when w1_2.e and w1_2.d hold and d_2.a() is false,
   * otherwise x1_2(0).
   */
  public static final x1_2 a =
      w1_2.e && w1_2.d && !d_2.a()
          ? new x1_2(1)
          : new x1_2(0);

  public static int a(CharSequence sequence) {
    int utf16Length = sequence.length();
    int utf8Length = utf16Length;
    int i = 0;

    // This loop optimizes for pure-ASCII.
    while (i < utf16Length && sequence.charAt(i) < 0x80) {
      i++;
    }

    // This loop optimizes for chars less than 0x800.
    for (; i < utf16Length; i++) {
      char c = sequence.charAt(i);
      if (c < 0x800) {
        // Each char already counts one byte; (0x7f - c) >>> 31 adds one more only above 0x7f, e.g.
        // 0x80 gives -1, whose sign bit is 1.
        utf8Length += ((0x7f - c) >>> 31); // branch free!
      } else {
        // Counts the rest of the sequence, checking surrogate pairs on the way.
        int generalLength = 0;
        for (int j = i; j < utf16Length; j++) {
          char ch = sequence.charAt(j);
          if (ch < 0x800) {
            generalLength += (0x7f - ch) >>> 31; // branch free!
          } else {
            // Chars from 0x800 take three bytes; a surrogate pair totals four, since j++ skips its
            // low half.
            generalLength += 2;
            if (Character.MIN_SURROGATE <= ch && ch <= Character.MAX_SURROGATE) {
              // Check that we have a well-formed surrogate pair.
              int cp = Character.codePointAt(sequence, j);
              // codePointAt returns the lone surrogate itself when it is unpaired, which lies
              // below the supplementary range.
              if (cp < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
                throw new y1_2(j, utf16Length);
              }
              j++;
            }
          }
        }
        utf8Length += generalLength;
        break;
      }
    }

    if (utf8Length < utf16Length) {
      // Necessary and sufficient condition for overflow because of maximum 3x expansion
      throw new IllegalArgumentException(
          "UTF-8 length does not fit in int: " + (utf8Length + (1L << 32)));
    }
    return utf8Length;
  }

  // Packs the leading bytes of an incomplete sequence; -1 when a byte is out of range.
  public static int b(int byte1, int byte2) {
    // The low byte comes from byte1 alone and stays below 0xFF, so a packed result here and in c
    // is never -1.
    if (byte1 <= -12 && byte2 <= -65) {
      return byte1 ^ (byte2 << 8);
    }
    return -1;
  }

  // Packs the leading bytes of an incomplete sequence; -1 when a byte is out of range.
  public static int c(int byte1, int byte2, int byte3) {
    if (byte1 <= -12 && byte2 <= -65 && byte3 <= -65) {
      return byte1 ^ (byte2 << 8) ^ (byte3 << 16);
    }
    return -1;
  }

  public static boolean d(byte[] bytes, int index, int limit) {
    return a.M(index, limit, bytes) == 0;
  }
}
