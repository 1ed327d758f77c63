package net.rim.device.codesigning.jarverify;

import java.util.Vector;

/**
 * One section of a manifest: its "Name: value" lines, continuation lines already joined.
 */
public class SignatureEntry {

    /**
     * Each name is written before ": " in a manifest line.
     */
    public enum Attribute {
        ISSUE_DATE("Package-Issue-Date"),
        EXPIRY_DATE("Debug-Token-Expiry-Date"),
        DEVICE_IDS("Debug-Token-Device-Id"),
        ASSET_NAME("Archive-Asset-Name"),
        ASSET_DIGEST("Archive-Asset-SHA-512-Digest"),
        MANIFEST_DIGEST("Archive-Manifest-SHA-512-Digest");

        private final String name;

        Attribute(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /*
     * The section's lines in the order they were read.
     */
    Vector lines = new Vector();

    /**
     * Returns the value of the attribute, or null when the section does not hold it.
     */
    public String getValue(Attribute attribute) {
        // Only "Name: value" with exactly one space matches. Names are compared case-sensitively,
        // and the first matching line wins.
        String prefix = attribute.getName() + ": ";
        for (int i = 0; i < lines.size(); i++) {
            String line = (String)lines.get(i);
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }

    /**
     * This tests the raw line start, so a prefix such as "Package-" matches any attribute of that
     * family.
     */
    boolean hasAttributeStarting(String prefix) {
        for (int i = 0; i < lines.size(); i++) {
            if (((String)lines.get(i)).startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
