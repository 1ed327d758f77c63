/*
 * Runs a command-line tool in one of three modes chosen by the options that parseArgs reads:
 * registering a signing-key file, verifying and printing a debug-token BAR file, or creating one.
 * Creation reads the author's name from a keystore and builds a manifest that lists the device IDs
 * collected during parsing. It writes that manifest into a fresh temporary folder, packs the
 * folder into a BAR file with BarPackager, then signs the file twice with BarSigner. BarSigner and
 * BarPackager run in this process through their main methods. During each call a temporary
 * security manager turns their System.exit calls into ExitException, so their status can be read.
 * Passwords and the PIN are kept in shared char-array fields, which clearSecrets wipes in run's
 * finally block and before most of the class's own exits.
 */
package net.rim.device.codesigning.debugtoken;

import com.certicom.ecc.jcae.Certicom;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Permission;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.Collator;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.Vector;

import net.rim.device.codesigning.barsigner.BarSigner;
import net.rim.device.codesigning.barsigner.DbFile;
import net.rim.device.codesigning.jarverify.BarFileReader;
import net.rim.device.codesigning.jarverify.ManifestParser;
import net.rim.device.codesigning.jarverify.SignatureEntry;
import net.rim.tools.bar.BarPackager;

import sun.security.x509.X500Name;

/**
 * This Java application requests debug tokens.
 */
public class DebugTokenRequest
{
    // used to compare command-line options
    private final static Collator collator;

    /**
     * The static block builds one Collator that every option comparison shares; PRIMARY strength
     * ignores case and accent differences, so "-DeviceId" and "-deviceid" compare as equal (result
     * 0).
     */
    static
    {
        collator = Collator.getInstance();
        collator.setStrength( Collator.PRIMARY );
    }

    /**
     * Starts up the DebugTokenRequest application
     * @param args the command-line arguments without the program name
     */
    public static void main( String[] args ) throws Exception
    {
        // The imported elliptic-curve JCA provider is added to the provider list before anything
        // else runs, so that later KeyStore.getInstance calls and the signing tools invoked
        // in-process can look up the algorithms it registers.
        Security.addProvider(new Certicom() );
        DebugTokenRequest dtr = new DebugTokenRequest();
        dtr.run( args );
    }

    /**
     * Dispatches on the flags set by parseArgs: register when -register is given, verify when
     * -verify is given, otherwise create a token. Each branch reports its own exceptions through
     * exitWithError, and the outer catch handles failures from parseArgs or DbFile, printing a
     * stack trace only with -debug. In every case an exception text containing the phrase "failed
     * to decrypt safe contents entry" is replaced by a fixed catalog message instead of being
     * shown raw.
     */
    public void run( String[] args )
    {
        try
        {
            // deviceIds must exist before parseArgs runs, since every -deviceid, -devicepin and
            // list option adds to it through parseDeviceId.
            deviceIds = new Vector();
            parseArgs(args);

            if(register) {
                // Call the signature tool to register with CS.
                if (verify) {
                    // -register combined with -verify is rejected here, before any registration
                    // work starts.
                    exitWithError(MessageCatalog.getString("DebugTokenRequest.5"));
                }
                try {
                    register();
                }              
                catch (Exception e) {
                    // getMessage may be null for some exceptions, so the text falls back to
                    // toString and contains() never sees null.
                    String text = (e.getMessage() != null) ? e.getMessage() : e.toString();
                    if (text.contains("failed to decrypt safe contents entry")) {
                        exitWithError(MessageCatalog.getString("DebugTokenRequest.2"));
                    } else {
                        exitWithError(text);
                    }
                }
            }
            else if (verify) {
                // Verify and display the information in a debug token BAR file
                if (register) {
                    exitWithError(MessageCatalog.getString("DebugTokenRequest.5"));
                }
                try {
                    verifyAndPrint();
                }
                catch (Exception e) {
                    String text = (e.getMessage() != null) ? e.getMessage() : e.toString();
                    if (text.contains("failed to decrypt safe contents entry")) {
                        exitWithError(MessageCatalog.getString("DebugTokenRequest.2"));
                    } else {
                        exitWithError(text);
                    }
                }
            } else {
                // Create a debug token BAR file.
                DbFile df = new DbFile(verbose,dataDir);
                if (!(df.isValid() && df.isRegistered(PBDT_TYPE))) {
                    exitWithError(MessageCatalog.getString("DebugTokenRequest.9"));
                }
                // Is the keystore password present, either on the command line
                // or as a parameter in a prompt?
                if ((csKeyPassword == null) && (storePassword == null)) {
                    exitWithError(MessageCatalog.getString("DebugTokenRequest.7"));
                }
                // Is at least one valid device ID present?
                if (deviceIds.isEmpty()) {
                    exitWithError(MessageCatalog.getString("DebugTokenRequest.8"));
                }
                
                try {
                    // createToken ends the process itself on most failures; exceptions that still
                    // escape it come here and get the same message mapping as the other branches.
                    createToken();
                }              
                catch(Exception e) {
                    String text = (e.getMessage() != null) ? e.getMessage() : e.toString();
                    if (text.contains("failed to decrypt safe contents entry")) {
                        exitWithError(MessageCatalog.getString("DebugTokenRequest.2"));
                    } else {
                        exitWithError(text);
                    }
               }
            }
        }
        catch( Exception e )
        {
            if( debug )
            {
                e.printStackTrace();
            }
            String text = (e.getMessage() != null) ? e.getMessage() : e.toString();
            if (text.contains("failed to decrypt safe contents entry")) {
                exitWithError(MessageCatalog.getString("DebugTokenRequest.2"));
            } else {
                exitWithError(text);
            }
        }
        // Clear secret data from memory.
        finally
        {
            // The finally block wipes secrets on a normal return; paths that leave through
            // System.exit skip finally blocks, which is why exitWithError, exitWithException and
            // the help and version exits call clearSecrets themselves.
            clearSecrets();
        }
    }

    //-----------------------------------------------------------------------

    // clears sensitive information from memory
    void clearSecrets()
    {
        if( csKeyPassword != null )
        {
            Arrays.fill( csKeyPassword, ' ' );
            csKeyPassword = null;
        }
        if( csjPin != null )
        {
            Arrays.fill( csjPin, ' ' );
            csjPin = null;
        }
        if( storePassword != null )
        {
            Arrays.fill( storePassword, ' ' );
            storePassword = null;
        }
        if( keyPassword != null )
        {
            Arrays.fill( keyPassword, ' ' );
            keyPassword = null;
        }
    }

