package net.rim.device.codesigning.jarverify;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.rim.device.codesigning.archive.jar.signature.ByteArchive;

/**
 * <h1>BarFileReader</h1>
 * Reads the manifest of a BAR file, and verifies the BAR by reading every entry through a
 * JarVerifier.
 */
public class BarFileReader {
    private String barFile;
    private JarVerifier verifier;

    public BarFileReader(String barFile) {
        this.barFile = barFile;
    }

    public ManifestParser readManifest() throws IOException {
        ZipFile zip = new ZipFile(barFile);
        try {
            // The parser reads every line in its constructor, so closing the ZIP afterwards loses
            // nothing.
            return new ManifestParser(new ByteArrayInputStream(readManifestBytes(zip)));
        } finally {
            zip.close();
        }
    }

    /**
     * Reads every entry in ZIP order through the verifier and returns them with their signers.
     * An entry whose digest differs from the manifest's ends in a SecurityException.
     */
    public Vector verify() throws IOException {
        ZipFile zip = new ZipFile(barFile);
        try {
            byte[] manifestBytes = readManifestBytes(zip);
            ManifestParser manifest = new ManifestParser(new ByteArrayInputStream(manifestBytes));
            // The verifier gets the raw manifest bytes, not the parsed sections;
            // ManifestParser.write could change them, for example turning LF into CRLF.
            verifier = new JarVerifier(manifestBytes);
            Vector entries = new Vector();
            boolean outsideMetaInf = false;
            byte[] buffer = new byte[8192];
            for (Enumeration e = zip.entries(); e.hasMoreElements(); ) {
                ArchiveEntry entry = new ArchiveEntry((ZipEntry)e.nextElement());
                InputStream in = new JarVerifier.VerifyingInputStream(manifest, entry, zip.getInputStream(entry), verifier);
                try {
                    // Reading each stream to its end is what drives the digest check; the bytes
                    // themselves are thrown away.
                    while (in.read(buffer, 0, buffer.length) != -1) {
                    }
                } finally {
                    in.close();
                }
                entries.add(entry);
                // Locale.ENGLISH keeps the upper-casing from depending on the default locale, as
                // with the Turkish dotted i.
                if (!entry.getName().toUpperCase(Locale.ENGLISH).startsWith("META-INF/")) {
                    outsideMetaInf = true;
                }
            }
            // The verifier finishes with the signatures at the first entry outside META-INF.
            if (!outsideMetaInf) {
                // A BAR whose entries all lie in META-INF, as a debug token does, never reaches
                // such an entry, so it is finished here.
                verifier.finishVerification();
            }
            return entries;
        } finally {
            zip.close();
        }
    }

    /**
     * The signers of an entry once verify has run, or null.
     */
    public CodeSigner[] getSigners(String name) {
        // verify must have run first; until then verifier is null.
        return verifier.getSigners(name);
    }

    public boolean isSigned(String name) {
        return verifier.isSigned(name);
    }

    private byte[] readManifestBytes(ZipFile zip) throws IOException {
        ZipEntry entry = zip.getEntry(ByteArchive.MANIFEST_NAME);
        // A BAR without a manifest fails here instead of being parsed as empty.
        if (entry == null) {
            throw new IOException(barFile + " has no " + ByteArchive.MANIFEST_NAME);
        }
        return zip.getInputStream(entry).readAllBytes();
    }
}
