/*
 * Implements the RC4 stream cipher. initKey runs the key schedule over a 256-entry permutation,
 * and crypt XORs data in place with the keystream, so the same call both encrypts and decrypts.
 */
package net.rim.device.codesigning.encoding;

public final class Rc4Cipher {

  private byte sbox[] = new byte[256];
  private int keyIndex = 0;
  private int swapIndex = 0;

  public Rc4Cipher(byte[] key) {
    initKey(key, 0, key.length);
  }

  public Rc4Cipher(byte[] key, int off, int len) {
    initKey(key, off, len);
  }

  public Rc4Cipher(SecretBytes secret) {
    this(secret.getData());
  }

  public void rekey(SecretBytes secret) {
    initKey(secret.getData(), 0, secret.getData().length);
  }

  public void initKey(byte[] key, int off, int len) {
    for (int i = 0; i < 256; i++) {
      sbox[i] = (byte)i;
    }
    
    int j = 0;
    for (int i = 0; i < 256; i++) {
      // Masking after the sum keeps j in 0..255 despite signed bytes; a zero-length key throws
      // ArithmeticException at i % len.
      j = j + sbox[i] + key[off + i % len] & 0xff;

      byte temp = sbox[i];
      sbox[i] = sbox[j];
      sbox[j] = temp;
    }

    keyIndex = 0;
    swapIndex = 0;
  }

  public void crypt(byte[] data, int offset, int length) {
    // Keystream state carries across calls.
    while (--length >= 0) {
      keyIndex = keyIndex + 1 & 0xff;
      swapIndex = swapIndex + sbox[keyIndex] & 0xff;

      byte temp = sbox[keyIndex];
      sbox[keyIndex] = sbox[swapIndex];
      sbox[swapIndex] = temp;

      data[offset++] ^= sbox[sbox[keyIndex] + sbox[swapIndex] & 0xff];
    }
  }
}
