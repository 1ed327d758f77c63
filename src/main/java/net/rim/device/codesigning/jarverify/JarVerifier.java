/*
 * Verifies a signed archive while its entries are read in order. Each entry is wrapped in a
 * VerifyingInputStream, which calls beginEntry, streams every byte through writeByte or
 * writeBytes, and sends -1 at the end to run processEntry. Leading META-INF signature files are
 * buffered and parsed into SignatureBlock objects that check the manifest digests. The first other
 * entry calls finishVerification, after which each entry's bytes go to its EntryReader, which
 * resolves its signers when the entry ends. The query methods read the name lists and signer map
 * built along the way.
 */
package net.rim.device.codesigning.jarverify;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;

import net.rim.device.codesigning.archive.jar.signature.ByteArchive;
import net.rim.device.codesigning.archive.jar.signature.EntryReader;
import net.rim.device.codesigning.archive.jar.signature.SignatureBlock;
import sun.security.pkcs.ParsingException;
import sun.security.util.Debug;

/**
 * <h1>JarVerifier</h1>
 * This class handles verification of a signed JAR ZIP file.
 *
 */
class JarVerifier {
    /**
     * Null when jar debugging is off, hence the null check before each log call.
     */
    static final Debug debugLog = Debug.getInstance("jar");

    /* a reference to the code signers */
    private Hashtable signerMap;

    /*
     * Digests of the entries described in the manifest, keyed by entry name.
     */
    private Hashtable entryDigests;

    /*
     * Names of the entries that are reported as signed.
     */
    private ArrayList trustedNames;

    /*
     * Names of the entries specified in the manifest.
     */
    private ArrayList sectionNames;

    /*
     * Names of the entries that are reported as pending.
     */
    private ArrayList pendingNames;

    /*
     * Names of the unsigned entries.
     */
    private ArrayList unsignedNames;

    /*
     * List of digest algorithms specified in the manifest.
     */
    private ArrayList digestAlgs;

    /*
     * Names of the entries that are already checked
     */
    private ArrayList checkedNames;

    /*
     * Contents of the signature files, keyed by their base name.
     */
    private Hashtable sigFileBytes;

    /*
     * A ArrayList of pending SignatureBlock instances. Each such object is
     * verified as soon as a corresponding signature file is processed.
     */
    private ArrayList pendingBlocks;

    /*
     * Shared list handed to every SignatureBlock, created on first use.
     */
    private ArrayList signatureBlocks;

    /*
     * Are we buffering a signature-related META-INF entry?
     */
    private boolean inBlock;

    /*
     * Are we still processing the META-INF entries?
     */
    private boolean processingManifest;

    /*
     * Whether any manifest entries were left unverified
     */
    private boolean hasUnsignedEntries;
    
    /**
     * Collects the bytes of the signature file or block being read while inBlock is set; it is
     * reset at the start of each one.
     */
    private ByteArrayOutputStream blockBuffer;
    /**
     * Built once from archiveBytes when the first signature block is parsed, then shared by all
     * blocks.
     */
    private ByteArchive archiveCache;
    
    /**
     * Set to null once archiveCache has been built from it.
     */
    byte[] archiveBytes = null;

    /*
     * Constructs a new JarVerifier instance
     */
    public JarVerifier(byte[] archiveBytes) {
    	// Until finishVerification runs, isFullySigned reports false.
    	this.inBlock = false;
    	this.processingManifest = true;
    	this.hasUnsignedEntries = true;
    	
        this.archiveBytes = archiveBytes;
        entryDigests = new Hashtable();
        sectionNames = new ArrayList();
        unsignedNames = new ArrayList();
        digestAlgs = new ArrayList();
        signerMap = new Hashtable();
        trustedNames = new ArrayList();
        pendingNames = new ArrayList();
        checkedNames = new ArrayList();
        sigFileBytes = new Hashtable(11);
        pendingBlocks = new ArrayList();
        blockBuffer = new ByteArrayOutputStream();
    }