    /**
     * Helper for the device ID and device PIN options
     */
    void parseDeviceId( String input )
            throws NumberFormatException
    {
        // A value beginning with # is ignored without error, which lets ID list files and single
        // arguments carry comments.
        if( input.startsWith("#") ) return;  // Allow for comments.

        BigInteger bigInt;
        if( input.startsWith("0x") ||
            input.startsWith("0X") )
        {
            // Example: "0x50F2D211" parses to 1358090769; leading zeros do not count toward the
            // limits, because toString drops them.
            bigInt = new BigInteger( input.substring(2),16);
            // The hex length is checked first, then the decimal length; for large values the
            // 50-digit decimal limit is the tighter one, since 48 hex digits can need up to 58
            // decimal digits.
            if( bigInt.toString(16).length()>MAX_HEX_DIGITS) {
                throw new NumberFormatException();
            }
            if( bigInt.toString().length()>MAX_DECIMAL_DIGITS) {
                throw new NumberFormatException();
            }
        }
        else 
        {
            // Without a prefix the text is read as decimal, so "50F2D211" fails here while
            // -devicepin accepts the same text.
            bigInt = new BigInteger( input);
            if( bigInt.toString().length()>MAX_DECIMAL_DIGITS) {
                throw new NumberFormatException();
            }
        }
        deviceIds.add( bigInt );
    }

