package net.rim.device.codesigning.barsigner;

/**
 * Placeholder until the register issue fills it.
 */
public class DbFile
{
    public DbFile( boolean verbose, String dataDir )
    {
    }

    public boolean isValid()
    {
        return false;
    }

    public boolean isRegistered( String type )
    {
        return false;
    }
}
