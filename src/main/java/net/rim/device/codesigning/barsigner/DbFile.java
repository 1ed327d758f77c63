package net.rim.device.codesigning.barsigner;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The registration data file, barsigner.db, in the data folder: for each registered signer type T
 * the lines T.client (the client id) and T.url (the signing authority's URL).
 */
public class DbFile
{
    public final static String DB_FILE = "barsigner.db";

    private File file;
    private Properties properties = new Properties();
    private boolean valid = false;

    public DbFile( boolean verbose, String dataDir )
    {
        file = new File( BarSigner.getDataFolder( dataDir ), DB_FILE );
        // A missing file leaves the object empty and not valid; register still creates the file.
        if( file.isFile() )
        {
            if( verbose )
            {
                System.out.println( "Reading " + file );
            }
            try
            {
                properties = BarSigner.loadProperties( file );
                valid = true;
            }
            catch( IOException e )
            {
                // An unreadable file counts as not valid, which makes sign fall back to the
                // keystore.
                valid = false;
            }
        }
    }

    public boolean isValid()
    {
        return valid;
    }

    public boolean isRegistered( String type )
    {
        // A type counts as registered by its client line alone, even without a url line.
        return getClientId( type ) != null;
    }

    public String getClientId( String type )
    {
        return properties.getProperty( type + ".client" );
    }

    public String getUrl( String type )
    {
        return properties.getProperty( type + ".url" );
    }

    /**
     * Records a registration and writes the file; a type registered again is overwritten.
     */
    public void register( String type, String clientId, String url ) throws IOException
    {
        properties.setProperty( type + ".client", clientId );
        properties.setProperty( type + ".url", url );
        // Everything read at construction is written back together with this type, so other
        // registrations are kept.
        BarSigner.storeProperties( file, properties );
    }
}
