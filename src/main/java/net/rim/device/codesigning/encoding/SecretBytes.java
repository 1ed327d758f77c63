/*
 * Keeps a private copy of key bytes. Both constructors copy their input, getData returns a fresh
 * copy each time, and wipe zeroes the held array, so later getData calls return zeros.
 */
package net.rim.device.codesigning.encoding;

public final class SecretBytes {
  
  private byte[] data;
  
  public SecretBytes(byte[] data) {
    this.data = copy(data);
  }

  public SecretBytes(byte[] data, int off, int len) {
    this.data = new byte[len];
    System.arraycopy(data, off, this.data, 0, len);    
  }

  public int length() {
    return data.length;
  }
  
  public byte[] getData() {
    return copy(data);
  }
  
  public void wipe() {
    for(int i = 0; i < data.length; i++) {
      data[i] = 0;
    }
  }
  
  public byte[] copy(byte[] some) {
    byte[] data = new byte[some.length];
    for(int i = 0; i < some.length; i++) {
      data[i] = some[i];
    }
    return data;
  }
}