    /**
     * Reads options until the first argument that does not start with '-', then takes the
     * remaining arguments as positional input and finally checks combinations of options. Any
     * invalid input ends the process through exitWithError, so on return all fields are set and
     * consistent for run. Later options overwrite earlier ones for single-valued settings, while
     * device IDs accumulate across every -deviceid, -devicepin and list option.
     */
    void parseArgs( String[] args )
    {
        // With no arguments at all, help is printed and the process exits with status 0.
        if( args.length == 0 )
        {
            printHelpAndExit();
        }

        int i;

        // process options
        for( i=0; i<args.length && args[i].startsWith("-"); i++ )
        {
            // The loop stops at the first argument without a leading '-'. An option that takes a
            // value advances i inside its branch, so a value that itself begins with '-', such as
            // a password, is taken as the value rather than read as an option.
            String option = args[i];

            if( collator.compare( option, "-debug" ) == 0 )
            {
                debug = true;
            }
            else if( collator.compare( option, "-verify" ) == 0 )
            {
                verify = true;
            }
            else if( collator.compare( option, "-verbose" ) == 0 )
            {
                verbose = true;
            }
            else if( collator.compare( option, "-cskpass" ) == 0 )
            {
                // Every value option follows this pattern: step past the option name, and if no
                // argument is left, exit with the catalog's missing-value message formatted with
                // the option name.
                i++;
                if( i == args.length )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.18"),
                                "-cskpass" ));
                }
                // Passwords are kept as char arrays so clearSecrets can overwrite them later.
                csKeyPassword = args[i].toCharArray();
            }
            else if( collator.compare( option, "-register" ) == 0 ) 
            {
                register = true;
             }
            else if( collator.compare(option, "-csjpin" ) == 0 )
            {
                i++;
                if( i == args.length )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.18"),
                                "-csjpin" ));
                }
                csjPin = args[i].toCharArray();
            }
            else if( collator.compare( option, "-deviceid") == 0 )
            {
                i++;
                if( i == args.length )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.18"),
                                "-deviceid" ));
                }
                try
                {
                    // parseDeviceId reads the text as decimal unless it starts with 0x or 0X; a
                    // bad value exits and shows the offending text.
                    parseDeviceId(args[i]);
                }
                catch( NumberFormatException e )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.28"),
                                args[i] ));
                }
            }
            else if( collator.compare( option, "-deviceidlist" ) == 0 )
            {
                i++;
                if( i == args.length )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.18"),
                                "-deviceidlist" ));
                }
                File file = new File(args[i]);
                // The list file must exist and be readable before any stream is opened; otherwise
                // the tool exits naming the path.
                if (!file.exists() || !file.canRead()) {
                    exitWithError(MessageCatalog.getString("DebugTokenRequest.33")+args[i]);
                }
                FileInputStream fis = null;
                BufferedInputStream bis = null;
                DataInputStream dis = null;
                String input = null;
                try
                {
                    fis = new FileInputStream(file);
                    bis = new BufferedInputStream(fis);
                    dis = new DataInputStream(bis);
                    // Reads until the buffered stream reports no more available bytes. Each line
                    // is trimmed, and blank lines and lines starting with # are skipped. The first
                    // invalid ID ends the process with that line in the message, so IDs read
                    // earlier from the same file are never used.
                    while (dis.available() != 0) {
                        try {
                            input = dis.readLine().trim();
                            if (0!=input.length() && !input.startsWith("#")) {
                                parseDeviceId(input);
                            }
                        }
                        catch( NumberFormatException e )
                        {
                            exitWithError(
                                    MessageFormat.format(
                                        MessageCatalog.getString("DebugTokenRequest.28"),
                                        input ));
                        }
                    }
                }
                catch( IOException ioe )
                {
                    // Any read failure exits naming the list file rather than a line.
                    exitWithError(MessageCatalog.getString("DebugTokenRequest.36")+args[i]);
                }
                finally
                {
                    // Streams close from the outermost to the innermost, each in its own try, so a
                    // failing close does not stop the others.
                    if (dis!= null) {
                        try { dis.close(); } catch (Exception e) {/*ignore*/}
                    }
                    if (bis!= null) {
                        try { bis.close(); } catch (Exception e) {/*ignore*/}
                    }
                    if (fis!= null) {
                        try { fis.close(); } catch (Exception e) {/*ignore*/}
                    }
                }
            }
            else if( collator.compare( option, "-devicepin" ) == 0 )
            {
                i++;
                if( i == args.length )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.18"),
                                "-devicepin" ));
                }
                try
                {
                    // -devicepin always reads its value as hexadecimal by adding the 0x prefix:
                    // "50F2D211" becomes 1358090769, while an already prefixed "0x50F2D211" turns
                    // into "0x0x50F2D211" and fails.
                    parseDeviceId("0x"+args[i]);
                }
                catch( NumberFormatException e )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.187"),
                                args[i] ));
                }
            }
            else if( collator.compare( option, "-devicepinlist" ) == 0 )
            {
                i++;
                if( i == args.length )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.18"),
                                "-devicepinlist" ));
                }
                File file = new File(args[i]);
                if (!file.exists() || !file.canRead()) {
                    exitWithError(MessageCatalog.getString("DebugTokenRequest.33")+args[i]);
                }
                FileInputStream fis = null;
                BufferedInputStream bis = null;
                DataInputStream dis = null;
                String input = null;
                try
                {
                    fis = new FileInputStream(file);
                    bis = new BufferedInputStream(fis);
                    dis = new DataInputStream(bis);
                    while (dis.available() != 0) {
                        try {
                            input = dis.readLine().trim();
                            if (0!=input.length() && !input.startsWith("#")) {
                                // Same reading loop as -deviceidlist, except that every line is
                                // taken as a hex PIN by adding the 0x prefix.
                                parseDeviceId("0x"+input);
                            }
                        }
                        catch( NumberFormatException e )
                        {
                            exitWithError(
                                    MessageFormat.format(
                                        MessageCatalog.getString("DebugTokenRequest.187"),
                                        input ));
                        }
                    }
                }
                catch( IOException ioe )
                {
                    exitWithError(MessageCatalog.getString("DebugTokenRequest.36")+args[i]);
                }
                finally
                {
                    if (dis!= null) {
                        try { dis.close(); } catch (Exception e) {/*ignore*/}
                    }
                    if (bis!= null) {
                        try { bis.close(); } catch (Exception e) {/*ignore*/}
                    }
                    if (fis!= null) {
                        try { fis.close(); } catch (Exception e) {/*ignore*/}
                    }
                }
            }
            else if( collator.compare( option, "-datadir" ) == 0 )
            {
                i++;
                if( i == args.length )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.18"),
                                "-datadir" ));
                }
                // dataDir is a static field, so this value is shared by every instance; it is also
                // what run hands to DbFile.
                dataDir = args[i];
            }
            else if( collator.compare( option, "-keystore" ) == 0 )
            {
                i++;
                if( i == args.length )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.18"),
                                "-keystore" ));
                }
                keystorePath = args[i];
            }
            else if( collator.compare( option, "-storepass" ) == 0 )
            {
                i++;
                if( i == args.length )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.18"),
                                "-storepass" ));
                }
                storePassword = args[i].toCharArray();
            }
            else if( collator.compare( option, "-keypass" ) == 0 )
            {
                i++;
                if( i == args.length )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.18"),
                                "-keypass" ));
                }
                keyPassword = args[i].toCharArray();
            }
            else if( collator.compare( option, "-storetype" ) == 0 )
            {
                i++;
                if( i == args.length )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.18"),
                                "-storetype" ));
                }
                storeType = args[i];
            }
            else if( collator.compare( option, "-proxyhost" ) == 0 )
            {
                i++;
                if( i == args.length )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.18"),
                                "-proxyhost" ));
                }
                proxyHost = args[i];
            }
            else if( collator.compare( option, "-proxyport" ) == 0 )
            {
                i++;
                if( i == args.length )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.18"),
                                "-proxyport" ));
                }
                proxyPort = args[i];
            }
            else if( collator.compare( option, "-proxyusername" ) == 0 )
            {
                i++;
                if( i == args.length )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.18"),
                                "-proxyusername" ));
                }
                proxyUsername = args[i];
            }
            else if( collator.compare( option, "-proxypassword" ) == 0 )
            {
                i++;
                if( i == args.length )
                {
                    exitWithError(
                            MessageFormat.format(
                                MessageCatalog.getString("DebugTokenRequest.18"),
                                "-proxypassword" ));
                }
                proxyPassword = args[i];
            }
            else if( collator.compare( option, "-h" ) == 0 ||
                     collator.compare( option, "-help" ) == 0 )
            {
                printHelpAndExit();
            }
            else if( collator.compare( option, "-version" ) == 0 )
            {
                printVersionAndExit();
            }
            else
            {
                // Any other argument starting with '-', including a misspelled option, ends the
                // process and shows the option.
                exitWithError( MessageCatalog.getString("DebugTokenRequest.64")+option);
            }
        }
        // If every argument was an option, there is no BAR file or registration input, which is an
        // error in every mode.
        if( i == args.length )
        {
            exitWithError( MessageCatalog.getString("DebugTokenRequest.65"));
        }
        if( register )
        {
            // With -register, every remaining argument is appended to extraArgs, growing the array
            // by one each pass; invokeRegister later passes these unchanged after the generated
            // options.
            while( i < args.length )
            {
                String[] temp = new String[extraArgs.length+1];
                System.arraycopy( extraArgs, 0, temp, 0, extraArgs.length );
                extraArgs = temp;
                extraArgs[extraArgs.length-1] = args[i++];
            }
        } else {
            // In the other modes only the first positional argument is used, as the BAR file to
            // verify or create.
            barFile = args[i++];
        }
        // Registration needs a password, either -cskpass or -storepass, plus a -csjpin value; the
        // other modes skip this check.
        if(( register ) &&
            ((( csKeyPassword == null) && (storePassword == null)) ||
            (csjPin == null )))
        {
            exitWithError( MessageCatalog.getString("DebugTokenRequest.66"));
        }
        // Proxy settings must be consistent: host and port are given together, and a username or
        // password requires a host. Example: -proxyport 8080 alone fails the second check.
        if( (proxyHost != null) && (proxyPort == null) )
        {
            exitWithError( MessageCatalog.getString("DebugTokenRequest.67"));
        }
        if( (proxyHost == null) && (proxyPort != null) )
        {
            exitWithError( MessageCatalog.getString("DebugTokenRequest.68"));
        }
        if( (proxyHost == null) && (proxyUsername != null) )
        {
            exitWithError( MessageCatalog.getString("DebugTokenRequest.69"));
        }
        if( (proxyHost == null) && (proxyPassword != null) )
        {
            exitWithError( MessageCatalog.getString("DebugTokenRequest.70"));
        }
    }

    void printVersion()
    {
        System.out.println( MessageCatalog.getString("DebugTokenRequest.71"));
    }

    /**
     * clearSecrets runs before System.exit because exiting skips run's finally block.
     */
    void printVersionAndExit()
    {
        printVersion();
        clearSecrets();
        System.exit(0);
    }

    /**
     * Prints the version line, then the catalog's usage text in a fixed order, then three sample
     * command lines for registering, creating and verifying.
     */
    void printHelp()
    {
        printVersion();
        System.out.println( MessageCatalog.getString("DebugTokenRequest.72"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.73"));
        System.out.println();
        System.out.println( MessageCatalog.getString("DebugTokenRequest.74"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.189"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.188"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.76"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.75"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.77"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.78"));
        System.out.println();
        System.out.println( MessageCatalog.getString("DebugTokenRequest.79"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.80") );
        System.out.println( MessageCatalog.getString("DebugTokenRequest.85") );
        System.out.println( MessageCatalog.getString("DebugTokenRequest.190") );
        System.out.println( MessageCatalog.getString("DebugTokenRequest.191") );
        System.out.println( MessageCatalog.getString("DebugTokenRequest.86") );
        System.out.println( MessageCatalog.getString("DebugTokenRequest.87") );
        System.out.println( MessageCatalog.getString("DebugTokenRequest.81"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.82"));
        System.out.println();
        System.out.println( MessageCatalog.getString("DebugTokenRequest.90"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.83"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.91"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.92"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.93"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.94"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.95"));
        System.out.println();
        System.out.println( MessageCatalog.getString("DebugTokenRequest.96"));
        System.out.println( MessageCatalog.getString("DebugTokenRequest.97"));
        System.out.println( "      example-debugtokenrequest -register"
                             + " -storepass rocket11"
                             + " -csjpin 746398"
                             + " client-PBDT-7364904417.csj");
        System.out.println();
        System.out.println( MessageCatalog.getString("DebugTokenRequest.99"));
        System.out.println( "      example-debugtokenrequest -storepass rocket11"
                             + " -devicepin 50F2D211"
                             + " -devicepin 50E92DDA"
                             + " dt.bar");
        System.out.println();
        System.out.println( MessageCatalog.getString("DebugTokenRequest.101"));
        System.out.println( "      example-debugtokenrequest -verify dt.bar");
        System.out.println();
    }

    void printHelpAndExit()
    {
        printHelp();
        clearSecrets();
        System.exit(0);
    }

    /**
     * Rebuilds a BarSigner command line from this tool's parsed fields in two passes. The first
     * pass counts the slots and the second fills them in the same order, with extraArgs appended
     * last. The count and fill branches must stay in step: an extra fill overruns the array, and a
     * missing one leaves a trailing null. Example: -register -storepass p -csjpin 1 a.csj counts
     * 1+2+2 slots plus one extra argument, giving six entries.
     */
    void invokeRegister() throws Exception
    {
        String[] temp;
        int i;
        int nparams = 0;
        
        nparams++;  // The -register option.
        if( debug ) nparams++;
        if( verbose ) nparams++;
        if ( csKeyPassword != null ) nparams += 2;
        if ( dataDir != null ) nparams += 2;
        if( keystorePath != null ) nparams += 2;
        if( storePassword != null ) nparams += 2;
        if( csjPin != null ) nparams += 2;
        if( proxyHost != null ) nparams += 2;
        if( proxyPort != null ) nparams += 2;
        if( proxyUsername != null ) nparams += 2;
        if( proxyPassword != null ) nparams += 2;

        temp = new String[nparams+extraArgs.length];
        i = 0;
        temp[i++] = "-register";
        if( debug ) temp[i++] = "-debug";
        if( verbose ) temp[i++] = "-verbose";
        if( csKeyPassword != null )
        {
            temp[i++] = "-cskpass";
            temp[i++] = new String(csKeyPassword);
        }
        if( dataDir != null )
        {
            temp[i++] = "-dataDir";
            temp[i++] = dataDir;
        }
        if( keystorePath != null )
        {
            temp[i++] = "-keystore";
            temp[i++] = keystorePath;
        }
        if( storePassword != null )
        {
            temp[i++] = "-storepass";
            temp[i++] = new String(storePassword);
        }
        if( csjPin != null )
        {
            temp[i++] = "-csjpin";
            temp[i++] = new String(csjPin);
        }
        if( proxyHost != null )
        {
            temp[i++] = "-proxyhost";
            temp[i++] = proxyHost;
        }
        if( proxyPort != null )
        {
            temp[i++] = "-proxyport";
            temp[i++] = proxyPort;
        }
        if( proxyUsername != null )
        {
            temp[i++] = "-proxyusername";
            temp[i++] = proxyUsername;
        }
        if( proxyPassword != null )
        {
            temp[i++] = "-proxypassword";
            temp[i++] = proxyPassword;
        }

        for( int j=0; j<extraArgs.length; j++ )
        {
            temp[i++] = extraArgs[j];
        }

        // BarSigner.main runs in this process under ExitTrapSecurityManager, so its System.exit
        // call surfaces as an ExitException instead of ending the JVM. Status 0 falls through to
        // the finally block and returns normally. A non-zero status becomes this process's exit
        // status, and any other exception exits with 1.
        SecurityManager securityManager = replaceSecurityManager();
        try
        {
            BarSigner.main(temp);
        }
        catch (ExitException ee)
        {
            // getCodeText gives the status as a decimal string, so parsing it back yields the same
            // int.
            int status = Integer.parseInt( ee.getCodeText(), 10 );
            if (status != 0 )
            {
                clearSecrets();
                restoreSecurityManager(securityManager);
                // The original manager is restored before exiting; with the trap still installed,
                // this System.exit would itself be turned into another ExitException for any
                // status other than 2.
                System.exit(status);
            }
        }
        catch (Exception e)
        {
            clearSecrets();
            restoreSecurityManager(securityManager);
            System.exit(1);
        }
        finally
        {
            restoreSecurityManager(securityManager);
        }
    }

    /**
     * Registration is exactly one in-process BarSigner run with the rebuilt arguments.
     */
    void register() throws Exception
    {
            invokeRegister();
    }

    /**
     * Builds verification arguments with the same two-pass count-and-fill scheme as
     * invokeRegister. It adds -storetype and -keypass, omits -csjpin and extraArgs, and ends with
     * "-suppress 1" and the BAR file. Because storeType starts as "pkcs12" and is only ever
     * replaced by an argument, -storetype is always present. Example: -verify plus -storepass
     * gives 1+2+2+3 = 8 entries.
     */
    void invokeVerify() throws Exception
    {
        String[] temp;
        int i;
        int nparams = 0;

        nparams++;  // The -verify option.
        if( debug ) nparams++;
        if( verbose ) nparams++;
        if ( csKeyPassword != null ) nparams += 2;
        if ( dataDir != null ) nparams += 2;
        if( keystorePath != null ) nparams += 2;
        if( storePassword != null ) nparams += 2;
        if( storeType != null ) nparams += 2;
        if( keyPassword != null ) nparams += 2;
        if( proxyHost != null ) nparams += 2;
        if( proxyPort != null ) nparams += 2;
        if( proxyUsername != null ) nparams += 2;
        if( proxyPassword != null ) nparams += 2;
        nparams++;  // The -suppress option
        nparams++;  // The required suppress level
        nparams++;  // The BAR file name

        temp = new String[nparams];
        i = 0;
        temp[i++] = "-verify";
        if( debug ) temp[i++] = "-debug";
        if( verbose ) temp[i++] = "-verbose";
        if( csKeyPassword != null )
        {
            temp[i++] = "-cskpass";
            temp[i++] = new String(csKeyPassword);
        }
        if( dataDir != null )
        {
            temp[i++] = "-dataDir";
            temp[i++] = dataDir;
        }
        if( keystorePath != null )
        {
            temp[i++] = "-keystore";
            temp[i++] = keystorePath;
        }
        if( storePassword != null )
        {
            temp[i++] = "-storepass";
            temp[i++] = new String(storePassword);
        }
        if( storeType != null )
        {
            temp[i++] = "-storetype";
            temp[i++] = storeType;
        }
        if( keyPassword != null )
        {
            temp[i++] = "-keypass";
            temp[i++] = new String(keyPassword);
        }
        if( proxyHost != null )
        {
            temp[i++] = "-proxyhost";
            temp[i++] = proxyHost;
        }
        if( proxyPort != null )
        {
            temp[i++] = "-proxyport";
            temp[i++] = proxyPort;
        }
        if( proxyUsername != null )
        {
            temp[i++] = "-proxyusername";
            temp[i++] = proxyUsername;
        }
        if( proxyPassword != null )
        {
            temp[i++] = "-proxypassword";
            temp[i++] = proxyPassword;
        }
        temp[i++] = "-suppress";
        temp[i++] = "1";
        temp[i++] = barFile;

        SecurityManager securityManager = replaceSecurityManager();
        try
        {
            BarSigner.main(temp);
        }
        catch (ExitException ee)
        {
            int status = Integer.parseInt( ee.getCodeText(), 10 );
            if (status != 0 )
            {
                clearSecrets();
                restoreSecurityManager(securityManager);
                System.exit(status);
            }
        }
        catch (Exception e)
        {
            clearSecrets();
            restoreSecurityManager(securityManager);
            System.exit(1);
        }
        finally
        {
            restoreSecurityManager(securityManager);
        }
    }

    /**
     * Prints the token's issue date from the application entry, then its expiry date and device
     * IDs from the debug-token entry, then runs BarSigner verification through invokeVerify. The
     * summary comes first, so a token that fails verification still shows its fields before the
     * process exits with BarSigner's status. The final success line is reached only when
     * verification returns normally.
     */
    void verifyAndPrint() throws Exception
    {
        BarFileReader reader = new BarFileReader(barFile);

        ManifestParser mp = reader.readManifest();
        SignatureEntry appEntry = mp.getApplicationEntry();
        SignatureEntry dtEntry = mp.getDebugTokenEntry();
        String issueDate = appEntry.getValue(SignatureEntry.Attribute.ISSUE_DATE);
        String expiryDate = dtEntry.getValue(SignatureEntry.Attribute.EXPIRY_DATE);
        String devices = dtEntry.getValue(SignatureEntry.Attribute.DEVICE_IDS);

        // The pattern expects a literal 'Z' followed by a time-zone field; appending "UTC" to the
        // manifest value fills that field, so a value ending in ":00Z" is parsed as ":00ZUTC" in
        // UTC.
        SimpleDateFormat  df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'Z");
        String reformatedIssueDate = null;
        String reformatedExpiryDate = null;
        boolean expired = false;
        try {
            Date currentDate = new Date();
            Date issued = df.parse(issueDate+"UTC");
            reformatedIssueDate = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG).format(issued);
            Date expires = df.parse(expiryDate+"UTC");
            reformatedExpiryDate = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG).format(expires);
            // Expired means the current time is strictly after the expiry instant.
            if (currentDate.after(expires)) {
                expired = true;
            }
        } catch (Exception e) { /* ignore */}
        System.out.println();
        System.out.println(
            MessageCatalog.getString("DebugTokenRequest.129")+reformatedIssueDate);
        if (expired) {
            System.out.println(
                MessageCatalog.getString("DebugTokenRequest.130")+reformatedExpiryDate+
                " "+MessageCatalog.getString("DebugTokenRequest.132"));
        } else {
            System.out.println(
                MessageCatalog.getString("DebugTokenRequest.130")+reformatedExpiryDate);
        }
        System.out.println(
            MessageCatalog.getString("DebugTokenRequest.134"));
        // The device list is split on commas, and each ID is printed on its own line, indented
        // four spaces.
        StringTokenizer st = new StringTokenizer( devices,",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            System.out.println(indent+token);
        }
        System.out.println();
        invokeVerify();
        System.out.println( MessageCatalog.getString("DebugTokenRequest.1")+
                            MessageCatalog.getString("DebugTokenRequest.136"));
    }

    /**
     * Runs BarPackager in this process to pack the given folder into barFile, trapping its exit
     * the same way as the BarSigner calls; a non-zero status or any other exception ends this
     * process.
     */
    void packageMetafolder( File metafolder ) throws Exception
    {
        String[] temp = new String[3];

        temp[0] = "-metafolder";
        temp[1] = metafolder.toString();
        temp[2] = barFile;

        SecurityManager securityManager = replaceSecurityManager();
        try
        {
            BarPackager.main(temp);
        }
        catch (ExitException ee)
        {
            int status = Integer.parseInt( ee.getCodeText(), 10 );
            if (status != 0 )
            {
                clearSecrets();
                restoreSecurityManager(securityManager);
                System.exit(status);
            }
        }
        catch (Exception e)
        {
            clearSecrets();
            restoreSecurityManager(securityManager);
            System.exit(1);
        }
        finally
        {
            restoreSecurityManager(securityManager);

        }
    }

    /**
     * Signs the BAR file twice with BarSigner from one shared argument array: first with suppress
     * level 1 and type PBDT, then with level 2 and the author alias. The array ends with four
     * fixed slots (the suppress flag, the level, the BAR file and the type), and the second run
     * edits these in place. A failure in either run deletes the BAR file, when its name ends in
     * .bar, before exiting.
     */
    void signWithBothTypes() throws Exception
    {
        int nparams = 0;

        if ( debug ) nparams++;
        if ( verbose ) nparams++;
        if ( csKeyPassword != null ) nparams += 2;
        if ( dataDir != null ) nparams += 2;
        if ( keystorePath != null ) nparams += 2;
        if ( storePassword != null ) nparams += 2;
        if ( storeType != null ) nparams += 2;
        if ( keyPassword != null ) nparams += 2;
        if ( proxyHost != null ) nparams += 2;
        if ( proxyPort != null ) nparams += 2;
        if ( proxyUsername != null ) nparams += 2;
        if ( proxyPassword != null ) nparams += 2;
        nparams++; // The -suppress flag.
        nparams++; // The 1 or 2 suppress level.
        nparams++; // The barfile name.
        nparams++; // "PBDT" or "author", as the case may be.

        String[] temp = new String[nparams];
        int i = 0;
        if ( debug ) temp[i++] = "-debug";
        if ( verbose ) temp[i++] = "-verbose";
        if ( csKeyPassword != null )
        {
            temp[i++] = "-cskpass";
            temp[i++] = new String(csKeyPassword);
        }
        if ( dataDir != null )
        {
            temp[i++] = "-dataDir";
            temp[i++] = dataDir;
        }
        if ( keystorePath != null )
        {
            temp[i++] = "-keystore";
            temp[i++] = keystorePath;
        }
        if ( storePassword != null )
        {
            temp[i++] = "-storepass";
            temp[i++] = new String(storePassword);
        }
        if ( storeType != null )
        {
            temp[i++] = "-storetype";
            temp[i++] = storeType;
        }
        if ( keyPassword != null )
        {
            temp[i++] = "-keypass";
            temp[i++] = new String(keyPassword);
        }
        if ( proxyHost != null )
        {
            temp[i++] = "-proxyhost";
            temp[i++] = proxyHost;
        }
        if ( proxyPort != null )
        {
            temp[i++] = "-proxyport";
            temp[i++] = proxyPort;
        }
        if ( proxyUsername != null )
        {
            temp[i++] = "-proxyusername";
            temp[i++] = proxyUsername;
        }
        if ( proxyPassword != null )
        {
            temp[i++] = "-proxypassword";
            temp[i++] = proxyPassword;
        }
        temp[i++] = "-suppress";
        temp[i++] = "1";
        temp[i++] = barFile;
        temp[i++] = PBDT_TYPE;

        SecurityManager securityManager = replaceSecurityManager();
        try
        {
            BarSigner.main(temp);
        }
        catch (ExitException ee)
        {
            int status = Integer.parseInt( ee.getCodeText(), 10 );
            // Each run's status is written to standard error, including a status of 0.
            System.err.println("status1 = "+status);
            if (status != 0 )
            {
                deleteBarFile();
                clearSecrets();
                restoreSecurityManager(securityManager);
                System.exit(status);
            }
        }
        catch (Exception e)
        {
            deleteBarFile();
            clearSecrets();
            restoreSecurityManager(securityManager);
            System.exit(1);
        }
        finally
        {
            restoreSecurityManager(securityManager);
        }
        // Now sign again using author type certificate.
        temp[i-1] = AUTHOR_ALIAS;
        // After the fill, i equals nparams, so the previous assignment put the author alias in the
        // last slot in place of PBDT. This one changes the suppress level, two slots earlier, from
        // 1 to 2; the BAR file name between them is unchanged.
        temp[i-1-2] = "2";
        // The first run's finally block already put the original manager back, so the value
        // returned here equals the saved securityManager and is not needed.
        replaceSecurityManager();
        try
        {
            BarSigner.main(temp);
        }
        catch (ExitException ee)
        {
            int status = Integer.parseInt( ee.getCodeText(), 10 );
            System.err.println("status2 = "+status);
            if (status != 0 )
            {
                deleteBarFile();
                clearSecrets();
                restoreSecurityManager(securityManager);
                System.exit(status);
            }
        }
        catch (Exception e)
        {
            deleteBarFile();
            clearSecrets();
            restoreSecurityManager(securityManager);
            System.exit(1);
        }
        finally
        {
            restoreSecurityManager(securityManager);
        }
    }

    /**
     * Deletes the output only when it is an existing regular file whose name ends in .bar.
     */
    void deleteBarFile()
    {
        deleteIfBar(new File(barFile));
    }

    /**
     * Creates the debug token in a fixed order. It reads the author's common name from the
     * keystore's "author" certificate and builds manifest text with fixed package fields plus the
     * collected device IDs. It writes that text as MANIFEST.MF in a fresh temporary folder, packs
     * the folder into barFile, removes the folder and signs the result twice. This order means
     * packaging sees a complete manifest and signing sees the packed file.
     */
    void createToken()
    throws Exception
    {
        String author;

        author = loadAuthorFromKeystore(
                    keystorePath, storeType,
                    storePassword, AUTHOR_ALIAS);
        // A null author ends the process before any file is written.
        if( author == null )
        {
            exitWithError( MessageCatalog.getString("DebugTokenRequest.150"));
        }

        StringBuffer temp = new StringBuffer();
        temp.append( "Archive-Manifest-Version: 1.2\n" );
        temp.append( "Archive-Created-By: Example DebugTokenRequest Tool 1.0\n" );
        temp.append( "\n" );
        temp.append( "Package-Author: "+author+"\n" );
        temp.append( "Package-Author-Id: 000000000000000000000000000\n" );
        temp.append( "Package-Name: debug.token\n" );
        temp.append( "Package-Id: 000000000000000000000000000\n" );
        temp.append( "Package-Version: 0.0.0.1\n" );
        temp.append( "Package-Version-Id: 000000000000000000000000000\n" );
        temp.append( "Package-Type: debug-token\n" );
        temp.append( "Package-Issue-Date: 2011-01-01T00:00:00Z\n" );
        temp.append( "\n" );
        temp.append( "Debug-Token-System-Actions: action\n" );
        temp.append( "Debug-Token-Expiry-Date: 2011-01-01T00:00:00Z\n" );
        // Device IDs are written as decimal BigInteger strings joined by commas, in the order they
        // were given. Example: -devicepin 50F2D211 -devicepin 50E92DDA gives
        // "Debug-Token-Device-Id: 1358090769,1357458906". toUpperCase has no effect on these digit
        // strings. The finished line, newline included, goes through ManifestParser.wrapLine
        // before it is appended.
        StringBuffer sb = new StringBuffer("Debug-Token-Device-Id: ");
        boolean first = true;
        for (Iterator it = deviceIds.iterator(); it.hasNext(); ) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append(((BigInteger)it.next()).toString().toUpperCase());
        }
        sb.append("\n");
        ManifestParser.wrapLine(sb);
        temp.append( sb );

        // The text is parsed back into a ManifestParser, and the parser's write, not the raw text,
        // produces the file; the text becomes bytes in the platform default charset.
        ManifestParser mp =
            new ManifestParser(new ByteArrayInputStream(temp.toString().getBytes()));

        // A null folder means mkdirs failed, and the tool exits before writing anything.
        File metafolder = createTempDir();
        if (metafolder == null) {
            exitWithError(MessageCatalog.getString("DebugTokenRequest.169"));
        }
        // The manifest goes directly inside the temporary folder, which is then handed to
        // BarPackager as the meta folder.
        File mfFile = new File(metafolder.toString()+File.separator+MANIFEST_FILE );
        FileOutputStream fos = null;
        try
        {
            fos = new FileOutputStream( mfFile );
            mp.write(fos);
        }
        catch( IOException e )
        {
            // A write failure exits naming the manifest path, printing the stack trace only with
            // -debug.
            exitWithException(
                MessageCatalog.getString("DebugTokenRequest.170")+mfFile.toString(),
                e );
        }
        finally
        {
            if( fos != null )
            {
                try { fos.close(); } catch( Exception e2 ) {}
            }
        }

        // Package the meta folder into a .bar file.
        File deviceTokenBar = new File(barFile);
        // An older .bar at the output path is removed first, so the existence check after
        // packaging reflects this run; a path that does not end in .bar is left in place.
        deleteIfBar(deviceTokenBar);
        packageMetafolder(metafolder);
        // Even when BarPackager returns status 0, a missing output file still stops the tool with
        // an error naming the BAR file.
        if (!deviceTokenBar.exists()) {
            exitWithError(MessageCatalog.getString("DebugTokenRequest.170")+barFile);
        }
        // The temporary folder is removed only after packaging has produced the BAR file.
        deleteRecursively(metafolder);
        signWithBothTypes();
        System.out.println(MessageCatalog.getString("DebugTokenRequest.1")+
                           MessageCatalog.getString("DebugTokenRequest.172"));
    }

    /**
     * Returns the CN of the certificate subject by reparsing the subject's string form with
     * X500Name; a parse failure gives null.
     */
    static String commonNameOf( X509Certificate cert )
    {
        try
        {
            return new X500Name( cert.getSubjectX500Principal().toString() ).
                                                            getCommonName();
        }
        catch( IOException e )
        {
            return null;
        }
    }

    /**
     * Finds the author's common name in a keystore. The file used is the given path; otherwise
     * author.p12 in BarSigner's local storage directory; otherwise, when that file is missing and
     * the home directory holds a .keystore file, that file, with a notice printed. Load and
     * certificate errors become RuntimeExceptions whose message is a catalog prefix followed by
     * the original message. That keeps the decrypt-failure phrase visible to run's check.
     */
    static String loadAuthorFromKeystore(
        String keystore, String storeType, char[] storePassword, String alias)
    {
        String keystoreFile;
        if( keystore != null )
        {
            keystoreFile = keystore;
        }
        else
        {
            // Without -keystore, this default path is tried first and kept even if neither it nor
            // the home-directory file exists, in which case loading fails below.
            keystoreFile = BarSigner.getLocalStorageDir()+File.separator+
                                     "author.p12";
            if( !new File(keystoreFile).isFile() )
            {
                // In lieu of the author.p12 file, if a "$HOME/.keystore" file
                // is found and no keystore was specified, then load the
                // author data from the default keystore.
                String defaultKeystore = System.getProperty( "user.home" )
                                          + File.separator + ".keystore";
                if( new File(defaultKeystore).isFile() )
                { 
                    // The notice is formatted with the home-directory keystore path and the
                    // missing author.p12 path.
                    System.out.println(MessageFormat.format(
                        MessageCatalog.getString("DebugTokenRequest.185")+
                        MessageCatalog.getString("DebugTokenRequest.186"),
                        defaultKeystore, keystoreFile));

                    keystoreFile = defaultKeystore;
                }
            }
        }

        // The store type comes from -storetype and is "pkcs12" unless changed; the password may be
        // null when only -cskpass was given.
        try
        {
            // Load the key store.
            KeyStore ks = KeyStore.getInstance( storeType );
            URL url;
            keystoreFile.replace( File.separatorChar, '/');
            // A value that already parses as a URL, such as one starting with file:, is opened as
            // given; a plain path like /home/u/author.p12 has no scheme, throws
            // MalformedURLException and is turned into a file URL.
            try
            {
                url = new URL(keystoreFile);
            }
            catch (MalformedURLException e)
            {
                url = new File(keystoreFile).toURI().toURL();
            }
            InputStream is = null;
            // The stream is closed in finally whether or not load succeeds; a load failure still
            // reaches the catch blocks below.
            try
            {
                is = url.openStream();
                ks.load( is, storePassword );
            }
            finally
            {
                if (is != null)
                {
                    is.close();
                }
            }

            // Find the author name in the certificate.
            X509Certificate x509 = (X509Certificate)ks.getCertificate( alias );
            // When no certificate is stored under the alias, the process ends through
            // exitWithMessage.
            if( x509 == null )
            {
                exitWithMessage( MessageCatalog.getString("DebugTokenRequest.177"));
            }

            return commonNameOf( x509 );

        }
        catch( IOException e )
        {
            throw new RuntimeException(
                        MessageCatalog.getString("DebugTokenRequest.178")+
                        e.getMessage());
        }
        catch( CertificateException e )
        {
            throw new RuntimeException(
                        MessageCatalog.getString("DebugTokenRequest.179")+
                        e.getMessage());
        }
        catch( NoSuchAlgorithmException e )
        {
            throw new RuntimeException(
                        MessageCatalog.getString("DebugTokenRequest.178")+
                        e.getMessage());
        }
        catch( KeyStoreException e )
        {
            throw new RuntimeException(
                        MessageCatalog.getString("DebugTokenRequest.181")+
                        e.getMessage());
        }
    }

    /**
     * Creates a directory with a unique random name in the system temporary
     * directory.
     * <p>
     * @return the created directory, or null if it could not be created
     */
    public static File createTempDir() {
        // Picks random UUID names under java.io.tmpdir until one does not exist, then creates it.
        // If mkdirs fails, for example because the same name appeared between the check and the
        // call, null is returned and the caller decides how to fail.
        File baseDir = new File(System.getProperty("java.io.tmpdir"));
        File tempDir;
        do {
            String u = UUID.randomUUID().toString();
            tempDir = new File(baseDir, u );
        } while (tempDir.exists());
        if (tempDir.mkdirs()) {
            return tempDir;
        }
        return null;
    }

    /**
     * Only an existing regular file whose name ends in ".bar" (case-sensitive) is deleted;
     * directories and other names are left alone, and the result of delete is not checked.
     */
    static void deleteIfBar( File file )
    {
        if( !file.exists() )
        {
            return;
        }
        if( file.isDirectory() )
        {
            return;
        }
        String fileName = file.getName();
        if( fileName.endsWith(".bar") )
        {
            file.delete();
        }
    }

    /**
     * Children are removed before their directory, because File.delete does not remove a non-empty
     * directory.
     */
    static void deleteRecursively( File file )
    {
        if( file.isDirectory() )
        {
            File[] list = file.listFiles();
            for( int i=0; i<list.length; i++ )
            {
                deleteRecursively( list[i] );
            }
        }
        file.delete();
    }

    /**
     * Error exits print the catalog's error prefix and the message to standard output, wipe
     * secrets, and end with status 1.
     */
    void exitWithError( String message )
    {
        System.out.println( MessageCatalog.getString("DebugTokenRequest.184")+
                            message );
        clearSecrets();
        System.exit(1);
    }

    /**
     * Static counterpart used by loadAuthorFromKeystore, which has no instance; it prints the same
     * prefix and exits with 1 without touching instance fields.
     */
    static void exitWithMessage( String message )
    {
        System.out.println(MessageCatalog.getString("DebugTokenRequest.184")+message);
        System.exit(1);
    }

    /**
     * Same as exitWithError, with the cause's stack trace added when -debug was given.
     */
    void exitWithException( String msg, Exception e )
    {
        System.out.println( MessageCatalog.getString("DebugTokenRequest.184")+
                            msg );
        if( debug )
        {
            e.printStackTrace();
        }
        clearSecrets();
        System.exit(1);
    }

    /**
     * Installs a new ExitTrapSecurityManager and returns the manager that was active before, for
     * restoreSecurityManager to put back afterwards.
     */
    public SecurityManager replaceSecurityManager()
    {
        SecurityManager s = System.getSecurityManager();
        System.setSecurityManager(new ExitTrapSecurityManager());
        return s;
    }

    public static void restoreSecurityManager(SecurityManager s)
    {
        System.setSecurityManager(s);
    }

    // Turns System.exit() calls of the invoked tools into ExitExceptions.
    private static class ExitTrapSecurityManager extends SecurityManager
    {
        /**
         * Both checkPermission overrides grant every permission, so installing this manager
         * restricts nothing except exits; that is also what lets restoreSecurityManager replace it
         * later.
         */
        @Override
        public void checkPermission(Permission p)
        {
        }

        @Override
        public void checkPermission(Permission p, Object o)
        {
        }

        @Override
        public void checkExit(int status)
        {
            // super.checkExit asks checkPermission for exit permission, which the override above
            // always grants.
            super.checkExit(status);
            // Status 2 is passed straight through. The manager is removed first, so the following
            // System.exit is not trapped again, and the JVM ends without returning to the caller's
            // catch blocks. Any other status, including 0, becomes an ExitException thrown out of
            // the tool's System.exit call.
            if (status == 2)
            {
                // Exit status 2 terminates the process immediately.
                System.setSecurityManager(null);
                System.exit(status);
            }
            else
            {
                throw new ExitException(status);
            }

        }
    }

    /**
     * As a SecurityException it is unchecked, so it unwinds out of the tool's main without being
     * declared and is caught by the invoke methods.
     */
    private static class ExitException extends SecurityException
    {
        public final int status;
        public ExitException(int status)
        {
            this.status = status;
        }

        public String getCodeText()
        {
            return Integer.toString(status);
        }
    }

    //-----------------------------------------------------------------------

    public final static String MANIFEST_FILE = "MANIFEST.MF";
    /**
     * Type argument for the first signing pass, and the type that DbFile must report as registered
     * before creation starts.
     */
    public final static String PBDT_TYPE = "PBDT";
    /**
     * Keystore alias read for the author name, and the type argument of the second signing pass.
     */
    public final static String AUTHOR_ALIAS = "author";

    /**
     * parseDeviceId checks these limits against the digits of the parsed value, not the input
     * text, so leading zeros do not count.
     */
    public static final int MAX_DECIMAL_DIGITS = 50; // maximum device ID length in decimal digits
    public static final int MAX_HEX_DIGITS = 48;     // maximum device ID length in hex digits

    /**
     * Prefix for each device ID line printed by verifyAndPrint.
     */
    public final static String indent = "    ";

    // keystore and output options
    String keystorePath;
    char[] storePassword;
    /**
     * Defaults to "pkcs12", so KeyStore.getInstance and the verify and sign argument lists always
     * have a store type.
     */
    String storeType = "pkcs12";
    char[] keyPassword;
    String barFile;
    /**
     * Starts empty rather than null, so parseArgs can grow it and invokeRegister can read its
     * length without checks.
     */
    String[] extraArgs = new String[0];

    // other command-line options
    boolean verify=false; // Debug Token Request(default)
    boolean verbose=false;
    boolean debug=false;
    char[] csKeyPassword;
    boolean register=false; // Used to register a CSJ file.
    char[] csjPin;
    /**
     * Static, unlike the other options, so its value is shared across instances.
     */
    static String dataDir;
    /**
     * Holds BigInteger values in the order the options gave them; run creates it before parsing.
     */
    Vector deviceIds;
    
    // convenience variables
    String[] reservedArgs;

    // proxy options
    String proxyHost;
    /**
     * Proxy values are checked only for presence in parseArgs and passed through as text to
     * BarSigner; the port is not checked to be a number.
     */
    String proxyPort;
    String proxyUsername;
    String proxyPassword;
}
