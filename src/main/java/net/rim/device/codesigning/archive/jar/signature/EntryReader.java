package net.rim.device.codesigning.archive.jar.signature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.CodeSigner;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;

import net.rim.device.codesigning.encoding.Base64;
import net.rim.device.codesigning.jarverify.ArchiveEntry;
import net.rim.device.codesigning.jarverify.ManifestParser;

/**
 * Digests one entry while it is read and, at its end, checks the digest against the manifest and
 * settles which signers cover the entry.
 */
public class EntryReader {
    /**
     * Expected Base64 digests from the manifest, keyed by asset name, built once for all entries
     * this reader sees.
     */
    private Hashtable assetDigests;
    private String name;
    private ArchiveEntry entry;
    private MessageDigest digest;

    public EntryReader(ManifestParser manifest) {
        assetDigests = ByteArchive.getAssetDigests(manifest);
    }

    /**
     * Starts an entry; a null name means its digest is not needed.
     */
    public void begin(String name, ArchiveEntry entry) throws IOException {
        this.name = name;
        this.entry = entry;
        // Cleared so that bytes of an entry begun with a null name never reach the digest of the
        // entry before it.
        digest = null;
        if (name != null) {
            try {
                digest = MessageDigest.getInstance(ByteArchive.DIGEST_ALGORITHM);
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e.getMessage());
            }
        }
    }

    /**
     * Bytes must arrive in the order they are read; with no digest kept, both writes do nothing.
     */
    public void write(byte b) {
        if (digest != null) {
            digest.update(b);
        }
    }

    public void write(byte[] b, int off, int len) {
        if (digest != null) {
            digest.update(b, off, len);
        }
    }

    public ArchiveEntry getEntry() {
        return entry;
    }

    /**
     * Returns the signers of the entry, or null when no signature covers it. An entry whose
     * digest differs from the manifest's is a SecurityException.
     */
    public CodeSigner[] resolveSigners(Hashtable signerMap, Hashtable entryDigests, ArrayList trustedNames,
            ArrayList sectionNames, ArrayList pendingNames, ArrayList unsignedNames,
            ArrayList checkedNames, ArrayList digestAlgs) {
        // An entry that is not digested is only queued as pending, under the entry's own name.
        if (name == null) {
            pendingNames.add(entry.getName());
            return null;
        }
        // MessageDigest.digest() also resets the digest, so this must run once per begin.
        String computed = new String(Base64.encode(digest.digest()), StandardCharsets.US_ASCII);
        // An asset the manifest does not list compares against null and also fails.
        if (!computed.equals(assetDigests.get(name))) {
            throw new SecurityException(ByteArchive.DIGEST_ALGORITHM + " digest error for " + name);
        }
        checkedNames.add(name);
        // Removed, not read, so a later entry with the same name finds no signers and ends up
        // pending.
        ArrayList signers = (ArrayList)entryDigests.remove(name);
        if (signers == null) {
            pendingNames.add(name);
            return null;
        }
        CodeSigner[] result = (CodeSigner[])signers.toArray(new CodeSigner[signers.size()]);
        signerMap.put(name, result);
        trustedNames.add(name);
        return result;
    }
}
