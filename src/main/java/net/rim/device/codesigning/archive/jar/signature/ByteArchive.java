/*
 * Parses the manifest bytes once into two values: a Base64 SHA-512 digest of the whole manifest,
 * and a table from each listed asset name to its Base64 digest text. Signature blocks compare the
 * first with their signature file and take the table's keys as the assets a signer covers.
 */
package net.rim.device.codesigning.archive.jar.signature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Vector;

import net.rim.device.codesigning.encoding.Base64;
import net.rim.device.codesigning.jarverify.ManifestParser;
import net.rim.device.codesigning.jarverify.SignatureEntry;

/**
 * The manifest of an archive as the signatures see it: its bytes, their digest, and the names and
 * digests of the assets it lists.
 */
public class ByteArchive {
    public static final String MANIFEST_NAME = "META-INF/MANIFEST.MF";
    public static final String DIGEST_ALGORITHM = "SHA-512";

    private String manifestDigest;
    private Hashtable assetDigests;

    public ByteArchive(byte[] manifestBytes) throws IOException, NoSuchAlgorithmException {
        // The digest is taken over the raw bytes before parsing, the same way the signing tool
        // digests the manifest read straight from the archive.
        manifestDigest = digest(manifestBytes);
        assetDigests = getAssetDigests(new ManifestParser(new ByteArrayInputStream(manifestBytes)));
    }

    public String getManifestDigest() {
        return manifestDigest;
    }

    /**
     * Returns the Base64 digest of each asset, keyed by its name.
     */
    public Hashtable getAssetDigests() {
        return assetDigests;
    }

    public static Hashtable getAssetDigests(ManifestParser manifest) {
        Hashtable digests = new Hashtable();
        Vector entries = manifest.getEntries();
        for (int i = 0; i < entries.size(); i++) {
            SignatureEntry entry = (SignatureEntry)entries.get(i);
            String name = entry.getValue(SignatureEntry.Attribute.ASSET_NAME);
            String digest = entry.getValue(SignatureEntry.Attribute.ASSET_DIGEST);
            // An entry without both attributes is dropped, since Hashtable takes no null keys or
            // values; a repeated name keeps the later entry's digest.
            if (name != null && digest != null) {
                digests.put(name, digest);
            }
        }
        return digests;
    }

    public static String digest(byte[] data) throws NoSuchAlgorithmException {
        // SHA-512 gives 64 bytes, and their Base64 text holds only ASCII characters, so decoding
        // it as US-ASCII loses nothing.
        return new String(Base64.encode(MessageDigest.getInstance(DIGEST_ALGORITHM).digest(data)), StandardCharsets.US_ASCII);
    }
}
