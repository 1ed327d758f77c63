/*
 * Runs DebugTokenRequest end to end in child JVMs against the shared signing authority. It checks
 * the BAR the tool writes, and checks that no BAR is written when registration is missing or
 * refused. Each test gets a fresh home through @TempDir, so any registration or keystore comes
 * only from prepare within that test.
 */
package net.rim.device.codesigning.debugtoken;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;

class CreateTest
{
    @TempDir
    File home;

    static byte[] read( ZipFile zip, String name ) throws Exception
    {
        ZipEntry entry = zip.getEntry( name );
        // Fails with the entry name as the message when the BAR lacks that entry.
        assertNotNull( entry, name );
        return zip.getInputStream( entry ).readAllBytes();
    }

    /**
     * Returns the subject of the certificate that signed the block, after checking that it signs the .SF.
     */
    static String verifyBlock( ZipFile zip, String base ) throws Exception
    {
        PKCS7 block = new PKCS7( read( zip, base + ".EC" ) );
        // PKCS7.verify gives null when no signer in the block verifies over the given .SF bytes,
        // and the next line turns that into a failure. Only the first signer's certificate is
        // reported.
        SignerInfo[] signers = block.verify( read( zip, base + ".SF" ) );
        assertNotNull( signers, base + ".EC does not verify" );
        return signers[0].getCertificate( block ).getSubjectX500Principal().getName();
    }

    @Test
    void createsTokenSignedByAuthorityAndAuthor() throws Exception
    {
        AuthorityProcess.shared().prepare( home );
        // The list files mix comments, blank lines and padding. From ids.txt only " 111 " is
        // expected to survive, as 111; "#222" is dropped as a comment.
        Files.write( new File( home, "ids.txt" ).toPath(), "# ids\n\n 111 \n#222\n".getBytes() );
        Files.write( new File( home, "pins.txt" ).toPath(), "ABC\n\n# pins\n".getBytes() );
        ChildJvm run = ChildJvm.tool( home, "-storepass", "rocket11", "-devicepin", "50F2D211", "-deviceid", "12345",
                                      "-deviceidlist", "ids.txt", "-devicepinlist", "pins.txt", "dt.bar" );
        assertEquals( 0, run.status, run.output );
        assertTrue( run.output.contains( "Info: The debug token is created." ), run.output );

        try( ZipFile zip = new ZipFile( new File( home, "dt.bar" ) ) )
        {
            List<String> names = new ArrayList<>();
            for( ZipEntry entry : Collections.list( zip.entries() ) )
            {
                names.add( entry.getName() );
            }
            // Pins the exact entry order, and that the BAR holds nothing else.
            assertEquals( List.of( "META-INF/MANIFEST.MF", "META-INF/PBDT.SF", "META-INF/PBDT.EC",
                                   "META-INF/AUTHOR.SF", "META-INF/AUTHOR.EC" ), names );
            String manifest = new String( read( zip, "META-INF/MANIFEST.MF" ) );
            assertTrue( manifest.contains( "Package-Author: ExampleCo\r\n" ), manifest );
            // The PINs appear as decimal numbers, next to the plain IDs 12345 and 111: 50F2D211
            // read as hexadecimal is 1358090769, and ABC is 2748.
            assertTrue( manifest.contains( "Debug-Token-Device-Id: 1358090769,12345,111,2748\r\n" ), manifest );
            assertEquals( "CN=PBDT", verifyBlock( zip, "META-INF/PBDT" ) );
            assertEquals( "CN=ExampleCo", verifyBlock( zip, "META-INF/AUTHOR" ) );

            // Loads the keystore that prepare made, so the author block is matched byte for byte
            // against that key pair's certificate, not just by subject name.
            KeyStore keystore = KeyStore.getInstance( "pkcs12" );
            try( FileInputStream in = new FileInputStream( new File( home, ".barsigner/author.p12" ) ) )
            {
                keystore.load( in, "rocket11".toCharArray() );
            }
            PKCS7 authorBlock = new PKCS7( read( zip, "META-INF/AUTHOR.EC" ) );
            assertArrayEquals( keystore.getCertificate( "author" ).getEncoded(),
                               authorBlock.getSignerInfos()[0].getCertificate( authorBlock ).getEncoded() );
        }
    }

    @Test
    void withoutRegistrationNothingIsCreated() throws Exception
    {
        // prepare is not called, so home holds no registration at all.
        ChildJvm run = ChildJvm.tool( home, "-storepass", "rocket11", "-deviceid", "12345", "dt.bar" );
        assertEquals( 1, run.status, run.output );
        assertTrue( run.output.contains( "Error: No valid registration for debug tokens" ), run.output );
        assertFalse( new File( home, "dt.bar" ).exists() );
    }

    @Test
    void refusedSigningLeavesNoBar() throws Exception
    {
        AuthorityProcess.shared().prepare( home );
        // Another client registers under the same CSJ file, so the authority no longer knows this client's key.
        File other = new File( home, "other" );
        other.mkdir();
        // The exit status of this registration is not checked.
        ChildJvm.tool( other, "-register", "-csjpin", AuthorityProcess.PIN, "-storepass", "x", AuthorityProcess.shared().csjFile );
        ChildJvm run = ChildJvm.tool( home, "-storepass", "rocket11", "-deviceid", "12345", "dt.bar" );
        assertEquals( 1, run.status, run.output );
        assertTrue( run.output.contains( "Error: The signing authority refused the request" ), run.output );
        assertFalse( new File( home, "dt.bar" ).exists() );
    }
}
