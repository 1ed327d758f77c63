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

    public void close()
    {
        process.destroy();
    }
}
