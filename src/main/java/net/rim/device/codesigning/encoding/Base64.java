/*
 * Encodes bytes to base64 text and decodes them back, using the standard alphabet, '=' padding and
 * no line breaks. encode sizes its output with encodedLength and fills it through encodeChunks.
 * decode sizes its output with decodedLength and fills it through decodeInto, which checks each
 * character with decodeChar. A failed decode returns null instead of throwing.
 */
package net.rim.device.codesigning.encoding;

public final class Base64 {

  private static final byte[] alphabet = {
    (byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E', (byte)'F', (byte)'G',
    (byte)'H', (byte)'I', (byte)'J', (byte)'K', (byte)'L', (byte)'M', (byte)'N',
    (byte)'O', (byte)'P', (byte)'Q', (byte)'R', (byte)'S', (byte)'T', (byte)'U',
    (byte)'V', (byte)'W', (byte)'X', (byte)'Y', (byte)'Z',
    (byte)'a', (byte)'b', (byte)'c', (byte)'d', (byte)'e', (byte)'f', (byte)'g',
    (byte)'h', (byte)'i', (byte)'j', (byte)'k', (byte)'l', (byte)'m', (byte)'n',
    (byte)'o', (byte)'p', (byte)'q', (byte)'r', (byte)'s', (byte)'t', (byte)'u',
    (byte)'v', (byte)'w', (byte)'x', (byte)'y', (byte)'z',
    (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5', (byte)'6',
    (byte)'7', (byte)'8', (byte)'9',
    (byte)'+', (byte)'/'
  };

  /** Base64-encodes the given bytes. */
  public static byte[] encode(byte[] input) {
    byte[] result = new byte[encodedLength(input.length)];
    encodeChunks(input, 0, input.length, result, 0);
    return(result);
  }

  /**
   * Returns the number of base64-encoded characters produced by encoding
   * the specified number of binary data bytes.
   */
  public static int encodedLength (int originalDataLength) {
    // Rounds up to whole 4-character groups: 3 bytes give 4, 4 bytes give 16/3 + 4 - 1 = 8, and 5
    // bytes give 20/3 + 4 - 2 = 8.
    if(originalDataLength % 3 != 0) {
      return((4 * originalDataLength / 3) + 4 - (originalDataLength % 3));
    } else {
      return(4 * originalDataLength / 3);
    }   
  }
  
  /** Base 64 encodes a number of bytes. */
  public static void encodeChunks(byte[] input, int off, int length, byte[] output, int outOff) {
    // The output must have room for encodedLength(length) bytes from outOff. Each input byte is
    // masked before shifting, so negative Java bytes do not sign-extend into the alphabet index.
    while(length > 0) {
      if(length >= 3) {
        // get 3 separate bytes.
        output[outOff++] = alphabet[((input[off] & 0xfc) >>> 2)];
        output[outOff++] = alphabet[((input[off] & 0x03) << 4) | ((input[off + 1] & 0xf0) >>> 4)];
        output[outOff++] = alphabet[((input[off + 1] & 0x0f) << 2) | ((input[off + 2] & 0xc0) >>> 6)];
        output[outOff++] = alphabet[(input[off + 2] & 0x3f)];      
        length -= 3;
        off += 3;
      } else if(length == 2) {
        output[outOff++] = alphabet[((input[off] & 0xfc) >>> 2)];
        output[outOff++] = alphabet[((input[off] & 0x03) << 4) | ((input[off + 1] & 0xf0)>>> 4)];
        // Two trailing bytes hold 16 bits, so the third character takes the low 4 bits padded to 6
        // and '=' fills the fourth. Length then reaches 0, which ends the loop.
        output[outOff++] = alphabet[(input[off + 1] & 0x0f) << 2];
        output[outOff++] = (byte)'=';
        length -= 2;
      } else if(length == 1) {
        output[outOff++] = alphabet[((input[off] & 0xfc) >>> 2)];
        output[outOff++] = alphabet[(input[off] & 0x03) << 4];
        output[outOff++] = (byte)'=';
        output[outOff++] = (byte)'=';
        length--;
      }
    }  
  }
  
  /** Decode a BASE64 encoded byte array. */
  public static byte[] decode(byte[] input) {
    byte[] result = new byte[decodedLength(input, 0, input.length)];
    if(!decodeInto(input, 0, input.length, result, 0)) {
      return(null);
    }
    return(result);
  }
  
  /** Returns the number of original bytes for <VAR>n</VAR> encoded characters. */
  public static int decodedLength(byte[] base64Data, int off, int n)  {
    // Counts 3 bytes per 4 characters, less one per trailing '='. Eight characters ending in "=="
    // give 6 - 2 = 4, and eight ending in one '=' give 5. When n is not a multiple of 4, the
    // remainder is added instead and padding is not looked at.
    int trueLength = n * 3 / 4;
    if((n % 4) != 0) {
      trueLength += n % 4;
    } else if(n > 0) {
      if(base64Data[off + n - 1] == '=') {
        if((n > 1) && (base64Data[off + n - 2] == '=')) {
          trueLength -= 2;
        } else {
          trueLength -= 1;
        }
      }
    }
    return(trueLength);
  }

  /**
   * Returns the 6-bit value of a base64 character, 64 for '=' and -1 for anything else.
   */
  private static int decodeChar(byte b) {
    if(('A' <= b) && (b <= 'Z')) {
      return(b - 'A');
    } else if(('a' <= b) && (b <= 'z')) {
      return(b - 'a' + 26);
    } else if(('0' <= b) && (b <= '9')) {
      return(b - '0' + 52);
    } else if(b == '+') {
      return(62);
    } else if(b == '/') {
      return(63);
    } else if(b == '=') {
      return(64);
    } else {
      return(-1);
    }    
  }
  
  /**
   * Decode <VAR>n</VAR> base-64 encoded characters from <VAR>in</VAR>,
   * starting at <VAR>inOff</VAR>, and write the results to <VAR>out</VAR>,
   * starting at <VAR>outOff</VAR>. If there was an error decoding,
   * then this function will return
   * false, and the values stored in <VAR>out</VAR> are undefined;
   * otherwise it will return true.
   */ 
  public static boolean decodeInto(byte[] in, int inOff, int n, byte[] out, int outOff) {
    // Works in 4-character groups and checks all four before writing any byte of a group. A tail
    // shorter than 4 fails, and the first group containing padding ends the loop, so later
    // characters are never read.
    for(int i = n ; i > 0; i -= 4) {
      if(i < 4) {
        return(false);
      }

      for(int j=0; j<4; j++) {
        if(decodeChar(in[inOff + j]) == -1) {
          return(false);
        }
      }

      out[outOff++] = (byte)((decodeChar(in[inOff]) & 0x3f) << 2 | (decodeChar(in[inOff + 1]) & 0x30) >>> 4);
      // "xy==" yields one byte and "xyz=" yields two; '=' in the third place followed by a data
      // character fails.
      if(in[inOff + 2] == '=') {
        if(in[inOff + 3] == '=') {
          break;
        } else {
          return(false);
        }
      }
      out[outOff++] = (byte)((decodeChar(in[inOff + 1]) & 0xf) << 4 | (decodeChar(in[inOff+2]) & 0x3c) >>> 2);
      if(in[inOff + 3] == '=') {
        break;
      }
      out[outOff++] = (byte)((decodeChar(in[inOff + 2]) & 0x03) << 6 | (decodeChar(in[inOff + 3]) & 0x3f));
      
      inOff += 4;
    }
    return(true);
  }
  
}
