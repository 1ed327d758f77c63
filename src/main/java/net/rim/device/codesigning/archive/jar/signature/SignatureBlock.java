/*
 * Checks one PKCS#7 signature block of an archive and, when it passes, records its signers against
 * the manifest and against every asset the manifest lists. The caller builds the block from its
 * bytes, supplies the matching signature file through setSigFile (isArchiveNeeded stays true until
 * then), and only then calls verify, passing tables shared by all blocks of the archive. The
 * signers list is shared too, so getSigner returns one CodeSigner for each distinct certificate
 * path.
 */
package net.rim.device.codesigning.archive.jar.signature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.CodeSigner;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import net.rim.device.codesigning.jarverify.ManifestParser;
import net.rim.device.codesigning.jarverify.SignatureEntry;
import sun.security.pkcs.PKCS7;
import sun.security.pkcs.SignerInfo;

/**
 * A PKCS#7 signature block (META-INF/NAME.EC) over its signature file (META-INF/NAME.SF), which
 * holds the digest of the manifest.
 */
public class SignatureBlock {
    /*
     * The code signers made so far, shared by the blocks of one archive, so that one certificate
     * chain gives one CodeSigner.
     */
    private ArrayList signers;
    private ByteArchive archive;
    private String name;
    private PKCS7 block;
    private byte[] sigFile;

    public SignatureBlock(ArrayList signers, ByteArchive archive, String name, byte[] bytes) throws IOException {
        this.signers = signers;
        this.archive = archive;
        this.name = name;
        this.block = new PKCS7(bytes);
    }

    public static boolean isSignatureFile(String name) {
        // The suffix check is case-sensitive, so a lower-case ".sf" name is not taken.
        return name.endsWith(".SF") || name.endsWith(".EC");
    }

    public boolean isArchiveNeeded() {
        return sigFile == null;
    }

    public boolean matchesBase(String key) {
        // Drops the last extension before comparing, e.g. "META-INF/A.EC" gives "META-INF/A",
        // which pairs the block with "META-INF/A.SF"; a name without a dot throws
        // StringIndexOutOfBoundsException.
        return name.substring(0, name.lastIndexOf('.')).equals(key);
    }

    public void setSigFile(byte[] sigFile) {
        this.sigFile = sigFile;
    }

    /**
     * Checks the block over the signature file and the signature file's digest of the manifest;
     * then records the block's signers for the manifest and for every asset it lists.
     */
    public void verify(Hashtable entryDigests, ArrayList sectionNames, ArrayList unsignedNames, ArrayList digestAlgs)
            throws IOException, SignatureException, NoSuchAlgorithmException, CertificateException {
        // sigFile must already be set; a null result means no signer info verified over these
        // bytes.
        SignerInfo[] infos = block.verify(sigFile);
        if (infos == null) {
            throw new SignatureException(name + " does not verify over its signature file");
        }
        ManifestParser sf = new ManifestParser(new ByteArrayInputStream(sigFile));
        // Only the first section of the signature file is read; an empty file gives null, which
        // fails the comparison below.
        String digest = sf.getEntries().isEmpty() ? null
                : ((SignatureEntry)sf.getEntries().get(0)).getValue(SignatureEntry.Attribute.MANIFEST_DIGEST);
        if (!archive.getManifestDigest().equals(digest)) {
            throw new SignatureException(name + " was made for another manifest");
        }

        // Each signer info of the block is handled separately, so a block with two signers lists
        // both against every name.
        for (int i = 0; i < infos.length; i++) {
            // The chain becomes a CertPath, and getSigner turns equal paths into the same shared
            // CodeSigner.
            CodeSigner signer = getSigner(CertificateFactory.getInstance("X.509").generateCertPath(
                    infos[i].getCertificateChain(block)));
            // The manifest is recorded too, so callers can ask for its signers by MANIFEST_NAME.
            addSigner(entryDigests, ByteArchive.MANIFEST_NAME, signer);
            for (Enumeration assets = archive.getAssetDigests().keys(); assets.hasMoreElements(); ) {
                String asset = (String)assets.nextElement();
                addSigner(entryDigests, asset, signer);
                if (!sectionNames.contains(asset)) {
                    sectionNames.add(asset);
                }
                // This runs only inside the asset loop, so a manifest that lists no assets leaves
                // digestAlgs unchanged.
                if (!digestAlgs.contains(ByteArchive.DIGEST_ALGORITHM)) {
                    digestAlgs.add(ByteArchive.DIGEST_ALGORITHM);
                }
            }
        }
    }

    private CodeSigner getSigner(CertPath path) {
        for (int i = 0; i < signers.size(); i++) {
            CodeSigner signer = (CodeSigner)signers.get(i);
            // CertPath equality compares the type and the certificate list, so the same chain
            // taken from another block matches here.
            if (signer.getSignerCertPath().equals(path)) {
                return signer;
            }
        }
        // New signers carry no timestamp.
        CodeSigner signer = new CodeSigner(path, null);
        signers.add(signer);
        return signer;
    }

    private static void addSigner(Hashtable entryDigests, String name, CodeSigner signer) {
        ArrayList list = (ArrayList)entryDigests.get(name);
        if (list == null) {
            list = new ArrayList();
            entryDigests.put(name, list);
        }
        // Each signer appears at most once per name, even when several blocks or signer infos
        // carry the same chain.
        if (!list.contains(signer)) {
            list.add(signer);
        }
    }
}
