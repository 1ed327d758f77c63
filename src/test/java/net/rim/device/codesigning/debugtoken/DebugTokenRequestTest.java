/*
 * Checks the tool's command-line handling in child JVMs without the signing authority. Help and
 * version must exit 0, and each option error must exit 1 with an "Error: " message.
 */
package net.rim.device.codesigning.debugtoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugTokenRequestTest
{
    @TempDir
    File home;

    @Test
    void helpAndVersionExitZero() throws Exception
    {
        // Running with no arguments behaves like -help and -version: each prints the version
        // banner first.
        for( String[] args : new String[][] { {}, { "-help" }, { "-version" } } )
        {
            ChildJvm run = ChildJvm.tool( home, args );
            assertEquals( 0, run.status, run.output );
            assertTrue( run.output.startsWith( "DebugTokenRequest version" ), run.output );
        }
        ChildJvm help = ChildJvm.tool( home, "-help" );
        for( String option : new String[] { "-deviceidlist", "-devicepinlist", "-datadir", "-csjpin", "-cskpass",
                                            "-keystore", "-storetype", "-keypass", "-proxypassword", "-debug" } )
        {
            // Each option is looked for with two leading spaces and a trailing space, as it
            // appears on a line of the help listing.
            assertTrue( help.output.contains( "  " + option + " " ), option );
        }
    }

    @Test
    void optionErrorsExitOne() throws Exception
    {
        // The last string of each case is the expected message, and the rest are the arguments.
        // For example, the 12ab case runs -deviceid 12ab dt.bar and expects "Error: Invalid device
        // ID: 12ab".
        String[][] cases = {
            { "-nosuchoption", "Unknown option: -nosuchoption" },
            { "-deviceid", "-deviceid needs a value." },
            { "-deviceid", "12ab", "dt.bar", "Invalid device ID: 12ab" },
            { "-devicepin", "XYZ", "dt.bar", "Invalid device PIN: XYZ" },
            { "-deviceidlist", "missing.txt", "dt.bar", "Cannot read file: missing.txt" },
            { "-register", "-storepass", "p", "x.csj", "-register needs -csjpin" },
            { "-proxyport", "8080", "dt.bar", "-proxyport needs -proxyhost." },
        };
        for( String[] c : cases )
        {
            String[] args = new String[c.length - 1];
            System.arraycopy( c, 0, args, 0, args.length );
            ChildJvm run = ChildJvm.tool( home, args );
            assertEquals( 1, run.status, run.output );
            assertTrue( run.output.contains( "Error: " + c[c.length - 1] ), run.output );
        }
    }
}
