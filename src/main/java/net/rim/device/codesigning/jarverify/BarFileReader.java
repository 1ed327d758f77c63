package net.rim.device.codesigning.jarverify;

import java.io.IOException;

/**
 * Placeholder until the verify issue fills it.
 */
public class BarFileReader {
    public BarFileReader(String barFile) {
    }

    public ManifestParser readManifest() throws IOException {
        throw new IOException("Reading BAR files is not built yet.");
    }
}
