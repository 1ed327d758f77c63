package net.rim.device.codesigning.jarverify;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * <h1>ManifestParser</h1>
 * Reads a manifest into its sections and writes it back. Lines may end in CRLF or LF when read;
 * they are written with CRLF, and a line longer than 72 bytes goes on in continuation lines that
 * start with one space.
 */
public class ManifestParser {
    /**
     * The limit is in UTF-8 bytes per physical line, without the line break.
     */
    static final int MAX_LINE_BYTES = 72;

    private InputStream source;

    /*
     * The sections in the order they were read.
     */
    private Vector entries = new Vector();

    public ManifestParser(InputStream source) throws IOException {
        this.source = source;
        // readLine accepts CR, LF or CRLF endings and drops them, so stored lines hold no line
        // breaks.
        BufferedReader reader = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8));
        SignatureEntry entry = new SignatureEntry();
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.length() == 0) {
                // Every empty line ends a section, even an empty one, so that write gives the same bytes back.
                entries.add(entry);
                entry = new SignatureEntry();
            } else if (line.startsWith(" ") && !entry.lines.isEmpty()) {
                // The leading space is dropped and the rest is appended to the last line.
                int last = entry.lines.size() - 1;
                entry.lines.set(last, entry.lines.get(last) + line.substring(1));
            } else {
                // This also takes a space-led line that opens a section, leading space and all.
                entry.lines.add(line);
            }
        }
        // A last section with no empty line after it is kept. An empty one is dropped, so input
        // that ends in a blank line gives no extra section.
        if (!entry.lines.isEmpty()) {
            entries.add(entry);
        }
    }

    public void write(OutputStream out) throws IOException {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < entries.size(); i++) {
            Vector lines = ((SignatureEntry)entries.get(i)).lines;
            for (int j = 0; j < lines.size(); j++) {
                StringBuffer line = new StringBuffer((String)lines.get(j));
                wrapLine(line);
                // wrapLine breaks with a bare newline; it becomes CRLF here so that every line end
                // matches.
                text.append(line.toString().replace("\n", "\r\n")).append("\r\n");
            }
            // Every section, the last one included, is followed by an empty line.
            text.append("\r\n");
        }
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    public void finish() throws IOException {
        // Closes the stream given to the constructor; write does not need it.
        source.close();
    }

    /**
     * Breaks the line so that no part of it holds more than 72 bytes; each continuation starts
     * with a newline and one space. A line break at the end of the buffer stays where it is.
     */
    public static void wrapLine(StringBuffer line) {
        int end = line.length();
        while (end > 0 && (line.charAt(end - 1) == '\n' || line.charAt(end - 1) == '\r')) {
            end--;
        }
        int bytes = 0;
        for (int i = 0; i < end; i++) {
            char c = line.charAt(i);
            // UTF-8 length; each half of a surrogate pair counts half of its four bytes
            int n = (c < 0x80) ? 1 : (c < 0x800 || Character.isSurrogate(c)) ? 2 : 3;
            if (bytes + n > MAX_LINE_BYTES) {
                // Example: a 100-byte ASCII line becomes 72 bytes, a newline, then a space and the
                // last 28 bytes.
                line.insert(i, "\n ");
                // This skips the inserted newline and space, so the character that did not fit is
                // counted next.
                i += 2;
                end += 2;
                // The space that opens a continuation counts as its first byte.
                bytes = 1;
            }
            bytes += n;
        }
    }

    public Vector getEntries() {
        // This is the live vector, so changes to it show up in write.
        return entries;
    }

    /**
     * Returns the section that holds the Package-* attributes, or null.
     */
    public SignatureEntry getApplicationEntry() {
        // The first section with any line starting "Package-" wins; later ones are ignored.
        return findEntry("Package-");
    }

    /**
     * Returns the section that holds the Debug-Token-* attributes, or null.
     */
    public SignatureEntry getDebugTokenEntry() {
        return findEntry("Debug-Token-");
    }

    private SignatureEntry findEntry(String prefix) {
        for (int i = 0; i < entries.size(); i++) {
            SignatureEntry entry = (SignatureEntry)entries.get(i);
            if (entry.hasAttributeStarting(prefix)) {
                return entry;
            }
        }
        return null;
    }
}
