package net.rim.device.codesigning.debugtoken;

import java.util.ResourceBundle;

/**
 * Gives the texts of DebugTokenRequest from the messages bundle beside this class.
 */
public class MessageCatalog
{
    private final static ResourceBundle bundle =
        ResourceBundle.getBundle( "net.rim.device.codesigning.debugtoken.messages" );

    public static String getString( String key )
    {
        // A key missing from the bundle throws MissingResourceException instead of giving null.
        return bundle.getString( key );
    }
}