	public void beginEntry(ArchiveEntry entry, EntryReader reader) throws IOException {
        if (entry == null) {
        	return;
        }

        if (debugLog != null) {
            debugLog.println("beginEntry " + entry.getName());
        }

        String name = entry.getName();

        // Are we processing the manifest?
        if (processingManifest) {
        	// Uppercasing with Locale.ENGLISH keeps the match independent of the default locale;
        	// the original name is kept for the lookups further down.
        	String nameUC = name.toUpperCase(Locale.ENGLISH);
        	if (nameUC.startsWith("META-INF/") || nameUC.startsWith("/META-INF/")) {
                if (entry.isDirectory()) {
                	reader.begin(null, entry);
                	return;
                }

                // Signature files switch writeByte and writeBytes to buffering, while other
                // META-INF files return without reader.begin being called.
                if (SignatureBlock.isSignatureFile(nameUC)) {
                	inBlock = true;
                	blockBuffer.reset();
                	reader.begin(null, entry);
                }
            
        		return;
        	}
        }

        // The first entry outside META-INF ends the signature phase, so all signature files must
        // come before any other entry; later META-INF names are treated as ordinary entries.
        if (processingManifest) {
            // We reached the end of the manifest
        	finishVerification();
        }

        // an inline file entry
        if (entry.isDirectory()) {
        	reader.begin(null, entry);
        	return;
        }
        
        // "./a/b" and "/a/b" both become "a/b" so they match manifest names, and ".//a" loses both
        // prefixes.
        if(name.startsWith("./")) {
            name = name.substring(2);
        }
        if(name.startsWith("/")) {
            name = name.substring(1);
        }

        // check whether this name is known
        if ((entryDigests.get(name) != null)
        	|| sectionNames.contains(name) 
        	|| unsignedNames.contains(name)) {

        	// The normalized name is passed only if it appears in entryDigests, sectionNames or
        	// unsignedNames; any other entry is begun with a null name.
        	reader.begin(name, entry);
        } else {
        	reader.begin(null, entry);
        }
    }
    
    /**
     * A value of -1 marks the end of the entry rather than a data byte.
     */
    public void writeByte(int value, EntryReader reader) throws IOException {
    	if (value != -1) {
    		if (inBlock) {
    			blockBuffer.write(value);
    		} else {
    			reader.write((byte)value);
    		}
    	} else {
    		processEntry(reader);
    	}
    }

    /**
     * Only nread bytes are passed on, since a read may fill less than len.
     */
    public void writeBytes(int nread, byte[] b, int off, int len, EntryReader reader) throws IOException {
    	if (nread != -1) {
    		if (inBlock) {
    			blockBuffer.write(b, off, nread);
    		} else {
    			reader.write(b, off, nread);
    		}
    	} else {
    		processEntry(reader);
    	}
    }

