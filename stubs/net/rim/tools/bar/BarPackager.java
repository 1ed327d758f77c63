// Stand-in for the BAR packaging tool, which can't be had here. It does the one step the program
// asks of it: it zips each file of the meta folder as META-INF/<name>, MANIFEST.MF first.
package net.rim.tools.bar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BarPackager
{
    /**
     * BarPackager -metafolder DIR BAR. Reports a failure with "Error: " and exit status 1.
     */
    public static void main( String[] args )
    {
        if( args.length != 3 || !args[0].equals( "-metafolder" ) )
        {
            System.out.println( "Error: usage: BarPackager -metafolder DIR BAR" );
            System.exit( 1 );
        }
        try
        {
            File[] files = new File( args[1] ).listFiles();
            if( files == null )
            {
                throw new IOException( args[1] + " is not a folder." );
            }
            // The manifest must be the first entry of a BAR.
            Arrays.sort( files, ( a, b ) -> a.getName().equals( "MANIFEST.MF" ) ? -1
                                           : b.getName().equals( "MANIFEST.MF" ) ? 1
                                           : a.getName().compareTo( b.getName() ) );
            ZipOutputStream out = new ZipOutputStream( new FileOutputStream( args[2] ) );
            try
            {
                for( int i = 0; i < files.length; i++ )
                {
                    if( files[i].isFile() )
                    {
                        out.putNextEntry( new ZipEntry( "META-INF/" + files[i].getName() ) );
                        out.write( Files.readAllBytes( files[i].toPath() ) );
                        out.closeEntry();
                    }
                }
            }
            finally
            {
                out.close();
            }
        }
        catch( IOException e )
        {
            System.out.println( "Error: " + e.getMessage() );
            System.exit( 1 );
        }
    }
}
