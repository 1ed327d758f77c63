package net.rim.device.codesigning.debugtoken;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * The signing authority stand-in, started in a JVM of its own on a free port, as the README starts it.
 */
final class AuthorityProcess
{
    final static String PIN = "746398";

    private static AuthorityProcess shared;

    final Process process;
    final String csjFile;

    /**
     * One authority serves every test of the run; it stops when the test JVM ends.
     */
    static synchronized AuthorityProcess shared() throws Exception
    {
        // Synchronized so that tests running in parallel start only one authority.
        if( shared == null )
        {
            shared = new AuthorityProcess( Files.createTempDirectory( "authority" ).toFile() );
            // Without the hook, the child JVM would keep running after the tests end.
            Runtime.getRuntime().addShutdownHook( new Thread( shared.process::destroy ) );
        }
        return shared;
    }

    private AuthorityProcess( File folder ) throws Exception
    {
        // The arguments are port 0, the PIN and the temporary folder.
        process = ChildJvm.start( folder, "signingauthority.SigningAuthority", "0", PIN, folder.toString() );
        // The first output line is taken as the CSJ file path. This blocks until the authority
        // prints it.
        csjFile = new BufferedReader( new InputStreamReader( process.getInputStream() ) ).readLine();
    }

    /**
     * Registers the CSJ file from HOME and makes the author keystore there, as the README does.
     */
    void prepare( File home ) throws Exception
    {
        // Registration comes first. The keystore then goes into HOME/.barsigner, the folder that
        // registration uses.
        ChildJvm run = ChildJvm.tool( home, "-register", "-csjpin", PIN, "-storepass", "rocket11", csjFile );
        if( run.status != 0 )
        {
            throw new IllegalStateException( run.output );
        }
        // The store password and the "author" alias are the ones the tests pass to the tool and to
        // BarSigner.
        Process keytool = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair",
            "-alias", "author", "-keyalg", "EC", "-groupname", "secp521r1", "-sigalg", "SHA512withECDSA",
            "-dname", "CN=ExampleCo", "-storetype", "pkcs12", "-keystore", home + "/.barsigner/author.p12",
            "-storepass", "rocket11" ).redirectErrorStream( true ).start();
        // The output is drained before waitFor, so a full pipe cannot stall keytool.
        keytool.getInputStream().readAllBytes();
        if( keytool.waitFor() != 0 )
        {
            throw new IllegalStateException( "keytool failed" );
        }
    }
}
