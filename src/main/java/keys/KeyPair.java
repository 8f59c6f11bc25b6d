/*
 * Models one SSH key pair as a private key file named after its identity plus a ".pub" public key
 * file, kept in either a per-user or a shared directory, and publishes its state as bound JGoodies
 * properties. The loading constructor reads the private key through JSch and fills in the type and
 * public key text, while the directory constructor prepares an unsaved pair that create() later
 * generates and writes. setIdentity and setShared move an existing pair on disk by copying and
 * then deleting, and report failures to error listeners and as veto exceptions. After generation
 * or a passphrase check the JSch key is reloaded from its file, so later calls see the key in its
 * stored, possibly encrypted, form.
 */
package keys;

import solrafen.frameworks.util.ErrorListener;
import solrafen.frameworks.util.ErrorSupport;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.ProcessUtils;
import solrafen.frameworks.util.StringUtils;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jgoodies.binding.beans.Model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import resources.Environment;

public class KeyPair extends Model implements Comparable<KeyPair>
{
    private static final Logger LOGGER             = LoggerFactory.getLogger(KeyPair.class);
    /**
     * Property names for change events; the setters fire matching string literals rather than
     * these constants, so listeners registered by constant depend on the two staying equal.
     */
    public static final String  PROPERTY_EXISTS    = "exists";
    public static final String  PROPERTY_IDENTITY  = "identity";
    public static final String  PROPERTY_PASSPHRASE = "passphrase";
    public static final String  PROPERTY_PUBLIC_KEY = "publicKey";
    public static final String  PROPERTY_SHARED    = "shared";
    public static final String  PROPERTY_SHARED_WRITABLE = "sharedWritable";
    public static final String  PROPERTY_TYPE      = "type";
    public static final String  PROPERTY_WILL_DELETE = "willDelete";
    /**
     * Suffix appended to an identity to name the public key file, and stripped from new identities
     * in setIdentity.
     */
    private static final String PUBLIC_KEY_EXTENSION = ".pub";

    private static final long   serialVersionUID   = -36764900650673050L;

    /**
     * Maximum supported field length for the identity field.
     */
    public static final int     IDENTITY_MAX_LENGTH = 50;