    private void processEntry(EntryReader reader) throws IOException {
    	if (inBlock) {
        	try {
                // Cleared first so the next entry's bytes are not buffered even if parsing below
                // throws.
                inBlock = false;

                if (debugLog != null) {
                    debugLog.println("processEntry: processing block");
                }

                ArchiveEntry entry = reader.getEntry();
                String name = entry.getName().toUpperCase(Locale.ENGLISH);
                if (name.endsWith(".SF")) {
                    // "META-INF/CERT.SF" gives the key "META-INF/CERT", the same base that a block
                    // such as "META-INF/CERT.RSA" gets from the lastIndexOf split below.
                    String key = name.substring(0, name.length() - 3);
                    byte[] sf = blockBuffer.toByteArray();

                    sigFileBytes.put(key, sf);

                    // see if we have already parsed one or more SignatureBlock
                    // instances that depend on this signature file.
                    Iterator itr = pendingBlocks.iterator();

                    // Blocks read before their signature file wait in pendingBlocks and are
                    // verified here once that file arrives.
                    while (itr.hasNext()) {
                        SignatureBlock signatureBlock = (SignatureBlock)itr.next();

                        if (signatureBlock.matchesBase(key)) {
                            if (debugLog != null) {
                                debugLog.println("processEntry: processing pending block");
                            }

                            signatureBlock.setSigFile(sf);
                            signatureBlock.verify(entryDigests, sectionNames, unsignedNames, digestAlgs);
                        }
                    }
                    
                    return;
                }

                String key = name.substring(0, name.lastIndexOf("."));

                if (signatureBlocks == null) {
                    signatureBlocks= new ArrayList();
                }

                // Creation is checked again under a lock on the byte array, and archiveBytes is
                // dropped afterwards so only the ByteArchive holds the data.
                if (archiveCache == null) { // prevents multiple creations
                	synchronized(archiveBytes) {
                		if (archiveCache == null) {
                			archiveCache = new ByteArchive(archiveBytes);
                			archiveBytes = null;
                		}
                	}
                }

                // Created SignatureBlock and parsed its content
                SignatureBlock signatureBlock = new SignatureBlock(signatureBlocks,
                		archiveCache, name, blockBuffer.toByteArray());
                // A block that needs its signature file either takes it from sigFileBytes or is
                // parked until processEntry sees that .SF entry.
                if (signatureBlock.isArchiveNeeded()) {
                    byte[] sfBytes = (byte[])sigFileBytes.get(key);
                    if (sfBytes == null) {
                        if (debugLog != null) {
                            debugLog.println("adding pending block");
                        }
                        pendingBlocks.add(signatureBlock);
                        return;
                    }

                    signatureBlock.setSigFile(sfBytes);
                }

                signatureBlock.verify(entryDigests, sectionNames, unsignedNames, digestAlgs);
            } catch (ParsingException pe) {
                if (debugLog != null) {
                    debugLog.println("processEntry caught: " + pe);
                }
            } catch (IOException ioe) {
                if (debugLog != null) {
                    debugLog.println("processEntry caught: " + ioe);
                }
            } catch (SignatureException se) {
                if (debugLog != null) {
                    debugLog.println("processEntry caught: " + se);
                }
            } catch (NoSuchAlgorithmException nsae) {
                if (debugLog != null) {
                    debugLog.println("processEntry caught: " + nsae);
                }
            } catch (CertificateException ce) {
                if (debugLog != null) {
                    debugLog.println("processEntry caught: " + ce);
                }
            }

            return;
        }

        // For an ordinary entry, signers are resolved once per ArchiveEntry when the end signal
        // arrives, and its certificates are derived from them.
        ArchiveEntry entry = reader.getEntry();
        if (entry != null) {
            if (entry.signers == null) {
            	entry.signers = reader.resolveSigners(signerMap, entryDigests, trustedNames,
            			sectionNames, pendingNames, unsignedNames, checkedNames, digestAlgs);
                entry.certificates = toCertificates(entry.signers);
            }
        }

    }

    public Certificate[] getCertificates(String name) {
        return toCertificates(getSigners(name));
    }

    /**
     * Returns the code signers for given entryName.
     *
     * @param entryName the name of the entry. This name should be a fully
     *        qualified entry name, as specified in the JAR file entry.
     */
    public CodeSigner[] getSigners(String entryName) {
        // Returns null when nothing is stored under exactly that name; no "./" or "/" stripping is
        // applied here.
        return (CodeSigner[])signerMap.get(entryName);
    }

    public boolean isSigned(String name) {
        return trustedNames.contains(name);
    }
    
    public boolean isPending(String name) {
    	return pendingNames.contains(name);
    }
    
    public boolean isChecked(String name) {
    	return checkedNames.contains(name);
    }

