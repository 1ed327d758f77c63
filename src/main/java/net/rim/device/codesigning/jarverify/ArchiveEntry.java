package net.rim.device.codesigning.jarverify;

import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.zip.ZipEntry;

/**
 * One entry of a BAR file, with the signers that verification found for it.
 */
public class ArchiveEntry extends ZipEntry {
    public CodeSigner[] signers;
    public Certificate[] certificates;

    public ArchiveEntry(ZipEntry entry) {
        // The copy constructor takes over the name, sizes, CRC and times of the entry read from
        // the ZIP.
        super(entry);
    }
}
