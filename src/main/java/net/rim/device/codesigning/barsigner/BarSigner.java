package net.rim.device.codesigning.barsigner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.rim.device.codesigning.encoding.Base64;
import net.rim.device.codesigning.encoding.Rc4Cipher;
import net.rim.device.codesigning.encoding.SecretBytes;

/**
 * Registers CSJ files with the signing authority, signs BAR files and verifies them. It reports a
 * failure with "Error: " and exit status 1, and returns normally on success, so that a caller in
 * the same JVM can trap its exit.
 */
public class BarSigner
{
    public final static String CSK_FILE = "barsigner.csk";

    /**
     * Runs BarSigner with the given command-line arguments.
     */
    public static void main( String[] args )
    {
        new BarSigner().run( args );
    }

    void run( String[] args )
    {
        try
        {
            int i = parseArgs( args );
            if( register )
            {
                if( i == args.length )
                {
                    throw new Exception( "No CSJ file was given." );
                }
                for( ; i < args.length; i++ )
                {
                    registerCsj( args[i] );
                }
            }
            else
            {
                throw new Exception( "Signing and verifying are not built yet." );
            }
        }
        catch( Exception e )
        {
            if( debug )
            {
                e.printStackTrace();
            }
            System.out.println( "Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()) );
            System.exit( 1 );
        }
    }

    /**
     * Reads the options and returns the index of the first argument that is not one.
     */
    int parseArgs( String[] args ) throws Exception
    {
        int i;
        for( i = 0; i < args.length && args[i].startsWith( "-" ); i++ )
        {
            String option = args[i];
            if( option.equals( "-register" ) )
            {
                register = true;
            }
            else if( option.equals( "-verify" ) )
            {
                verify = true;
            }
            else if( option.equals( "-debug" ) )
            {
                debug = true;
            }
            else if( option.equals( "-verbose" ) )
            {
                verbose = true;
            }
            else
            {
                if( i + 1 == args.length )
                {
                    throw new Exception( option + " needs a value." );
                }
                String value = args[++i];
                if( option.equals( "-cskpass" ) ) cskPassword = value;
                else if( option.equals( "-dataDir" ) ) dataDir = value;
                else if( option.equals( "-keystore" ) ) keystorePath = value;
                else if( option.equals( "-storepass" ) ) storePassword = value;
                else if( option.equals( "-storetype" ) ) storeType = value;
                else if( option.equals( "-keypass" ) ) keyPassword = value;
                else if( option.equals( "-csjpin" ) ) csjPin = value;
                else if( option.equals( "-proxyhost" ) ) proxyHost = value;
                else if( option.equals( "-proxyport" ) ) proxyPort = Integer.parseInt( value );
                else if( option.equals( "-proxyusername" ) ) proxyUsername = value;
                else if( option.equals( "-proxypassword" ) ) proxyPassword = value;
                else if( option.equals( "-suppress" ) ) suppress = Integer.parseInt( value );
                else throw new Exception( "Unknown option: " + option );
            }
        }
        return i;
    }

    /**
     * Registers the client signing key with the authority that issued the CSJ file, and records
     * the registration in barsigner.db. A new key is kept only once the authority accepts it.
     */
    void registerCsj( String csjFile ) throws Exception
    {
        Properties csj = loadProperties( new File( csjFile ) );
        String type = csj.getProperty( "Type" );
        String clientId = csj.getProperty( "Client-Id" );
        String url = csj.getProperty( "Url" );
        if( type == null || clientId == null || url == null )
        {
            throw new Exception( csjFile + " is not a CSJ file." );
        }
        if( csjPin == null )
        {
            throw new Exception( "-register needs -csjpin." );
        }

        File cskFile = new File( getDataFolder( dataDir ), CSK_FILE );
        boolean newKey = !cskFile.isFile();
        KeyPair csk;
        if( newKey )
        {
            if( verbose ) System.out.println( "Making a new client signing key" );
            csk = KeyPairGenerator.getInstance( "EC" ).generateKeyPair();
        }
        else
        {
            csk = readCsk( cskFile );
        }

        byte[] publicKey = csk.getPublic().getEncoded();
        Mac mac = Mac.getInstance( "HmacSHA256" );
        mac.init( new SecretKeySpec( csjPin.getBytes( StandardCharsets.UTF_8 ), "HmacSHA256" ) );
        Properties request = new Properties();
        request.setProperty( "Client-Id", clientId );
        request.setProperty( "Type", type );
        request.setProperty( "Public-Key", encode( publicKey ) );
        request.setProperty( "Pin-Mac", encode( mac.doFinal( publicKey ) ) );
        if( verbose ) System.out.println( "Registering " + csjFile + " with " + url );
        post( url + "register", request );

        if( newKey )
        {
            writeCsk( cskFile, csk );
        }
        new DbFile( verbose, dataDir ).register( type, clientId, url );
        if( suppress == 0 )
        {
            System.out.println( "Registered " + type + " client " + clientId );
        }
    }

    /**
     * Reads the client signing key. Its private half is kept encrypted under the CSK password, so
     * a wrong password shows as bytes that do not parse as a key.
     */
    KeyPair readCsk( File cskFile ) throws Exception
    {
        if( verbose ) System.out.println( "Reading " + cskFile );
        Properties csk = loadProperties( cskFile );
        byte[] privateKey = decode( csk.getProperty( "private" ) );
        cryptWithCskPassword( privateKey );
        KeyFactory factory = KeyFactory.getInstance( "EC" );
        try
        {
            return new KeyPair( factory.generatePublic( new X509EncodedKeySpec( decode( csk.getProperty( "public" ) ) ) ),
                                factory.generatePrivate( new PKCS8EncodedKeySpec( privateKey ) ) );
        }
        catch( InvalidKeySpecException e )
        {
            throw new Exception( "The CSK password is incorrect for " + cskFile + "." );
        }
    }

    void writeCsk( File cskFile, KeyPair csk ) throws Exception
    {
        byte[] privateKey = csk.getPrivate().getEncoded();
        cryptWithCskPassword( privateKey );
        Properties properties = new Properties();
        properties.setProperty( "public", encode( csk.getPublic().getEncoded() ) );
        properties.setProperty( "private", encode( privateKey ) );
        storeProperties( cskFile, properties );
    }

    /**
     * RC4 both encrypts and decrypts; the key is the CSK password, else the store password.
     */
    void cryptWithCskPassword( byte[] data ) throws Exception
    {
        String password = (cskPassword != null) ? cskPassword : storePassword;
        if( password == null )
        {
            throw new Exception( "The client signing key needs -cskpass or -storepass." );
        }
        SecretBytes secret = new SecretBytes( password.getBytes( StandardCharsets.UTF_8 ) );
        try
        {
            new Rc4Cipher( secret ).crypt( data, 0, data.length );
        }
        finally
        {
            secret.wipe();
        }
    }

    /**
     * Sends a request to the signing authority and returns the answer's bytes. A refusal ends in
     * an exception that carries the authority's reason.
     */
    byte[] post( String url, Properties request ) throws Exception
    {
        Proxy proxy = Proxy.NO_PROXY;
        if( proxyHost != null )
        {
            proxy = new Proxy( Proxy.Type.HTTP, new InetSocketAddress( proxyHost, proxyPort ) );
        }
        HttpURLConnection connection = (HttpURLConnection)new URL( url ).openConnection( proxy );
        if( proxyUsername != null )
        {
            String credentials = proxyUsername + ":" + (proxyPassword != null ? proxyPassword : "");
            connection.setRequestProperty( "Proxy-Authorization",
                                           "Basic " + encode( credentials.getBytes( StandardCharsets.UTF_8 ) ) );
        }
        connection.setRequestMethod( "POST" );
        connection.setDoOutput( true );
        OutputStream out = connection.getOutputStream();
        try
        {
            request.store( out, null );
        }
        finally
        {
            out.close();
        }
        int status = connection.getResponseCode();
        InputStream in = (status == 200) ? connection.getInputStream() : connection.getErrorStream();
        byte[] answer = (in != null) ? in.readAllBytes() : new byte[0];
        if( status != 200 )
        {
            throw new Exception( "The signing authority refused the request (" + status + "): "
                                 + new String( answer, StandardCharsets.UTF_8 ).trim() );
        }
        return answer;
    }

    /**
     * The data folder: -dataDir when given, else the local storage folder.
     */
    static File getDataFolder( String dataDir )
    {
        return new File( (dataDir != null) ? dataDir : getLocalStorageDir() );
    }

    public static String getLocalStorageDir()
    {
        return System.getProperty( "user.home" ) + File.separator + ".barsigner";
    }

    static Properties loadProperties( File file ) throws IOException
    {
        Properties properties = new Properties();
        InputStream in = new FileInputStream( file );
        try
        {
            properties.load( in );
        }
        finally
        {
            in.close();
        }
        return properties;
    }

    static void storeProperties( File file, Properties properties ) throws IOException
    {
        file.getAbsoluteFile().getParentFile().mkdirs();
        OutputStream out = new FileOutputStream( file );
        try
        {
            properties.store( out, null );
        }
        finally
        {
            out.close();
        }
    }

    static String encode( byte[] data )
    {
        return new String( Base64.encode( data ), StandardCharsets.US_ASCII );
    }

    static byte[] decode( String text ) throws IOException
    {
        byte[] data = (text != null) ? Base64.decode( text.getBytes( StandardCharsets.US_ASCII ) ) : null;
        if( data == null )
        {
            throw new IOException( "Invalid Base64 data." );
        }
        return data;
    }

    //-----------------------------------------------------------------------

    boolean register = false;
    boolean verify = false;
    boolean debug = false;
    boolean verbose = false;
    int suppress = 0;
    String cskPassword;
    String dataDir;
    String keystorePath;
    String storePassword;
    String storeType = "pkcs12";
    String keyPassword;
    String csjPin;
    String proxyHost;
    int proxyPort;
    String proxyUsername;
    String proxyPassword;
}
