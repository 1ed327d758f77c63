/*
 * Checks that ManifestParser writes back exactly the bytes it parsed, for three manifests whose
 * Package-Type is system, application and debug-token. Each test parses the text, writes it to a
 * byte buffer, compares the result with the input byte for byte, prints diagnostics on a
 * difference, and then calls finish on the parser. main installs a security provider and runs the
 * tests in order, stopping at the first failure. It ends by printing ~~PASSED, or ~~FAILED with
 * exit status 1.
 */
package net.rim.device.codesigning.jarverify;

import com.certicom.ecc.jcae.Certicom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.Security;
import java.util.Arrays;

public class ManifestRoundTripTest {
	
	public static void main(String args[]) {
		ManifestRoundTripTest test;
		boolean result;

		// Adds the imported provider to the end of the JCA provider list before any parsing runs.
		Security.addProvider(new Certicom());

		test = new ManifestRoundTripTest();
		result = test.runAllTests();

		if(result) {
			System.out.println("~~PASSED");
		} else {
			System.out.println("~~FAILED");
			// Flushed so the failure marker is written out before System.exit ends the process
			// with status 1.
			System.out.flush();
			System.exit(1);
		}
	}

	boolean runAllTests() {
		boolean result;

		result = systemManifestTest();
		if(!result) {
			System.out.println("system12Test() failed");
			return(false);
		}

		result = appManifestTest();
		if(!result) {
			System.out.println("app12Test() failed");
			return(false);
		}

		result = debugTokenManifestTest();
		if(!result) {
			System.out.println("dt12Test() failed");
			return(false);
		}

		return(true);
	}

	final public String indent = "    ";

	boolean systemManifestTest() {
		StringBuffer mfb;
		String before;
		ManifestParser mp;
		ByteArrayOutputStream baos;
		byte[] beforeBytes;
		byte[] afterBytes;

		mfb = new StringBuffer();
		// Sections are separated by a blank CRLF line, with the header section first and the
		// package section next.
		mfb.append("Archive-Manifest-Version: 1.2\r\n");
		mfb.append("Archive-Created-By: Example DebugTokenRequest Tool 1.0\r\n");
		mfb.append("\r\n");
		mfb.append("Package-Author: ExampleCo\r\n");
		mfb.append("Package-Author-Id: 000000000000000000000000000\r\n");
		mfb.append("Package-Name: debug.token\r\n");
		mfb.append("Package-Id: 000000000000000000000000000\r\n");
		mfb.append("Package-Version: 0.0.0.1\r\n");
		mfb.append("Package-Version-Id: 000000000000000000000000000\r\n");
		mfb.append("Package-Type: system\r\n");
		mfb.append("Package-Issue-Date: 2011-01-01T00:00:00Z\r\n" );
		mfb.append("\r\n");
		// A second blank line closes the text, so the writer must reproduce the extra trailing
		// CRLF too.
		mfb.append("\r\n");
		before = mfb.toString();

		try {
			// The same default-charset bytes feed the parser and the expected array, and the text
			// is ASCII, so any difference comes from the parse-and-write round trip.
			mp = new ManifestParser(new ByteArrayInputStream(before.getBytes()));
			baos = new ByteArrayOutputStream();
			mp.write(baos);

			beforeBytes = before.getBytes();
			afterBytes = baos.toByteArray();

			if (!Arrays.equals(beforeBytes, afterBytes)) {
				System.out.println("system12 arrays not equal");
				int i;
				System.out.println("before.length = " + beforeBytes.length);
				System.out.println("*** BEFORE:" + new String(beforeBytes));
				System.out.println("after.length = " + afterBytes.length);
				System.out.println("*** AFTER:" + new String(afterBytes));

				// Reports only the first differing index within the shorter length; when one
				// output is a prefix of the other, the lengths printed above are the only clue.
				for (i = 0; (i < beforeBytes.length) && (i < afterBytes.length); i++) {
					if (beforeBytes[i] != afterBytes[i]) {
						System.out.println("mismatch at index = " + i);
						break;
					}
				}
				return(false);
			}

			// finish runs only after a match, and if it throws, the catch below still turns the
			// test into a failure.
			mp.finish();
			return(true);
		} catch (Exception e) {
			System.out.println("system12 produced unexpected exception");
			return(false);
		}
	}