    /**
     * Ensures the private key is readable only by the current user.
     *
     * <pre>
     * LINUX  : chmod(1)
     * WINDOWS: cacls(1)
     * </pre>
     *
     * @param pPrivateKeyFile
     */
    private static void ensurePrivateKeyMode(final File pPrivateKeyFile) throws IOException
    {
        // Any exception other than IOException, for example an interruption while waiting for the
        // command, is wrapped in an IOException naming the file, with the original as its cause,
        // so callers handle a single exception type.
        try {
            Process exec = null;

            // Mode 600 leaves read and write access to the owner only.
            if(MiscUtils.isLinux() || MiscUtils.isMac()) {
                exec = ProcessUtils.execProcess(new String[] { "chmod", "600", pPrivateKeyFile.getAbsolutePath() }, null);
            } else if(MiscUtils.isWindows()) {
                // command to change permissions with cacls:
                // cacls "c:\some folder\any.key" /E /R "Everyone" "BUILTIN\Users"
                exec = ProcessUtils.execProcess(new String[] { "cacls", pPrivateKeyFile.getAbsolutePath(), "/E", "/R", "Everyone", "BUILTIN\\Users" }, null);
            }

            // Blocks until the command ends; the exit code is only logged, so a nonzero result
            // does not raise an exception.
            final int result = exec.waitFor();

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Changing permissions for private key <" + pPrivateKeyFile + "> returned: " + result);
            }
        } catch(final Exception e) {
            if(e instanceof IOException) {
                throw (IOException)e;
            }

            final IOException io = new IOException("Unable to change Permission for: " + pPrivateKeyFile);
            io.initCause(e);
            throw io;
        }
    }

    /**
     * Builds the "user@host" comment written into generated public key files, e.g. user "dev" on
     * host "host1" gives "dev@host1"; the host part falls back to "localhost" when the local name
     * cannot be resolved.
     */
    private static String getDefaultComment()
    {
        String hostname = "localhost";

        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch(final UnknownHostException e) {
            // fall back to "localhost"
        }

        return System.getProperty("user.name") + "@" + hostname;
    }

    /**
     * For example, identity "id_rsa" gives "id_rsa.pub"; the result is a bare name that callers
     * resolve against a directory.
     */
    public static String getPublicKeyFileName(final String identity)
    {
        return identity + PUBLIC_KEY_EXTENSION;
    }

    private final ErrorSupport       errorSupport = new ErrorSupport();
    /**
     * True once the key files are on disk; it decides whether setIdentity and setShared move files
     * or only recompute paths, and whether create() does anything.
     */
    private boolean                  exists;
    private String                   identity;
    /**
     * Single JSch instance used for every load and generation of jschKey.
     */
    private final JSch               jsch         = new JSch();
    /**
     * Stays null until the loading constructor or create() sets it, so isEncrypted, decrypt and
     * isPassphrase need one of those to have run first.
     */
    private com.jcraft.jsch.KeyPair  jschKey      = null;
    /**
     * An empty passphrase makes create() write the private key unencrypted.
     */
    private String                   passphrase   = "";
    private File                     privateKeyFile;
    private String                   publicKey;
    private File                     publicKeyFile;
    private boolean                  shared;
    private File                     sharedDir;
    /**
     * Computed only when setSharedDir receives a non-null directory; otherwise it keeps its
     * default of false.
     */
    private boolean                  sharedDirWritable;
    /**
     * Algorithm and size used by create(); the loading constructor replaces it with the type read
     * from the key.
     */
    private KeyTypeE                 type          = KeyTypeE.UNKNOWN;
    private File                     userDir;
    private boolean                  willDelete    = false;

    /**
     * Creates an empty KeyPair.
     */
    public KeyPair()
    {
    }

    /**
     * Creates a key pair for a not yet existing file. This key pair can be
     * persisted by calling create() on this object.
     *
     * @param userDir
     * @param sharedDir
     */
    public KeyPair(final File userDir, final File sharedDir)
    {
        // Identity starts empty and exists false; the file fields stay null until setIdentity
        // assigns paths, which create() relies on.
        init("", userDir, sharedDir, false, false);
    }

    /**
     * Creates a key pair with an existing identity.
     *
     * @param identity
     * @param userDir
     * @param sharedDir
     * @param shared
     * @throws IOException
     * @throws JSchException
     */
    public KeyPair(final String identity, final File userDir, final File sharedDir, final boolean shared)
            throws IOException, JSchException
    {
        init(identity, userDir, sharedDir, shared, true);

        // The shared flag alone picks which directory holds both files.
        final File dir = shared ? sharedDir : userDir;

        this.privateKeyFile = new File(dir, identity);
        this.publicKeyFile = new File(dir, getPublicKeyFileName(identity));

        // A file that is not a key surfaces as a JSchException, which callers such as KeyPairList
        // treat as an invalid key and skip.
        this.jschKey = com.jcraft.jsch.KeyPair.load(this.jsch, this.privateKeyFile.getAbsolutePath());

        if(this.jschKey == null) {
            throw new IOException("No key found for " + identity);
        }

        // Maps JSch's key type code to KeyTypeE before the public key text is derived.
        setType(KeyTypeE.fromType(this.jschKey.getKeyType()));
        // Fills publicKey and writes a missing ".pub" file when the loaded key exposes its public
        // part.
        retrievePublicKey();
    }

    public void addErrorListener(final ErrorListener l)
    {
        this.errorSupport.addErrorListener(l);
    }

    @Override
    public int compareTo(final KeyPair k)
    {
        // Orders first by identity through a case-insensitive collator, then by the shared flag,
        // then by private key file content; for two keys with the same identity, the user key
        // sorts before the shared one because rv becomes -1.
        int rv = StringUtils.getCaseInsensitiveCollator().compare(getIdentity(), k.getIdentity());

        if(rv == 0) {
            rv = isShared() == k.isShared() ? 0 : (isShared() ? 1 : -1);
        }

        if(rv == 0) {
            try {
                final String sb1 = FileUtils.readFileToString(getPrivateKeyFile());
                final String sb2 = FileUtils.readFileToString(k.getPrivateKeyFile());

                // rv is 0 here, so this simply takes the text comparison of the two files; a read
                // failure only logs and leaves 0.
                rv += sb1.compareTo(sb2);
            } catch(final Exception e) {
                LOGGER.warn("Error reading private key: " + e);
            }
        }

        return rv;
    }

    /**
     * This function copy the key to user folder making it is editable mode.
     *
     * @return the copied key pair
     * @throws IOException
     * @throws JSchException
     */
    public KeyPair copyKeyToUserFolder() throws IOException, JSchException
    {
        // Get the paths
        final String userSshKeysFolder = Environment.getUserSshKeyDirPath();
        final File originalSshPrivateKeyFile = getPrivateKeyFile();
        // The copy keeps the identity as its file name inside the user key directory; an existing
        // file there aborts with a localized error, so a user key is never overwritten.
        final File userSshPrivateKeyFile = new File(solrafen.frameworks.util.FileUtils.unixPathFromParts(new String[] { userSshKeysFolder,
                                                                                        getIdentity() }));

        // If key already exists, we can't copy it.
        if(userSshPrivateKeyFile.exists()) {
            throw new IOException(Messages.getMessage("KeyPair.already-exist.error", userSshPrivateKeyFile.getName()));
        }

        LOGGER.trace("Copying key from: " + originalSshPrivateKeyFile.getCanonicalPath() + "to: " + userSshPrivateKeyFile.getCanonicalPath());

        // Copy both files:
        final File originalSshPublicKeyFile = getPublicKeyFile();
        final File userSshPublicKeyFile = new File(solrafen.frameworks.util.FileUtils.unixPathFromParts(new String[] { userSshKeysFolder,
                                                                                       getIdentity() + KeyPair.PUBLIC_KEY_EXTENSION }));

        // Copies the public file when the source has one; otherwise a stale target ".pub" is
        // removed so the loading constructor regenerates it from the copied private key.
        if(originalSshPublicKeyFile.exists()) {
            FileUtils.copyFile(originalSshPublicKeyFile, userSshPublicKeyFile);
        } else if(userSshPublicKeyFile.exists()) {
            if(!userSshPublicKeyFile.delete()) {
                throw new IOException(Messages.getMessage("KeyPairListPM.importing-key.public-not-removed",
                                                          userSshPublicKeyFile.getName()));
            }
        }

        // The private key is copied after the public one and then restricted to the owner before
        // it is loaded.
        FileUtils.copyFile(originalSshPrivateKeyFile, userSshPrivateKeyFile);

        ensurePrivateKeyMode(userSshPrivateKeyFile);

        final File sourceKeyDir = new File(userSshKeysFolder);
        final File sharedDir = new File(Environment.getSshKeyDirPath());

        // Returns a new non-shared KeyPair loaded from the copy; this object keeps pointing at the
        // original files.
        return new KeyPair(getIdentity(), sourceKeyDir, sharedDir, false);
    }

    public void create() throws IOException, JSchException
    {
        // An existing pair is left untouched and only logged, so repeated calls are harmless.
        if(this.exists) {
            KeyPair.LOGGER.info("Key already exists");
            return;
        }

        // Refuses to overwrite a file that exists on disk even though this object does not know
        // about it.
        if(this.privateKeyFile.exists()) {
            throw new IOException("Key " + this.privateKeyFile.getAbsolutePath() + " already exists");
        }

        // Generates with the algorithm and size taken from the current KeyTypeE.
        this.jschKey = com.jcraft.jsch.KeyPair.genKeyPair(this.jsch, this.type.getType(), this.type.getSize());

        if(this.passphrase.length() > 0) {
            this.jschKey.setPassphrase(this.passphrase);
        }

        this.jschKey.writePrivateKey(this.privateKeyFile.getAbsolutePath());

        // Only user keys get the owner-only permission change; shared keys keep the permissions
        // the write produced.
        if(!this.shared) {
            ensurePrivateKeyMode(this.privateKeyFile);
        }

        // The file gets the "user@host" comment, while the publicKey property below is written
        // with an empty comment, so the two texts can differ in their trailing comment.
        this.jschKey.writePublicKey(this.publicKeyFile.getAbsolutePath(), KeyPair.getDefaultComment());

        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        this.jschKey.writePublicKey(byteStream, "");
        setPublicKey(new String(byteStream.toByteArray()));
        KeyPair.LOGGER.info("Generated key pair " + this.identity + " with finger print: " + this.jschKey.getFingerPrint());

        // Disposing and reloading from disk leaves jschKey in its stored form, encrypted when a
        // passphrase was set.
        this.jschKey.dispose();
        this.jschKey = com.jcraft.jsch.KeyPair.load(this.jsch, this.privateKeyFile.getAbsolutePath());
        setExists(true);
    }

    /**
     * @return true if the passphrase decrypted the key
     */
    public boolean decrypt(final String pPassphrase) throws IOException
    {
        if(!this.jschKey.decrypt(pPassphrase)) {
            return false;
        }

        retrievePublicKey();
        return true;
    }

    public void delete() throws PropertyVetoException
    {
        // Listeners see willDelete true while the files go away; a veto here stops before anything
        // is deleted. Results of the two deletes are not checked.
        setWillDelete(true);
        this.privateKeyFile.delete();
        this.publicKeyFile.delete();
        setWillDelete(false);
        setExists(false);
    }

    @Override
    public boolean equals(final Object obj)
    {
        if(this == obj) {
            return true;
        }

        if(obj == null) {
            return false;
        }

        if(obj instanceof KeyPair) {
            // Equality goes through compareTo, so it takes in the identity under the collator, the
            // shared flag and the private key file content.
            return compareTo((KeyPair)obj) == 0;
        }

        return false;
    }

    public String getIdentity()
    {
        return this.identity;
    }

    public String getPassphrase()
    {
        return this.passphrase;
    }

    public File getPrivateKeyFile()
    {
        return this.privateKeyFile;
    }

    public String getPublicKey()
    {
        return this.publicKey;
    }

    public File getPublicKeyFile()
    {
        return this.publicKeyFile;
    }

    public File getSharedDir()
    {
        return this.sharedDir;
    }

    public KeyTypeE getType()
    {
        return this.type;
    }

    public File getUserDir()
    {
        return this.userDir;
    }

    /**
     * Sets fields directly without firing events; setSharedDir also works out whether the shared
     * directory is writable.
     */
    private void init(final String identity, final File userDir, final File sharedDir, final boolean shared, final boolean exist)
    {
        this.identity = identity;
        this.userDir = userDir;
        setSharedDir(sharedDir);
        this.shared = shared;
        this.exists = exist;
    }

    public boolean isEncrypted()
    {
        return this.jschKey.isEncrypted();
    }

    public boolean isExists()
    {
        return this.exists;
    }

    /**
     * decrypt leaves the key decrypted in memory, so a correct passphrase is followed by a dispose
     * and reload from the file to restore the stored state; a reload failure is only logged. A
     * wrong passphrase returns false without reloading.
     */
    public boolean isPassphrase(final String passphrase)
    {
        final boolean correct = this.jschKey.decrypt(passphrase);

        if(correct) {
            try {
                this.jschKey.dispose();
                this.jschKey = com.jcraft.jsch.KeyPair.load(this.jsch, this.privateKeyFile.getAbsolutePath());
            } catch(final JSchException e) {
                LOGGER.warn(e.getLocalizedMessage());
            }
        }

        return correct;
    }

    public boolean isShared()
    {
        return this.shared;
    }

    public boolean isSharedWritable()
    {
        return this.sharedDirWritable;
    }

    public boolean isWillDelete()
    {
        return this.willDelete;
    }

    public void removeErrorListener(final ErrorListener l)
    {
        this.errorSupport.removeErrorListener(l);
    }

    private void retrievePublicKey() throws IOException
    {
        // public key is not available
        if(this.jschKey.getPublicKeyBlob() == null) {
            // Leaves publicKey as it was; decrypt calls this again once the key has been
            // decrypted.
            return;
        }

        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        this.jschKey.writePublicKey(byteStream, "");
        setPublicKey(new String(byteStream.toByteArray()));

        // Writes the ".pub" file with an empty comment only when it is missing, so an existing
        // file is never overwritten.
        if(!this.publicKeyFile.exists()) {
            this.jschKey.writePublicKey(this.publicKeyFile.getAbsolutePath(), "");
            KeyPair.LOGGER.info("Generated public key: " + this.publicKeyFile.getAbsolutePath());
        }
    }

    public void setExists(final boolean exists)
    {
        final boolean oldValue = this.exists;
        this.exists = exists;
        firePropertyChange("exists", oldValue, exists);
    }

    public void setIdentity(String identity) throws PropertyVetoException
    {
        // Renaming to the current identity does nothing and fires no events.
        if(this.identity.equals(identity)) {
            return;
        }

        boolean pubExtension = true;

        // Truncates at the last ".pub" on each pass until none is left, e.g. "work.pub.pub"
        // becomes "work.pub" and then "work", while "a.pub.b" becomes "a" because everything from
        // ".pub" onward is cut.
        while(pubExtension) {
            final int pubExtensionIndex = identity.lastIndexOf(PUBLIC_KEY_EXTENSION);

            if(pubExtensionIndex != -1) {
                final String oldIdentity = identity;
                identity = identity.substring(0, pubExtensionIndex);
                LOGGER.warn("Key name contained .pub extension, old name: " + oldIdentity + " new name: " + identity);
            } else
            {
                pubExtension = false;
            }
        }

        final String oldValue = this.identity;
        // The veto check runs before any file work, so a listener veto leaves files and fields
        // unchanged.
        fireVetoableChange("identity", oldValue, identity);

        final File newDir = this.shared ? this.sharedDir : this.userDir;
        final File newPrivateKeyFile = new File(newDir, identity);
        final File newPublicKeyFile = new File(newDir, getPublicKeyFileName(identity));

        // Only saved pairs are moved on disk; an unsaved pair just receives new paths for
        // create().
        if(this.exists) {
            // Both directories are checked, so a new name cannot collide with a key in either
            // location.
            if(new File(this.userDir, identity).exists() || new File(this.sharedDir, identity).exists()) {
                final String message = Messages.getMessage("KeyPair.already-exist.error", identity);
                this.errorSupport.fireErrorOccurred(this, message, null);
                throw new PropertyVetoException(message, new PropertyChangeEvent(this, PROPERTY_IDENTITY,
                                                                                 oldValue, identity));
            }

            try {
                // Originals are deleted only after both copies succeed; on failure the partial new
                // copies are removed and the old files stay in place.
                FileUtils.copyFile(this.publicKeyFile, newPublicKeyFile);
                FileUtils.copyFile(this.privateKeyFile, newPrivateKeyFile);
                if(!this.shared) {
                    ensurePrivateKeyMode(newPrivateKeyFile);
                }

                this.publicKeyFile.delete();
                this.privateKeyFile.delete();
            } catch(final IOException e) {
                final String message = Messages.getMessage("KeyPair.renaming.error", e.getLocalizedMessage());
                this.errorSupport.fireErrorOccurred(this, message, e);
                newPublicKeyFile.delete();
                newPrivateKeyFile.delete();
                throw new PropertyVetoException(message, new PropertyChangeEvent(this, PROPERTY_IDENTITY,
                                                                                 oldValue, identity));
            }
        }

        // Paths and identity change only after the move has succeeded, or immediately for unsaved
        // pairs.
        this.publicKeyFile = newPublicKeyFile;
        this.privateKeyFile = newPrivateKeyFile;
        this.identity = identity;

        firePropertyChange("identity", oldValue, identity);
    }

    public void setPassphrase(final String passphrase)
    {
        final String oldValue = this.passphrase;
        this.passphrase = passphrase;
        firePropertyChange("passphrase", oldValue, passphrase);
    }

    public void setPublicKey(final String publicKey)
    {
        final String oldValue = this.publicKey;
        this.publicKey = publicKey;
        firePropertyChange("publicKey", oldValue, publicKey);
    }

    public void setShared(final boolean shared) throws PropertyVetoException
    {
        final boolean oldValue = this.shared;

        // A veto stops the move before any file is touched.
        fireVetoableChange("shared", oldValue, shared);

        final File newDir = shared ? this.sharedDir : this.userDir;
        final File newPrivateKeyFile = new File(newDir, this.identity);
        final File newPublicKeyFile = new File(newDir, getPublicKeyFileName(this.identity));

        if(this.exists) {
            // Only the target directory is checked, since the identity stays the same.
            if(newPrivateKeyFile.exists()) {
                final String message = Messages.getMessage("KeyPair.already-exist.error", this.identity);
                this.errorSupport.fireErrorOccurred(this, message, null);
                throw new PropertyVetoException(message, new PropertyChangeEvent(this, PROPERTY_SHARED,
                                                                                 oldValue, shared));
            }

            try {
                FileUtils.copyFile(this.publicKeyFile, newPublicKeyFile);
                FileUtils.copyFile(this.privateKeyFile, newPrivateKeyFile);
                // The owner-only restriction applies only when moving into the user directory.
                if(!shared) {
                    ensurePrivateKeyMode(newPrivateKeyFile);
                }

                this.publicKeyFile.delete();
                this.privateKeyFile.delete();
            } catch(final IOException e) {
                final String message = Messages.getMessage("KeyPair.moving.error", e.getLocalizedMessage());
                this.errorSupport.fireErrorOccurred(this, message, e);
                newPublicKeyFile.delete();
                newPrivateKeyFile.delete();
                throw new PropertyVetoException(message, new PropertyChangeEvent(this, PROPERTY_SHARED,
                                                                                 oldValue, shared));
            }
        }

        // Paths and flag change only after the move has succeeded, or immediately for unsaved
        // pairs.
        this.publicKeyFile = newPublicKeyFile;
        this.privateKeyFile = newPrivateKeyFile;
        this.shared = shared;

        firePropertyChange("shared", oldValue, shared);
    }

    private void setSharedDir(final File sharedDir)
    {
        this.sharedDir = sharedDir;

        // A null directory leaves sharedDirWritable at its previous value.
        if(sharedDir != null) {
            this.sharedDirWritable = solrafen.frameworks.util.FileUtils.canWrite(sharedDir.getAbsolutePath());
        }
    }

    public void setType(final KeyTypeE type)
    {
        final KeyTypeE oldValue = this.type;
        this.type = type;
        firePropertyChange("type", oldValue, type);
    }

    public void setWillDelete(final boolean willDelete) throws PropertyVetoException
    {
        final boolean oldValue = this.willDelete;
        // The field changes only when no listener vetoes, and the change event follows.
        fireVetoableChange("willDelete", oldValue, willDelete);
        this.willDelete = willDelete;
        firePropertyChange("willDelete", oldValue, willDelete);
    }

    @Override
    public String toString()
    {
        String s = this.identity;

        if(this.shared) {
            // Shared keys are shown through a localized decorator message that takes the identity
            // as its argument.
            s = Messages.getMessage("KeyPair.shared.decorator", s);
        }

        return s;
    }
}
