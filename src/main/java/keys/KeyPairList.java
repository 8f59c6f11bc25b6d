/*
 * Keeps the KeyPair objects found in a user and a shared key directory in a Swing list model
 * ordered by KeyPair's comparison. The path-taking constructor scans both directories at once,
 * turning each plain file that is not a ".pub" file (and, in the user directory, not known_hosts
 * or authorized_keys) into a loaded KeyPair, and skips files that fail to load. refresh() rescans
 * into a temporary list and merges the result into the live model, inserting new keys at their
 * sorted position and removing those no longer found, so model listeners see incremental changes
 * instead of a replaced list.
 */
package keys;

import solrafen.frameworks.util.FileUtils;
import solrafen.frameworks.util.ListUtils;
import solrafen.frameworks.util.MiscUtils;

import com.jcraft.jsch.JSchException;
import com.jgoodies.common.collect.ArrayListModel;

import java.io.File;
import java.io.IOException;

import javax.swing.ListModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyPairList {
    private static final Logger LOGGER = LoggerFactory.getLogger(KeyPairList.class);
    /**
     * Live model handed out by getListModel and changed in place by every add, merge and remove.
     */
    private final ArrayListModel<KeyPair> keyPairs;
    private final File sharedDir;
    private final File userDir;

    /**
     * Uses the working directory for both locations and loads nothing until refresh() is called.
     */
    public KeyPairList() {
        keyPairs = new ArrayListModel<KeyPair>();
        sharedDir = new File(".");
        userDir = new File(".");
    }

    public KeyPairList(final String sharedPath, final String userPath) {
        keyPairs = new ArrayListModel<KeyPair>();
        sharedDir = new File(sharedPath);
        userDir = new File(userPath);
        loadKeys(keyPairs);
    }

    public void addSorted(final KeyPair k) {
        addSortedKey(k, keyPairs);
    }

    private void addSorted(final KeyPair k, final ArrayListModel<KeyPair> pKeyPairList) {
        addSortedKey(k, pKeyPairList);
    }

    private void addSortedKey(final KeyPair k, final ArrayListModel<KeyPair> pKeyPairList) {
        // An index of -1 from the sorted insert is logged as an identity that already exists, and
        // no change event is fired.
        final int index = ListUtils.addSorted(pKeyPairList, k, false);

        if(index == -1) {
            KeyPairList.LOGGER.error("Key with identity " + k.getIdentity() + " already exists");
        } else {
            pKeyPairList.fireContentsChanged(index);
        }
    }

    public KeyPair createKeyPair() {
        return new KeyPair(userDir, sharedDir);
    }

    public KeyPair get(final int index) {
        return keyPairs.get(index);
    }

    /**
     * Linear search; the identity is matched ignoring case and the shared flag must match exactly,
     * with null when nothing matches.
     */
    public KeyPair get(final String identity, final boolean shared) {
        for(final KeyPair k : keyPairs) {
            if(k.getIdentity().equalsIgnoreCase(identity) && (k.isShared() == shared)) {
                return k;
            }
        }

        return null;
    }

    public KeyPair[] getAll() {
        return keyPairs.toArray(new KeyPair[keyPairs.size()]);
    }

    public ListModel getListModel() {
        return keyPairs;
    }

    public int getSize() {
        return keyPairs.getSize();
    }

    public int indexOf(final KeyPair p_Key) {
        return keyPairs.indexOf(p_Key);
    }

    private void internalAddSortedKey(final File pFile, final boolean pShared, final ArrayListModel<KeyPair> pKeyPairList) {
        try {
            // A JSchException means the file is not a key and is logged at info; other failures
            // are logged as errors. Either way the scan goes on with the next file.
            addSorted(new KeyPair(pFile.getName(), userDir, sharedDir, pShared), pKeyPairList);
        } catch(final JSchException e) {
            KeyPairList.LOGGER.info(pFile.getName() + " is not a valid key: " + e.getLocalizedMessage());
        } catch(final IOException e) {
            KeyPairList.LOGGER.error(Messages.getMessage("generate-public-key-file.error", e.getLocalizedMessage()));
        } catch(final Throwable e) {
            KeyPairList.LOGGER.error("Error reading key: " + pFile.getName() + ", file-length: " + pFile.length() + ", " + e, e);
        }
    }

    private void loadKeys(final ArrayListModel<KeyPair> pKeyPairList) {
        File[] keyFiles = userDir.listFiles();

        // listFiles gives null when the directory is missing or unreadable; a missing user
        // directory is created and, on POSIX systems, restricted to its owner, and no user keys
        // are loaded in that pass.
        if(keyFiles == null) {
            KeyPairList.LOGGER.error("User SSH key directory not found or bad permissions: " + userDir.getAbsolutePath());
            if(!userDir.exists()) {
                if(userDir.mkdirs()) {
                    if(MiscUtils.isPosix()) {
                        // Restrict the new directory to its owner.
                        try {
                            FileUtils.chmod(userDir, "700");
                        } catch(final Exception e) {
                            KeyPairList.LOGGER.error("Failed to change permissions on " + userDir.getAbsolutePath() + ": " + e.getLocalizedMessage());
                        }
                    }
                } else {
                    KeyPairList.LOGGER.warn("Failed creating directory: " + userDir.getAbsolutePath());
                }
            }
        } else {
            for(final File f : keyFiles) {
                // The ".pub" test is case-sensitive, while the known_hosts and authorized_keys
                // names are matched ignoring case.
                if(!f.isDirectory()
                   && !f.getName().endsWith(".pub")
                   && !f.getName().equalsIgnoreCase("known_hosts")
                   && !f.getName().equalsIgnoreCase("authorized_keys")) {
                    internalAddSortedKey(f, false, pKeyPairList);
                }
            }
        }

        keyFiles = sharedDir.listFiles();

        if(keyFiles == null) {
            KeyPairList.LOGGER.error("Shared SSH key directory not found: " + sharedDir.getAbsolutePath());
            // The shared directory is created without changing its permissions, and its listing
            // excludes only directories and ".pub" files.
            if(!sharedDir.exists()) {
                if(!sharedDir.mkdirs()) {
                    KeyPairList.LOGGER.warn("Failed creating directory: " + sharedDir.getAbsolutePath());
                }
            }
        } else {
            for(final File f : keyFiles) {
                if(!f.isDirectory()
                   && !f.getName().endsWith(".pub")) {
                    internalAddSortedKey(f, true, pKeyPairList);
                }
            }
        }
    }

    public void refresh() {
        // 1. store current key files in an array
        final KeyPair[] oldList = keyPairs.toArray(new KeyPair[0]);

        // 2. regenerate keypair list
        final ArrayListModel<KeyPair> tempKeyPairList = new ArrayListModel<KeyPair>();
        // Rescanning into a separate model leaves the live list untouched until the merge.
        loadKeys(tempKeyPairList);

        // 3. add changes to list
        final KeyPair[] newList = tempKeyPairList.toArray(new KeyPair[0]);
        // Merges the fresh scan into the live model and logs each added, changed and removed key.
        logKeyListChanges(oldList, newList);
    }

    private void logKeyListChanges(final KeyPair[] oldList, final KeyPair[] newList) {
        // check if a new key is added (key not in old list)
        for(final KeyPair newKey : newList) {
            boolean existingKey = false;
            boolean modifiedKey = false;

            for(int i = 0; i < oldList.length; i++) {
                // Matching uses equals, which compares private key file content, so a key whose
                // private file changed shows up as removed and added; modifiedKey is set only when
                // the private content matches but the public key text differs.
                if(newKey.equals(oldList[i])) {
                    if(((newKey.getPublicKey() != null) && (oldList[i].getPublicKey() == null))
                       || ((newKey.getPublicKey() == null) && (oldList[i].getPublicKey() != null))
                       || ((newKey.getPublicKey() != null) && (oldList[i].getPublicKey() != null)
                           && !newKey.getPublicKey().equals(oldList[i].getPublicKey()))) {
                        modifiedKey = true;
                    }
                    existingKey = true;
                    // Matched old entries are cleared, so whatever remains non-null after the loop
                    // no longer exists on disk. The live list keeps the old KeyPair object for
                    // matched keys.
                    oldList[i] = null;
                }

            }

            if(!existingKey) {
                // add new Key at its sorted position
                int index = 0;
                // Moves past every element that sorts at or before the new key, so it is inserted
                // after any equal entries.
                while((index < keyPairs.size()) && (keyPairs.get(index).compareTo(newKey) <= 0)) {
                    index++;
                }
                keyPairs.add(index, newKey);
                KeyPairList.LOGGER.info("New key found: " + newKey.getIdentity());
            }

            if(modifiedKey) {
                // Log info about modified key
                KeyPairList.LOGGER.info("Key changed: " + newKey.getIdentity());
            }
        }

        // remove all remaining key-files in oldList from keyPairList (they no longer exist)
        for(final KeyPair oldKey : oldList) {
            if(oldKey != null) {
                keyPairs.remove(oldKey);
                KeyPairList.LOGGER.info("Key removed: " + oldKey.getIdentity());
            }
        }
    }

    /**
     * Removes a Keypar from the key pair list.
     *
     * @param keyPair
     */
    public void remove(final KeyPair keyPair) {
        // Removes at the position equals finds and then fires a contents change at that index.
        final int index = keyPairs.indexOf(keyPair);
        keyPairs.remove(index);
        keyPairs.fireContentsChanged(index);
    }
}
