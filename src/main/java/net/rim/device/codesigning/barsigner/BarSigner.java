package net.rim.device.codesigning.barsigner;

import java.io.File;

/**
 * Placeholder until the register, create and verify issues fill it.
 */
public class BarSigner
{
    public static void main( String[] args )
    {
        System.out.println( "Error: BarSigner is not built yet." );
        System.exit( 1 );
    }

    public static String getLocalStorageDir()
    {
        return System.getProperty( "user.home" ) + File.separator + ".barsigner";
    }
}
