/*
 * Command-line tool with three modes chosen by options: register CSJ files with a signing
 * authority, verify a BAR file, or, by default, sign a BAR file under an alias. parseArgs fills
 * the option fields at the end of the class, and every mode reads them. Signing builds a one-line
 * signature file from the manifest's SHA-512 digest, gets a PKCS#7 block for it either over HTTP
 * from the authority (for types recorded in barsigner.db) or from a local keystore key, and
 * rewrites the archive with the new pair. Registration makes or reuses an EC client signing key
 * whose private part is stored RC4-encrypted under a password.
 */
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
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.CodeSigner;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.rim.device.codesigning.archive.jar.signature.ByteArchive;
import net.rim.device.codesigning.encoding.Base64;
import net.rim.device.codesigning.encoding.Rc4Cipher;
import net.rim.device.codesigning.encoding.SecretBytes;
import net.rim.device.codesigning.jarverify.ArchiveEntry;
import net.rim.device.codesigning.jarverify.BarFileReader;
import net.rim.device.codesigning.jarverify.ManifestParser;
import net.rim.device.codesigning.jarverify.SignatureEntry;
import sun.security.pkcs.PKCS7;
import sun.security.x509.X500Name;

/**
 * Registers CSJ files with the signing authority, signs BAR files and verifies them. It reports a
 * failure with "Error: " and exit status 1, and returns normally on success, so that a caller in
 * the same JVM can trap its exit.
 */
