// Stand-in for the Certicom elliptic-curve provider, which can't be had here. It registers under the
// same name and offers no services of its own; the JDK's providers do the elliptic-curve work.
package com.certicom.ecc.jcae;

import java.security.Provider;

public final class Certicom extends Provider
{
    public Certicom()
    {
        super( "Certicom", "1.0", "Stand-in for the Certicom provider; the JDK's providers serve EC" );
    }
}
