package net.rim.device.codesigning.debugtoken;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * The signing authority stand-in, started in a JVM of its own on a free port, as the README starts it.
 */
final class AuthorityProcess implements AutoCloseable
{
    final static String PIN = "746398";

    final Process process;
    final String csjFile;

    AuthorityProcess( File folder ) throws Exception
    {
        process = ChildJvm.start( folder, "signingauthority.SigningAuthority", "0", PIN, folder.toString() );
        csjFile = new BufferedReader( new InputStreamReader( process.getInputStream() ) ).readLine();
    }

    /**
     * Registers the CSJ file from HOME and makes the author keystore there, as the README does.
     */
    void prepare( File home ) throws Exception
    {
        ChildJvm run = ChildJvm.tool( home, "-register", "-csjpin", PIN, "-storepass", "rocket11", csjFile );
        if( run.status != 0 )
        {
            throw new IllegalStateException( run.output );
        }
        Process keytool = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/keytool", "-genkeypair",
            "-alias", "author", "-keyalg", "EC", "-groupname", "secp521r1", "-sigalg", "SHA512withECDSA",
            "-dname", "CN=ExampleCo", "-storetype", "pkcs12", "-keystore", home + "/.barsigner/author.p12",
            "-storepass", "rocket11" ).redirectErrorStream( true ).start();
        keytool.getInputStream().readAllBytes();
        if( keytool.waitFor() != 0 )
        {
            throw new IllegalStateException( "keytool failed" );
        }
    }

    public void close()
    {
        process.destroy();
    }
}
