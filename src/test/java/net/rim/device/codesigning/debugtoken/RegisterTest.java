/*
 * Registers with the shared signing authority through child JVMs. It checks where the CSK and
 * database are written, and how a wrong PIN or a wrong CSK password is reported. Every test starts
 * from an empty home.
 */
package net.rim.device.codesigning.debugtoken;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import net.rim.device.codesigning.barsigner.DbFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegisterTest
{
    @TempDir
    File home;

    ChildJvm register( String pin, String storePassword, String... more ) throws Exception
    {
        // Builds the arguments as -register -csjpin PIN -storepass PASSWORD, then any extra
        // options, then the authority's CSJ file last. With more holding -datadir and a folder,
        // all has 5 + 2 + 1 = 8 strings.
        String[] args = { "-register", "-csjpin", pin, "-storepass", storePassword };
        String[] all = new String[args.length + more.length + 1];
        System.arraycopy( args, 0, all, 0, args.length );
        System.arraycopy( more, 0, all, args.length, more.length );
        all[all.length - 1] = AuthorityProcess.shared().csjFile;
        return ChildJvm.tool( home, all );
    }

    @Test
    void registersIntoLocalStorageOrDataDir() throws Exception
    {
        ChildJvm run = register( AuthorityProcess.PIN, "rocket11" );
        assertEquals( 0, run.status, run.output );
        File storage = new File( home, ".barsigner" );
        assertTrue( new File( storage, "barsigner.csk" ).isFile() );
        // Opens the database from the storage folder and checks that it holds a PBDT registration.
        DbFile db = new DbFile( false, storage.toString() );
        assertTrue( db.isValid() && db.isRegistered( "PBDT" ) );

        File dataDir = new File( home, "data" );
        // A second registration in the same home, with -datadir, must write its CSK and database
        // under the given folder.
        run = register( AuthorityProcess.PIN, "rocket11", "-datadir", dataDir.toString() );
        assertEquals( 0, run.status, run.output );
        assertTrue( new File( dataDir, "barsigner.csk" ).isFile() );
        db = new DbFile( false, dataDir.toString() );
        assertTrue( db.isValid() && db.isRegistered( "PBDT" ) );
    }

    @Test
    void wrongPinIsRefusedAndRecordsNothing() throws Exception
    {
        ChildJvm run = register( "000000", "rocket11" );
        assertEquals( 1, run.status, run.output );
        assertTrue( run.output.contains( "Error: " ) && run.output.contains( "PIN is incorrect" ), run.output );
        // A refused PIN must leave no storage folder behind.
        assertFalse( new File( home, ".barsigner" ).exists() );
    }

    @Test
    void wrongCskPasswordIsReported() throws Exception
    {
        assertEquals( 0, register( AuthorityProcess.PIN, "rocket11" ).status );
        // The first registration already wrote a CSK under rocket11, so a different store password
        // is reported as wrong.
        ChildJvm run = register( AuthorityProcess.PIN, "another" );
        assertEquals( 1, run.status, run.output );
        assertTrue( run.output.contains( "Error: The CSK password is incorrect" ), run.output );
    }
}