public class BarSigner
{
    /**
     * The client signing key is kept under this name inside the data folder.
     */
    public final static String CSK_FILE = "barsigner.csk";
    /**
     * One algorithm serves both the signed request to the authority and keystore blocks, so both
     * need EC private keys.
     */
    public final static String SIGNATURE_ALGORITHM = "SHA512withECDSA";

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
            // parseArgs sets the mode flags, so the checks below depend on it running first.
            int i = parseArgs( args );
            // -register takes precedence over -verify when both are given; with neither, the tool
            // signs.
            if( register )
            {
                // i equals args.length when every argument was an option.
                if( i == args.length )
                {
                    throw new Exception( "No CSJ file was given." );
                }
                // CSJ files are registered in order, and an exception stops the ones after it.
                for( ; i < args.length; i++ )
                {
                    registerCsj( args[i] );
                }
            }
            else if( verify )
            {
                // Exactly one argument must remain after the options.
                if( i + 1 != args.length )
                {
                    throw new Exception( "Verifying needs one BAR file." );
                }
                verifyBar( args[i] );
            }
            else
            {
                // Exactly two must remain: for "-keystore k.p12 app.bar author", parseArgs returns
                // 2, so args[2] is the BAR file and args[3] is the alias.
                if( i + 2 != args.length )
                {
                    throw new Exception( "Signing needs a BAR file and an alias." );
                }
                sign( args[i], args[i+1] );
            }
        }
        catch( Exception e )
        {
            if( debug )
            {
                e.printStackTrace();
            }
            // Some exceptions carry no message, so toString, which begins with the class name, is
            // printed instead.
            System.out.println( "Error: " + (e.getMessage() != null ? e.getMessage() : e.toString()) );
            // The process exits only on failure; success returns normally.
            System.exit( 1 );
        }
    }

    /**
     * Reads the options and returns the index of the first argument that is not one.
     */
    int parseArgs( String[] args ) throws Exception
    {
        int i;
        // Scanning stops at the first argument without a leading dash, and everything after it is
        // taken as positional, even if it starts with a dash.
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
                // A value option given as the last argument has nothing to consume.
                if( i + 1 == args.length )
                {
                    throw new Exception( option + " needs a value." );
                }
                // ++i consumes the value, and the loop's own i++ then steps past it.
                String value = args[++i];
                // Values are stored as given; -proxyport and -suppress go through
                // Integer.parseInt, whose NumberFormatException run reports like any other error.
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
        // All three keys must be present for the file to be taken as a CSJ file.
        if( type == null || clientId == null || url == null )
        {
            throw new Exception( csjFile + " is not a CSJ file." );
        }

        File cskFile = new File( getDataFolder( dataDir ), CSK_FILE );
        // Whether the key file exists decides it: without one, a new pair is made but not written
        // yet.
        boolean newKey = !cskFile.isFile();
        KeyPair csk;
        if( newKey )
        {
            if( verbose ) System.out.println( "Making a new client signing key" );
            // The provider's default EC key size is used.
            csk = KeyPairGenerator.getInstance( "EC" ).generateKeyPair();
        }
        else
        {
            // A stored key needs the CSK password, or else the store password, to decrypt.
            csk = readCsk( cskFile );
        }

        byte[] publicKey = csk.getPublic().getEncoded();
        // An HMAC-SHA256 keyed with the CSJ PIN over the encoded public key binds that key to the
        // PIN.
        Mac mac = Mac.getInstance( "HmacSHA256" );
        mac.init( new SecretKeySpec( csjPin.getBytes( StandardCharsets.UTF_8 ), "HmacSHA256" ) );
        Properties request = new Properties();
        request.setProperty( "Client-Id", clientId );
        request.setProperty( "Type", type );
        request.setProperty( "Public-Key", encode( publicKey ) );
        request.setProperty( "Pin-Mac", encode( mac.doFinal( publicKey ) ) );
        if( verbose ) System.out.println( "Registering " + csjFile + " with " + url );
        // The CSJ Url is used as a prefix, joined to "register" with no separator added.
        post( url + "register", request );

        // post throws on a refusal, so a new key is written only after the authority accepted it;
        // a refused new key is discarded.
        if( newKey )
        {
            writeCsk( cskFile, csk );
        }
        // The recorded type, client id and url let sign route this type to the authority later.
        new DbFile( verbose, dataDir ).register( type, clientId, url );
        // suppress is 0 by default; any other value silences success messages.
        if( suppress == 0 )
        {
            System.out.println( "Registered " + type + " client " + clientId );
        }
    }

    /**
     * Signs the BAR file with ALIAS: the signing authority signs for a signer type registered in
     * barsigner.db, the keystore's key entry for any other alias. META-INF/ALIAS.SF and .EC take
     * the place of any older pair of the same alias.
     */
    void sign( String barFile, String alias ) throws Exception
    {
        // The signature file holds one attribute line with the digest of the manifest's raw bytes
        // as stored in the BAR.
        String sf = SignatureEntry.Attribute.MANIFEST_DIGEST.getName() + ": "
            + ByteArchive.digest( readEntry( barFile, ByteArchive.MANIFEST_NAME ) );
        ByteArrayOutputStream sfBytes = new ByteArrayOutputStream();
        // The line is passed through ManifestParser so the bytes follow its format; these exact
        // bytes are both signed and stored as the .SF entry.
        new ManifestParser( new ByteArrayInputStream( sf.getBytes( StandardCharsets.UTF_8 ) ) ).write( sfBytes );

        byte[] block;
        DbFile db = new DbFile( verbose, dataDir );
        // An alias registered as a signer type goes to the authority; anything else, including
        // when barsigner.db is missing or unreadable, uses the keystore.
        if( db.isValid() && db.isRegistered( alias ) )
        {
            block = signWithAuthority( db, alias, sfBytes.toByteArray() );
        }
        else
        {
            block = signWithKeystore( alias, sfBytes.toByteArray() );
        }
        // The alias is upper-cased with the English locale so entry names do not depend on the
        // default locale, e.g. "author" gives META-INF/AUTHOR.SF and META-INF/AUTHOR.EC.
        addSignature( barFile, "META-INF/" + alias.toUpperCase( Locale.ENGLISH ), sfBytes.toByteArray(), block );
        if( suppress == 0 )
        {
            System.out.println( "Signed " + barFile + " with " + alias );
        }
    }

    /**
     * Passes when every signature block of the BAR signs its manifest and every entry outside
     * META-INF is signed; a failure names the block or the entry.
     */
    void verifyBar( String barFile ) throws Exception
    {
        if( verbose ) System.out.println( "Verifying " + barFile );
        BarFileReader reader = new BarFileReader( barFile );
        Vector entries = reader.verify();
        // The manifest's signers are read after verify has run, and each block found below must
        // match one of them.
        CodeSigner[] signers = reader.getSigners( ByteArchive.MANIFEST_NAME );
        int blocks = 0;
        for( int i = 0; i < entries.size(); i++ )
        {
            ArchiveEntry entry = (ArchiveEntry)entries.get( i );
            // The name is upper-cased so the prefix and suffix tests ignore case.
            String name = entry.getName().toUpperCase( Locale.ENGLISH );
            // Only .EC files count as blocks; .SF entries fall through both branches and are
            // skipped.
            if( name.startsWith( "META-INF/" ) && name.endsWith( ".EC" ) )
            {
                blocks++;
                if( !signsManifest( signers, readEntry( barFile, entry.getName() ) ) )
                {
                    throw new Exception( entry.getName() + " does not sign the manifest of " + barFile + "." );
                }
            }
            else if( !name.startsWith( "META-INF/" ) && !entry.isDirectory() && !reader.isSigned( entry.getName() ) )
            {
                // Every entry outside META-INF other than a directory must have signers in the
                // reader.
                throw new Exception( entry.getName() + " is not signed." );
            }
        }
        // A BAR with no blocks fails, and the number of distinct manifest signers must equal the
        // number of blocks, e.g. two blocks from the same certificate chain share one CodeSigner,
        // so 1 != 2 fails.
        if( blocks == 0 || signers.length != blocks )
        {
            throw new Exception( barFile + " is not signed by each of its " + blocks + " signature blocks." );
        }
        if( suppress == 0 )
        {
            StringBuffer names = new StringBuffer();
            for( int i = 0; i < signers.length; i++ )
            {
                // The first certificate of each path is the signer's own; its subject common name
                // is printed.
                X509Certificate certificate = (X509Certificate)signers[i].getSignerCertPath().getCertificates().get( 0 );
                names.append( (i == 0) ? "" : ", " )
                     .append( X500Name.asX500Name( certificate.getSubjectX500Principal() ).getCommonName() );
            }
            System.out.println( barFile + " is verified, signed by " + names );
        }
    }

    /**
     * Whether the block's signer is one of the manifest's signers; a block that does not parse
     * signs nothing.
     */
    static boolean signsManifest( CodeSigner[] signers, byte[] blockBytes )
    {
        try
        {
            PKCS7 block = new PKCS7( blockBytes );
            // Only the block's first signer info is compared, using its certificate as found in
            // the block.
            X509Certificate certificate = block.getSignerInfos()[0].getCertificate( block );
            for( int i = 0; signers != null && i < signers.length; i++ )
            {
                // The match uses only the leaf certificate, not the whole path.
                if( signers[i].getSignerCertPath().getCertificates().get( 0 ).equals( certificate ) )
                {
                    return true;
                }
            }
        }
        catch( IOException e )
        {
        }
        // A null signers array also ends here.
        return false;
    }

    /**
     * Asks the signing authority for the block; the request is signed with the client signing key
     * that was registered.
     */
    byte[] signWithAuthority( DbFile db, String type, byte[] sf ) throws Exception
    {
        // The key file written by registerCsj is needed here; without a prior registration,
        // reading it fails.
        KeyPair csk = readCsk( new File( getDataFolder( dataDir ), CSK_FILE ) );
        Signature signature = Signature.getInstance( SIGNATURE_ALGORITHM );
        signature.initSign( csk.getPrivate() );
        // The request signature covers the exact signature file bytes the authority is asked to
        // wrap.
        signature.update( sf );
        Properties request = new Properties();
        request.setProperty( "Client-Id", db.getClientId( type ) );
        request.setProperty( "Content", encode( sf ) );
        request.setProperty( "Signature", encode( signature.sign() ) );
        if( verbose ) System.out.println( "Asking " + db.getUrl( type ) + " to sign for " + type );
        // The answer body is used as the block exactly as returned and stored as the .EC entry.
        return post( db.getUrl( type ) + "sign", request );
    }

    byte[] signWithKeystore( String alias, byte[] sf ) throws Exception
    {
        // The default keystore is author.p12 in the local storage folder, not in -dataDir.
        String path = (keystorePath != null) ? keystorePath : getLocalStorageDir() + File.separator + "author.p12";
        if( verbose ) System.out.println( "Signing with " + alias + " of " + path );
        KeyStore keystore = KeyStore.getInstance( storeType );
        InputStream in = new FileInputStream( path );
        try
        {
            // A null password loads the store without the integrity check.
            keystore.load( in, (storePassword != null) ? storePassword.toCharArray() : null );
        }
        finally
        {
            in.close();
        }
        // The key password falls back to the store password.
        String password = (keyPassword != null) ? keyPassword : storePassword;
        Key key = keystore.getKey( alias, (password != null) ? password.toCharArray() : null );
        // instanceof also rejects null, which is what getKey returns for an alias it lacks.
        if( !(key instanceof PrivateKey) )
        {
            throw new Exception( "The keystore " + path + " holds no key entry " + alias + "." );
        }
        Certificate[] chain = keystore.getCertificateChain( alias );
        // generateNewSignedData takes an X509Certificate array, so the chain is copied into one; a
        // certificate of another type would throw ArrayStoreException.
        X509Certificate[] x509Chain = new X509Certificate[chain.length];
        System.arraycopy( chain, 0, x509Chain, 0, chain.length );
        return PKCS7.generateNewSignedData( SIGNATURE_ALGORITHM, null, (PrivateKey)key, x509Chain, sf, false, true, null );
    }

    /**
     * Rewrites the BAR with the new .SF and .EC pair before the first entry outside META-INF,
     * since verification reads signatures only until then.
     */
    static void addSignature( String barFile, String base, byte[] sf, byte[] block ) throws IOException
    {
        File bar = new File( barFile );
        // Writing a separate temporary file leaves the original BAR unchanged until the final
        // move.
        File temp = new File( barFile + ".tmp" );
        ZipFile in = new ZipFile( bar );
        try
        {
            ZipOutputStream out = new ZipOutputStream( new FileOutputStream( temp ) );
            try
            {
                boolean added = false;
                for( Enumeration entries = in.entries(); entries.hasMoreElements(); )
                {
                    ZipEntry entry = (ZipEntry)entries.nextElement();
                    String name = entry.getName();
                    // Any older pair with the same base name is left out, matched without regard
                    // to case.
                    if( name.equalsIgnoreCase( base + ".SF" ) || name.equalsIgnoreCase( base + ".EC" ) )
                    {
                        continue;
                    }
                    // The new pair goes in once, just before the first entry outside META-INF,
                    // e.g. MANIFEST.MF, OLD.SF, app.so becomes MANIFEST.MF, OLD.SF, the new .SF,
                    // the new .EC, app.so.
                    if( !added && !name.toUpperCase( Locale.ENGLISH ).startsWith( "META-INF/" ) )
                    {
                        putEntry( out, base + ".SF", sf );
                        putEntry( out, base + ".EC", block );
                        added = true;
                    }
                    // Each entry is written again under a fresh ZipEntry that keeps only its name.
                    putEntry( out, name, in.getInputStream( entry ).readAllBytes() );
                }
                // An archive holding only META-INF entries, or no entries, gets the pair at its
                // end.
                if( !added )
                {
                    putEntry( out, base + ".SF", sf );
                    putEntry( out, base + ".EC", block );
                }
            }
            finally
            {
                out.close();
            }
        }
        finally
        {
            in.close();
        }
        // The move comes after both archives are closed, so the temporary file is complete.
        Files.move( temp.toPath(), bar.toPath(), StandardCopyOption.REPLACE_EXISTING );
    }

    static void putEntry( ZipOutputStream out, String name, byte[] data ) throws IOException
    {
        out.putNextEntry( new ZipEntry( name ) );
        out.write( data );
        out.closeEntry();
    }

    static byte[] readEntry( String barFile, String name ) throws IOException
    {
        ZipFile zip = new ZipFile( barFile );
        try
        {
            // The lookup uses the exact name, case included.
            ZipEntry entry = zip.getEntry( name );
            if( entry == null )
            {
                throw new IOException( barFile + " has no " + name + "." );
            }
            // The entry is read in full before the archive is closed in finally.
            return zip.getInputStream( entry ).readAllBytes();
        }
        finally
        {
            zip.close();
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
        // RC4 is symmetric, so this call decrypts what writeCsk encrypted, provided the same
        // password is used.
        cryptWithCskPassword( privateKey );
        KeyFactory factory = KeyFactory.getInstance( "EC" );
        try
        {
            // With a wrong password the decrypted bytes are not a valid PKCS#8 key, and
            // generatePrivate throws InvalidKeySpecException.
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
        // The private key is encrypted in place; the public key is stored unencrypted.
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
        // The same choice is made on reading and writing, so a key must be read with the password
        // it was written with.
        String password = (cskPassword != null) ? cskPassword : storePassword;
        SecretBytes secret = new SecretBytes( password.getBytes( StandardCharsets.UTF_8 ) );
        try
        {
            // A new cipher is made on each call, so the key stream starts over, which lets one
            // call undo the other.
            new Rc4Cipher( secret ).crypt( data, 0, data.length );
        }
        finally
        {
            // wipe runs even when crypt throws.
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
            // proxyPort stays 0 when -proxyport is not given.
            proxy = new Proxy( Proxy.Type.HTTP, new InetSocketAddress( proxyHost, proxyPort ) );
        }
        HttpURLConnection connection = (HttpURLConnection)new URL( url ).openConnection( proxy );
        if( proxyUsername != null )
        {
            // Basic credentials are the username, a colon and the password, with an empty password
            // when none was given.
            String credentials = proxyUsername + ":" + (proxyPassword != null ? proxyPassword : "");
            connection.setRequestProperty( "Proxy-Authorization",
                                           "Basic " + encode( credentials.getBytes( StandardCharsets.UTF_8 ) ) );
        }
        connection.setRequestMethod( "POST" );
        connection.setDoOutput( true );
        OutputStream out = connection.getOutputStream();
        try
        {
            // The body is the Properties text format of the request.
            request.store( out, null );
        }
        finally
        {
            out.close();
        }
        int status = connection.getResponseCode();
        // A non-200 answer is read from the error stream, which can be null, hence the empty
        // fallback below.
        InputStream in = (status == 200) ? connection.getInputStream() : connection.getErrorStream();
        byte[] answer = (in != null) ? in.readAllBytes() : new byte[0];
        if( status != 200 )
        {
            // The exception carries the status and the authority's trimmed answer text.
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
        // The parent folder is made first so the first save into a new data folder works;
        // getAbsoluteFile gives a bare file name a parent.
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
        // A missing property (null text) and a null result from Base64.decode both end in the
        // IOException below.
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
    /**
     * 0 shows success messages; any other value hides them.
     */
    int suppress = 0;
    String cskPassword;
    String dataDir;
    String keystorePath;
    String storePassword;
    /**
     * The default type, pkcs12, suits the default author.p12 keystore.
     */
    String storeType = "pkcs12";
    String keyPassword;
    String csjPin;
    String proxyHost;
    /**
     * 0 unless -proxyport is given.
     */
    int proxyPort;
    String proxyUsername;
    String proxyPassword;
}
