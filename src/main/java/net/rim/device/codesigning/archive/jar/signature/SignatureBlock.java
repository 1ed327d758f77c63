package net.rim.device.codesigning.archive.jar.signature;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Placeholder until the verify issue fills it.
 */
public class SignatureBlock {
    public SignatureBlock(ArrayList signers, ByteArchive archive, String name, byte[] bytes) throws IOException {
        throw new IOException("Signature blocks are not built yet.");
    }

    public static boolean isSignatureFile(String name) {
        return false;
    }

    public boolean isArchiveNeeded() {
        return true;
    }

    public boolean matchesBase(String key) {
        return false;
    }

    public void setSigFile(byte[] sigFile) {
    }

    public void verify(Hashtable entryDigests, ArrayList sectionNames, ArrayList unsignedNames, ArrayList digestAlgs)
            throws SignatureException, NoSuchAlgorithmException, CertificateException {
    }
}
