package net.rim.device.codesigning.archive.jar.signature;

import java.security.CodeSigner;
import java.util.ArrayList;
import java.util.Hashtable;

import net.rim.device.codesigning.jarverify.ArchiveEntry;
import net.rim.device.codesigning.jarverify.ManifestParser;

/**
 * Placeholder until the verify issue fills it.
 */
public class EntryReader {
    public EntryReader(ManifestParser manifest) {
    }

    public void begin(String name, ArchiveEntry entry) {
    }

    public void write(byte b) {
    }

    public void write(byte[] b, int off, int len) {
    }

    public ArchiveEntry getEntry() {
        return null;
    }

    public CodeSigner[] resolveSigners(Hashtable signerMap, Hashtable entryDigests, ArrayList trustedNames,
            ArrayList sectionNames, ArrayList pendingNames, ArrayList unsignedNames,
            ArrayList checkedNames, ArrayList digestAlgs) {
        return null;
    }
}
