/*
 * Starts the tool's classes as child processes, so each run gets a fresh JVM, a home folder of its
 * own and a real exit status. start hands back the live process for callers that read from it
 * while it runs. run waits for the process and keeps its exit code and merged output. tool is run
 * aimed at DebugTokenRequest.
 */
package net.rim.device.codesigning.debugtoken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a class of the build in a JVM of its own, as the jar would, with its own user.home, since
 * the program ends with System.exit and keeps its data under the home folder.
 */
final class ChildJvm
{
    final int status;
    final String output;

    private ChildJvm( int status, String output )
    {
        this.status = status;
        this.output = output;
    }

    static Process start( File home, String mainClass, String... args ) throws Exception
    {
        // The exports open the internal sun.security packages to unnamed modules. The class path
        // is the folder or jar DebugTokenRequest was loaded from, so the child runs the same build
        // as the test.
        List<String> command = new ArrayList<>( Arrays.asList(
            System.getProperty( "java.home" ) + "/bin/java",
            "--add-exports", "java.base/sun.security.pkcs=ALL-UNNAMED",
            "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
            "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
            "-Duser.home=" + home,
            "-cp", new File( DebugTokenRequest.class.getProtectionDomain().getCodeSource().getLocation().toURI() ).toString(),
            mainClass ) );
        command.addAll( Arrays.asList( args ) );
        // The working folder is home, so relative names in args such as dt.bar resolve there.
        // Stderr is merged into stdout, so one stream carries every message.
        return new ProcessBuilder( command ).directory( home ).redirectErrorStream( true ).start();
    }

    static ChildJvm run( File home, String mainClass, String... args ) throws Exception
    {
        Process process = start( home, mainClass, args );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        // Reads until the child closes its output before waiting, so a child that writes a lot
        // cannot stall on a full pipe.
        in.transferTo( out );
        if( !process.waitFor( 60, TimeUnit.SECONDS ) )
        {
            process.destroyForcibly();
        }
        return new ChildJvm( process.exitValue(), out.toString() );
    }

    static ChildJvm tool( File home, String... args ) throws Exception
    {
        return run( home, DebugTokenRequest.class.getName(), args );
    }
}