	boolean appManifestTest() {
		StringBuffer mfb;
		String before;
		ManifestParser mp;
		ByteArrayOutputStream baos;
		byte[] beforeBytes;
		byte[] afterBytes;

		mfb = new StringBuffer();
		mfb.append("Archive-Manifest-Version: 1.2\r\n");
		mfb.append("Archive-Created-By: Example DebugTokenRequest Tool 1.0\r\n");
		mfb.append("\r\n");
		mfb.append("Package-Author: ExampleCo\r\n");
		mfb.append("Package-Author-Id: 000000000000000000000000000\r\n");
		mfb.append("Package-Name: debug.token\r\n");
		mfb.append("Package-Id: 000000000000000000000000000\r\n");
		mfb.append("Package-Version: 0.0.0.1\r\n");
		mfb.append("Package-Version-Id: 000000000000000000000000000\r\n");
		mfb.append("Package-Type: application\r\n");
		mfb.append("Package-Issue-Date: 2011-01-01T00:00:00Z\r\n" );
		mfb.append("\r\n");
		// Beyond the package section, this manifest has an application section and two entry-point
		// sections that differ only in their values, so the writer must keep the repeated keys in
		// separate sections and in their order.
		mfb.append("Application-Name: app\r\n");
		mfb.append("Application-Version: 0.0.0.1\r\n");
		mfb.append("\r\n");
		mfb.append("Entry-Point-Name: entrypoint1\r\n");
		mfb.append("Entry-Point-Type: qnx/air\r\n");
		mfb.append("Entry-Point: entrypoint1\r\n");
		mfb.append("\r\n");
		mfb.append("Entry-Point-Name: entrypoint2\r\n");
		mfb.append("Entry-Point-Type: qnx/air\r\n");
		mfb.append("Entry-Point: entrypoint2\r\n");
		mfb.append("\r\n");
		before = mfb.toString();

		try {
			// Same parse, write and compare steps as systemManifestTest.
			mp = new ManifestParser(new ByteArrayInputStream(before.getBytes()));
			baos = new ByteArrayOutputStream();
			mp.write(baos);

			beforeBytes = before.getBytes();
			afterBytes = baos.toByteArray();

			if (!Arrays.equals(beforeBytes, afterBytes)) {
				System.out.println("app12 arrays not equal");
				int i;
				System.out.println("before.length = " + beforeBytes.length);
				System.out.println("*** BEFORE:" + new String(beforeBytes));
				System.out.println("after.length = " + afterBytes.length);
				System.out.println("*** AFTER:" + new String(afterBytes));

				for (i = 0; (i < beforeBytes.length) && (i < afterBytes.length); i++) {
					if (beforeBytes[i] != afterBytes[i]) {
						System.out.println("mismatch at index = " + i);
						break;
					}
				}
				return(false);
			}

			mp.finish();
			return(true);
		} catch (Exception e) {
			System.out.println("app12 produced unexpected exception");
			return(false);
		}
	}

	boolean debugTokenManifestTest() {
		StringBuffer mfb;
		String before;
		ManifestParser mp;
		ByteArrayOutputStream baos;
		byte[] beforeBytes;
		byte[] afterBytes;

		mfb = new StringBuffer();
		mfb.append("Archive-Manifest-Version: 1.2\r\n");
		mfb.append("Archive-Created-By: Example DebugTokenRequest Tool 1.0\r\n");
		mfb.append("\r\n");
		mfb.append("Package-Author: ExampleCo\r\n");
		mfb.append("Package-Author-Id: 000000000000000000000000000\r\n");
		mfb.append("Package-Name: debug.token\r\n");
		mfb.append("Package-Id: 000000000000000000000000000\r\n");
		mfb.append("Package-Version: 0.0.0.1\r\n");
		mfb.append("Package-Version-Id: 000000000000000000000000000\r\n");
		mfb.append("Package-Type: debug-token\r\n");
		mfb.append("Package-Issue-Date: 2011-01-01T00:00:00Z\r\n" );
		mfb.append("\r\n");
		// The debug-token section carries a comma-separated device list, which must come back with
		// its spacing unchanged.
		mfb.append("Debug-Token-System-Actions: action\r\n");
		mfb.append("Debug-Token-Expiry-Date: 2011-01-01T00:00:00Z\r\n");
		mfb.append("Debug-Token-Device-Id: 1, 2, 3, 4, 5\r\n" );
		mfb.append("\r\n");
		before = mfb.toString();

		try {
			mp = new ManifestParser(new ByteArrayInputStream(before.getBytes()));
			baos = new ByteArrayOutputStream();
			mp.write(baos);

			beforeBytes = before.getBytes();
			afterBytes = baos.toByteArray();

			if (!Arrays.equals(beforeBytes, afterBytes)) {
				System.out.println("dt12 arrays not equal");
				int i;
				System.out.println("before.length = " + beforeBytes.length);
				System.out.println("*** BEFORE:" + new String(beforeBytes));
				System.out.println("after.length = " + afterBytes.length);
				System.out.println("*** AFTER:" + new String(afterBytes));

				for (i = 0; (i < beforeBytes.length) && (i < afterBytes.length); i++) {
					if (beforeBytes[i] != afterBytes[i]) {
						System.out.println("mismatch at index = " + i);
						break;
					}
				}
				return(false);
			}

			mp.finish();
			return(true);
		} catch (Exception e) {
			System.out.println("dt12 produced unexpected exception");
			return(false);
		}
	}
}