    /**
     * Concatenates the certificate paths of all signers, in signer order, into one array; a null
     * input gives null.
     */
    private static Certificate[] toCertificates(CodeSigner[] codeSigners) {
        if (codeSigners != null) {
            // Get all the code signing certificates
            ArrayList signerCertList = new ArrayList();

            for (int m = 0; m < codeSigners.length; m++) {
                signerCertList.addAll(codeSigners[m].getSignerCertPath().getCertificates());
            }

            return (Certificate[])signerCertList.toArray(new Certificate[signerCertList.size()]);
        } else {
            return null;
        }
    }

    boolean isFullySigned() {
        return !hasUnsignedEntries;
    }
    
    /**
     * Runs once the signature phase ends, normally from beginEntry. The manifest's value in
     * entryDigests is a list of CodeSigner objects, which becomes its signerMap array.
     */
    void finishVerification() {
        processingManifest = false;
        // The manifest's signers move out of entryDigests like any entry's, so its verdict can be read.
        ArrayList manifestSigners = (ArrayList)entryDigests.remove(ByteArchive.MANIFEST_NAME);
        if (manifestSigners != null) {
            signerMap.put(ByteArchive.MANIFEST_NAME,
                    manifestSigners.toArray(new CodeSigner[manifestSigners.size()]));
            trustedNames.add(ByteArchive.MANIFEST_NAME);
        }
        // Any name still in entryDigests, sectionNames or unsignedNames at this point leaves the
        // archive marked as not fully signed.
        hasUnsignedEntries = !entryDigests.isEmpty() || !sectionNames.isEmpty() || !unsignedNames.isEmpty();
        
        // Releases the signature-phase state. inBlock is only set while processingManifest is
        // true, so processEntry no longer touches these fields.
        blockBuffer = null;
        sigFileBytes = null;
        pendingBlocks = null;
        signatureBlocks = null;
        archiveCache = null;
    }
    
    /**
     * Feeds each byte read from the entry's data to the verifier and stops at the entry's declared
     * size. At that point it sends -1, so processEntry runs when the last byte is consumed.
     */
    static class VerifyingInputStream extends InputStream {
    	
    	private InputStream source;
    	private JarVerifier verifier;
    	private EntryReader reader;
    	private long remaining;
    	
    	VerifyingInputStream(ManifestParser manParser, 
    			ArchiveEntry entry, InputStream inpStream, 
    			JarVerifier verifier) throws IOException {
    		
    		source = inpStream;
    		this.verifier = verifier;
    		reader = new EntryReader(manParser);
    		verifier.beginEntry(entry, reader);
    		remaining = entry.getSize();
    		// A zero-size entry is finished at once, since no read would ever reach the end
    		// signal.
    		if (remaining == 0) {
    			verifier.writeByte(-1, reader);
    		}
    	}

		public int read() throws IOException {
			if (remaining > 0) {
				int value = source.read();
				verifier.writeByte(value, reader);
				
				if (--remaining == 0) {
					verifier.writeByte(-1, reader);
				}
				
				return value;
				
			} else {
				return -1;
			}
		}
		
		public int read(byte b[], int off, int len) throws IOException {
			// Clamps the request to the bytes left in the entry: with 10 left and len 4096, len
			// becomes 10, so the read never goes past the entry's size.
			if ((remaining > 0) && (remaining < len)) {
				len = (int)remaining;
			}
				
			if (remaining > 0) {
				int nread = source.read(b, off, len);
				// The verifier sees the bytes before they are returned to the caller.
				verifier.writeBytes(nread, b, off, len, reader);
				
				remaining -= nread;
				if (remaining == 0) {
					verifier.writeBytes(-1, b, off, len, reader);
				}
				
				return nread;
				
			} else {
				return -1;
			}
		}

		public void close() throws IOException {
			if (this.source != null) {
				source.close();
			}

			this.source = null;
			this.reader = null;
			this.verifier = null;
		}
		
        public int available() throws IOException {
            return source.available();
        }			
    }
}
