// Stand-in for the signing authority, a server that can't be had here. It issues one CSJ file for
// the PIN it is started with, registers client signing keys against that CSJ file and PIN, and
// signs signature files for registered clients with its own key (a self-signed PBDT certificate).
// Registrations are kept in memory; it serves on localhost only, until it is stopped.
package signingauthority;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.rim.device.codesigning.encoding.Base64;
import sun.security.pkcs.PKCS7;
import sun.security.x509.AlgorithmId;
import sun.security.x509.CertificateAlgorithmId;
import sun.security.x509.CertificateSerialNumber;
import sun.security.x509.CertificateValidity;
import sun.security.x509.CertificateVersion;
import sun.security.x509.CertificateX509Key;
import sun.security.x509.X500Name;
import sun.security.x509.X509CertImpl;
import sun.security.x509.X509CertInfo;

public class SigningAuthority implements HttpHandler
{
    static final String TYPE = "PBDT";
    static final String SIGNATURE_ALGORITHM = "SHA512withECDSA";

    private final String pin;
    private final String clientId;
    private final KeyPair key;
    private final X509Certificate certificate;
    // registered client signing keys by client id
    private final Hashtable keys = new Hashtable();

    /**
     * Starts the authority: SigningAuthority PORT PIN FOLDER (port 0 takes a free one).
     */
    public static void main( String[] args ) throws Exception
    {
        if( args.length != 3 )
        {
            System.out.println( "Usage: SigningAuthority PORT PIN FOLDER" );
            System.exit( 1 );
        }
        HttpServer server = HttpServer.create(
            new InetSocketAddress( InetAddress.getLoopbackAddress(), Integer.parseInt( args[0] ) ), 0 );
        SigningAuthority authority = new SigningAuthority( args[1] );
        server.createContext( "/", authority );
        server.start();
        System.out.println( authority.writeCsj( new File( args[2] ), server.getAddress().getPort() ) );
    }

    SigningAuthority( String pin ) throws Exception
    {
        this.pin = pin;
        SecureRandom random = new SecureRandom();
        clientId = String.valueOf( 1000000000L + (long)(random.nextDouble() * 9000000000L) );
        KeyPairGenerator generator = KeyPairGenerator.getInstance( "EC" );
        generator.initialize( 521 );
        key = generator.generateKeyPair();

        X509CertInfo info = new X509CertInfo();
        X500Name name = new X500Name( "CN=" + TYPE );
        Date now = new Date();
        info.set( X509CertInfo.VERSION, new CertificateVersion( CertificateVersion.V3 ) );
        info.set( X509CertInfo.SERIAL_NUMBER, new CertificateSerialNumber( new BigInteger( 63, random ) ) );
        info.set( X509CertInfo.ALGORITHM_ID, new CertificateAlgorithmId( AlgorithmId.get( SIGNATURE_ALGORITHM ) ) );
        info.set( X509CertInfo.SUBJECT, name );
        info.set( X509CertInfo.ISSUER, name );
        info.set( X509CertInfo.VALIDITY,
                  new CertificateValidity( now, new Date( now.getTime() + 3650L * 24 * 3600 * 1000 ) ) );
        info.set( X509CertInfo.KEY, new CertificateX509Key( key.getPublic() ) );
        X509CertImpl cert = new X509CertImpl( info );
        cert.sign( key.getPrivate(), SIGNATURE_ALGORITHM );
        certificate = cert;
    }

    /**
     * Writes the CSJ file that this authority issues and returns its path.
     */
    String writeCsj( File folder, int port ) throws IOException
    {
        Properties csj = new Properties();
        csj.setProperty( "Type", TYPE );
        csj.setProperty( "Client-Id", clientId );
        csj.setProperty( "Url", "http://localhost:" + port + "/" );
        File file = new File( folder, "client-" + TYPE + "-" + clientId + ".csj" );
        OutputStream out = new FileOutputStream( file );
        try
        {
            csj.store( out, "CSJ file issued by the signing authority stand-in" );
        }
        finally
        {
            out.close();
        }
        return file.getPath();
    }

    public void handle( HttpExchange exchange ) throws IOException
    {
        int status = 403;
        byte[] answer;
        try
        {
            Properties request = new Properties();
            request.load( new ByteArrayInputStream( exchange.getRequestBody().readAllBytes() ) );
            String path = exchange.getRequestURI().getPath();
            if( path.equals( "/register" ) )
            {
                answer = register( request );
                status = 200;
            }
            else if( path.equals( "/sign" ) )
            {
                answer = sign( request );
                status = 200;
            }
            else
            {
                status = 404;
                answer = ("No such request: " + path).getBytes( StandardCharsets.UTF_8 );
            }
        }
        catch( Exception e )
        {
            answer = String.valueOf( e.getMessage() ).getBytes( StandardCharsets.UTF_8 );
        }
        exchange.sendResponseHeaders( status, answer.length );
        OutputStream out = exchange.getResponseBody();
        out.write( answer );
        out.close();
    }

    private byte[] register( Properties request ) throws Exception
    {
        if( !TYPE.equals( request.getProperty( "Type" ) ) || !clientId.equals( request.getProperty( "Client-Id" ) ) )
        {
            throw new Exception( "The client id or type was not issued by this signing authority." );
        }
        byte[] encodedKey = decode( request, "Public-Key" );
        Mac mac = Mac.getInstance( "HmacSHA256" );
        mac.init( new SecretKeySpec( pin.getBytes( StandardCharsets.UTF_8 ), "HmacSHA256" ) );
        if( !MessageDigest.isEqual( mac.doFinal( encodedKey ), decode( request, "Pin-Mac" ) ) )
        {
            throw new Exception( "The CSJ PIN is incorrect." );
        }
        keys.put( clientId, KeyFactory.getInstance( "EC" ).generatePublic( new X509EncodedKeySpec( encodedKey ) ) );
        System.out.println( "Registered client " + clientId );
        return ("Registered client " + clientId).getBytes( StandardCharsets.UTF_8 );
    }

    private byte[] sign( Properties request ) throws Exception
    {
        PublicKey clientKey = (PublicKey)keys.get( String.valueOf( request.getProperty( "Client-Id" ) ) );
        if( clientKey == null )
        {
            throw new Exception( "The client is not registered." );
        }
        byte[] content = decode( request, "Content" );
        Signature signature = Signature.getInstance( SIGNATURE_ALGORITHM );
        signature.initVerify( clientKey );
        signature.update( content );
        if( !signature.verify( decode( request, "Signature" ) ) )
        {
            throw new Exception( "The request is not signed with the registered client signing key." );
        }
        System.out.println( "Signed for client " + request.getProperty( "Client-Id" ) );
        return PKCS7.generateNewSignedData( SIGNATURE_ALGORITHM, null, key.getPrivate(),
                                            new X509Certificate[] { certificate }, content, false, true, null );
    }

    private static byte[] decode( Properties request, String name ) throws Exception
    {
        String value = request.getProperty( name );
        byte[] bytes = (value == null) ? null : Base64.decode( value.getBytes( StandardCharsets.US_ASCII ) );
        if( bytes == null )
        {
            throw new Exception( "The request has no valid " + name + "." );
        }
        return bytes;
    }
}
