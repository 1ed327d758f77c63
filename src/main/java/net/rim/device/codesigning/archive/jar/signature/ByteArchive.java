package net.rim.device.codesigning.archive.jar.signature;

/**
 * Placeholder until the verify issue fills it.
 */
public class ByteArchive {
    public ByteArchive(byte[] manifestBytes) {
    }
}
