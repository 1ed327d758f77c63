/*
 * Tests ManifestParser in two ways: a round-trip self test, and a long Debug-Token-Device-Id line.
 * The long line is wrapped, parsed, written and parsed again, and must come back as one value.
 */
package net.rim.device.codesigning.jarverify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class ManifestParserTest {

    @Test
    void roundTripSelfTestPasses() {
        assertTrue(new ManifestRoundTripTest().runAllTests());
    }

    @Test
    void wrappedDeviceLineReadsBackWhole() throws Exception {
        StringBuffer ids = new StringBuffer("Debug-Token-Device-Id: ");
        // Twelve 10-digit IDs joined by commas make 131 characters. With the 23-character prefix
        // the line is 154 bytes, which wrapLine splits into 72 bytes, then a space plus 71, then a
        // space plus the last 11.
        for (int i = 0; i < 12; i++) {
            ids.append(i == 0 ? "" : ",").append(1358090769L + i);
        }
        String expected = ids.substring("Debug-Token-Device-Id: ".length());
        // The trailing newline ends the line for the parser, and wrapLine leaves it where it is.
        ids.append("\n");
        ManifestParser.wrapLine(ids);

        ManifestParser mp = new ManifestParser(new ByteArrayInputStream(
                ("Package-Issue-Date: 2011-01-01T00:00:00Z\n\n" + ids).getBytes()));
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        mp.write(written);
        // Every written line, continuations included, must fit in 72 bytes.
        for (String line : written.toString().split("\r\n")) {
            assertTrue(line.getBytes().length <= 72, line);
        }
        ManifestParser reread = new ManifestParser(new ByteArrayInputStream(written.toByteArray()));
        assertEquals(expected, reread.getDebugTokenEntry().getValue(SignatureEntry.Attribute.DEVICE_IDS));
        assertEquals("2011-01-01T00:00:00Z", reread.getApplicationEntry().getValue(SignatureEntry.Attribute.ISSUE_DATE));
    }
}
