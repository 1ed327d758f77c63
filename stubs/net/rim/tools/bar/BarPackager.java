// Placeholder until the create issue fills it.
package net.rim.tools.bar;

public class BarPackager
{
    public static void main( String[] args )
    {
        System.out.println( "Error: BarPackager is not built yet." );
        System.exit( 1 );
    }
}
