/*
 * Checks -verify of DebugTokenRequest, and BarSigner's verify, on a real token and on copies with
 * changed entries. The token is created once for the class, in a static @TempDir home that every
 * test shares. entries and zip copy a BAR through memory, so a test can replace single entries and
 * write the result back as a new BAR under that home, keeping the entry order.
 */
package net.rim.device.codesigning.debugtoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VerifyTest
{
    @TempDir
    static File home;
    static File token;

    @BeforeAll
    static void createToken() throws Exception
    {
        // @BeforeAll runs once before any test, which is why home is static. prepare registers and
        // makes the author keystore there.
        AuthorityProcess.shared().prepare( home );
        ChildJvm run = ChildJvm.tool( home, "-storepass", "rocket11", "-devicepin", "50F2D211", "-deviceid", "12345", "dt.bar" );
        assertEquals( 0, run.status, run.output );
        token = new File( home, "dt.bar" );
    }

    static Map<String, byte[]> entries( File bar ) throws Exception
    {
        // LinkedHashMap keeps the ZIP order, so the manifest stays first when the map is zipped
        // again.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try( ZipFile zip = new ZipFile( bar ) )
        {
            for( ZipEntry entry : Collections.list( zip.entries() ) )
            {
                entries.put( entry.getName(), zip.getInputStream( entry ).readAllBytes() );
            }
        }
        return entries;
    }

    static File zip( String name, Map<String, byte[]> entries ) throws Exception
    {
        // Writes under the shared home and replaces any file of the same name. changedAssetFails
        // relies on this to rewrite app.bar.
        File bar = new File( home, name );
        try( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( bar ) ) )
        {
            for( Map.Entry<String, byte[]> entry : entries.entrySet() )
            {
                out.putNextEntry( new ZipEntry( entry.getKey() ) );
                out.write( entry.getValue() );
            }
        }
        return bar;
    }

    static void assertFails( String expected, String... args ) throws Exception
    {
        ChildJvm run = ChildJvm.tool( home, args );
        // An empty expected text checks only for exit status 1 and the "Error: " prefix, as the
        // missing-file case does.
        assertEquals( 1, run.status, run.output );
        assertTrue( run.output.contains( "Error: " + expected ), run.output );
    }

    @Test
    void verifiesCreatedToken() throws Exception
    {
        ChildJvm run = ChildJvm.tool( home, "-verify", token.toString() );
        assertEquals( 0, run.status, run.output );
        assertTrue( run.output.contains( "Issue date: " ), run.output );
        // The output is expected to mark the token's expiry as past.
        assertTrue( run.output.contains( "(expired)" ), run.output );
        // Device IDs are listed one per line with four spaces of indent. The PIN 50F2D211 shows in
        // decimal as 1358090769, ahead of 12345.
        assertTrue( run.output.contains( "\n    1358090769\n    12345\n" ), run.output );
        assertTrue( run.output.contains( "Info: The debug token is verified." ), run.output );
    }

    @Test
    void tamperedTokensFail() throws Exception
    {
        Map<String, byte[]> changed = entries( token );
        // Changes one digit of the PIN's decimal ID, so the manifest no longer matches what
        // PBDT.EC signed.
        changed.put( "META-INF/MANIFEST.MF", new String( changed.get( "META-INF/MANIFEST.MF" ) )
                                                 .replace( "1358090769", "1358090768" ).getBytes() );
        assertFails( "META-INF/PBDT.EC does not sign the manifest", "-verify", zip( "changed.bar", changed ).toString() );

        // An author block made over another signature file.
        Map<String, byte[]> swapped = entries( token );
        // AUTHOR.EC from another BAR, signed with the same author key, holds a valid signature,
        // but over that BAR's .SF. So it must not pass for this token.
        swapped.put( "META-INF/AUTHOR.EC", entries( makeOtherToken() ).get( "META-INF/AUTHOR.EC" ) );
        assertFails( "META-INF/AUTHOR.EC does not sign the manifest", "-verify", zip( "swapped.bar", swapped ).toString() );

        assertFails( "", "-verify", new File( home, "missing.bar" ).toString() );
    }

    static File makeOtherToken() throws Exception
    {
        // The manifest has only a Package-Author line, and BarSigner signs it with the author
        // alias. The signing's exit status is not checked.
        File app = zip( "other.bar", Map.of( "META-INF/MANIFEST.MF", "Package-Author: ExampleCo\r\n\r\n".getBytes() ) );
        ChildJvm.run( home, "net.rim.device.codesigning.barsigner.BarSigner", "-storepass", "rocket11", app.toString(), "author" );
        return app;
    }

    @Test
    void changedAssetFails() throws Exception
    {
        byte[] asset = "hello asset".getBytes();
        // The manifest lists the Base64 SHA-512 of the asset bytes. Verification compares that
        // value with a digest of what it reads from native/app.txt.
        String digest = Base64.getEncoder().encodeToString( MessageDigest.getInstance( "SHA-512" ).digest( asset ) );
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put( "META-INF/MANIFEST.MF", ("Package-Author: ExampleCo\r\n\r\nArchive-Asset-Name: native/app.txt\r\n"
                                              + "Archive-Asset-SHA-512-Digest: " + digest + "\r\n\r\n").getBytes() );
        entries.put( "native/app.txt", asset );
        File app = zip( "app.bar", entries );
        String signer = "net.rim.device.codesigning.barsigner.BarSigner";
        ChildJvm run = ChildJvm.run( home, signer, "-storepass", "rocket11", app.toString(), "author" );
        assertEquals( 0, run.status, run.output );
        run = ChildJvm.run( home, signer, "-verify", app.toString() );
        assertEquals( 0, run.status, run.output );
        assertTrue( run.output.contains( "is verified, signed by ExampleCo" ), run.output );

        // Reads the signed BAR, signature entries included, so only the asset differs in the
        // rewritten app.bar.
        Map<String, byte[]> signed = entries( app );
        signed.put( "native/app.txt", "changed".getBytes() );
        run = ChildJvm.run( home, signer, "-verify", zip( "app.bar", signed ).toString() );
        assertEquals( 1, run.status, run.output );
        assertTrue( run.output.contains( "Error: SHA-512 digest error for native/app.txt" ), run.output );
    }
}
