/*
 * Checks the key rules directly, without the program's UI. Each test gets fresh user and shared
 * folders and builds keys through create, which sets the shared flag, identity, RSA type and
 * passphrase before writing the files. Renaming and sharing refuse with PropertyVetoException and
 * leave the files as they were, and creating refuses an existing file with IOException.
 * KeyPairList and the filtered model are checked for what they list and for how a selection
 * survives an insert.
 */
package keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.Before;
import org.junit.Test;

import com.jgoodies.binding.list.SelectionInList;
import com.jgoodies.common.collect.ArrayListModel;

/** The rules the key jobs rest on: names, folders, file modes, passphrases and the key list. */
public class KeyPairRulesTest {

    private File mUserDir;
    private File mSharedDir;

    @Before
    public void makeFolders() throws IOException {
        final File base = Files.createTempDirectory("calsalor-key-rules").toFile();
        mUserDir = new File(base, "user");
        mSharedDir = new File(base, "shared");
        mUserDir.mkdirs();
        mSharedDir.mkdirs();
    }

    /**
     * The shared flag is set before the identity and the files, so a key made with pShared true
     * lands in the shared folder.
     */
    private KeyPair create(String pIdentity, boolean pShared, String pPassphrase) throws Exception {
        final KeyPair key = new KeyPair(mUserDir, mSharedDir);
        key.setShared(pShared);
        key.setIdentity(pIdentity);
        key.setType(KeyTypeE.RSA);
        key.setPassphrase(pPassphrase);
        key.create();
        return key;
    }

    private static String mode(File pFile) throws IOException {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(pFile.toPath()));
    }

    @Test
    public void renamingRefusesANameOfEitherFolderAndDropsPubEndings() throws Exception {
        final KeyPair key = create("first", false, "");
        create("taken", true, "");
        try {
            // A name used in the shared folder is vetoed too, and the key keeps its name and its
            // file.
            key.setIdentity("taken");
            fail("renamed onto a shared key");
        } catch (PropertyVetoException e) {
            assertEquals("first", key.getIdentity());
            assertTrue(new File(mUserDir, "first").isFile());
            assertFalse(new File(mUserDir, "taken").exists());
        }

        // Every trailing .pub is dropped, so second.pub.pub becomes second; both files are renamed
        // and the private file keeps mode rw-------.
        key.setIdentity("second.pub.pub");
        assertEquals("second", key.getIdentity());
        assertTrue(new File(mUserDir, "second").isFile());
        assertTrue(new File(mUserDir, "second.pub").isFile());
        assertFalse(new File(mUserDir, "first").exists());
        assertEquals("rw-------", mode(new File(mUserDir, "second")));
    }

    @Test
    public void aRenameWhoseModeChangeFailsKeepsTheKey() throws Exception {
        final KeyPair key = create("kept", false, "");
        // With the interrupt flag set, the rename is expected to fail partway and be vetoed,
        // leaving both original files in place.
        Thread.currentThread().interrupt();
        try {
            key.setIdentity("renamed");
            fail("renamed without the mode change");
        } catch (PropertyVetoException e) {
            assertEquals("kept", key.getIdentity());
            assertTrue(new File(mUserDir, "kept").isFile());
            assertTrue(new File(mUserDir, "kept.pub").isFile());
        } finally {
            // Thread.interrupted clears the flag so it does not carry into later tests on this
            // thread.
            Thread.interrupted();
        }
    }

    @Test
    public void sharingRefusesAClashAndUnsharingRestrictsTheMode() throws Exception {
        final KeyPair key = create("moving", false, "");
        final File clash = new File(mSharedDir, "moving");
        // A file of that name in the shared folder blocks sharing; the key stays unshared and in
        // the user folder.
        Files.write(clash.toPath(), "other".getBytes(StandardCharsets.UTF_8));
        try {
            key.setShared(true);
            fail("shared onto an existing file");
        } catch (PropertyVetoException e) {
            assertFalse(key.isShared());
            assertTrue(new File(mUserDir, "moving").isFile());
        }
        clash.delete();

        key.setShared(true);
        assertTrue(new File(mSharedDir, "moving.pub").isFile());
        assertFalse(new File(mUserDir, "moving").exists());
        // Loosening the shared private file to rw-r--r-- shows that unsharing sets rw------- again
        // instead of keeping the mode.
        Files.setPosixFilePermissions(key.getPrivateKeyFile().toPath(), PosixFilePermissions.fromString("rw-r--r--"));
        key.setShared(false);
        assertEquals("rw-------", mode(new File(mUserDir, "moving")));
        assertFalse(new File(mSharedDir, "moving").exists());
    }

    @Test
    public void creatingRefusesAnExistingFileAndEncryptsWithAPassphrase() throws Exception {
        final File existing = new File(mUserDir, "existing");
        Files.write(existing.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        try {
            // An existing file with that name makes create throw IOException and leaves its
            // content, mine, untouched.
            create("existing", false, "");
            fail("overwrote a file");
        } catch (IOException e) {
            assertEquals("mine", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
        }

        // An empty passphrase leaves the key unencrypted; a non-empty one encrypts it.
        final KeyPair plain = create("plain", false, "");
        assertFalse(plain.isEncrypted());

        final KeyPair locked = create("locked", false, "secret1");
        assertTrue(locked.isEncrypted());
        // Checking a passphrase, right or wrong, leaves the key encrypted.
        assertFalse(locked.isPassphrase("secret2"));
        assertTrue(locked.isPassphrase("secret1"));
        assertTrue(locked.isEncrypted());
        // The .pub line starts with the public key text, followed by whatever else the line holds.
        assertTrue(Files.readAllLines(locked.getPublicKeyFile().toPath()).get(0).startsWith(locked.getPublicKey().trim()));
    }

    @Test
    public void anEncryptedKeyWithoutPublicFileShowsItsPublicKeyOnceDecrypted() throws Exception {
        create("hidden", false, "secret1").getPublicKeyFile().delete();
        // Loaded again from the same folders, the encrypted key with no .pub file has no public
        // key until it is decrypted.
        final KeyPair loaded = new KeyPair("hidden", mUserDir, mSharedDir, false);
        assertNull(loaded.getPublicKey());
        assertFalse(new File(mUserDir, "hidden.pub").exists());

        // A wrong passphrase returns false and changes nothing; the right one yields the public
        // key and writes hidden.pub again.
        assertFalse(loaded.decrypt("secret2"));
        assertNull(loaded.getPublicKey());
        assertTrue(loaded.decrypt("secret1"));
        assertNotNull(loaded.getPublicKey());
        assertTrue(new File(mUserDir, "hidden.pub").isFile());
    }

    @Test
    public void validationWantsAnIdentityAndAPassphraseOfFiveCharactersOrNone() {
        final KeyPairPM pm = new KeyPairPM(new KeyPair(mUserDir, mSharedDir));
        // An empty identity is the first error; with identity id and no passphrase the values
        // pass.
        assertEquals("Enter an identity.", pm.validate());
        pm.setBufferedValue("identity", "id");
        assertNull(pm.validate());
        // Four characters fail and five pass, while no passphrase at all is allowed.
        pm.setBufferedValue("passphrase", "abcd");
        assertEquals("The passphrase must have at least 5 characters.", pm.validate());
        pm.setBufferedValue("passphrase", "abcde");
        assertNull(pm.validate());
    }

    @Test
    public void theListTakesKeysOnlyAndFollowsTheFolders() throws Exception {
        create("user-key", false, "");
        create("shared-key", true, "");
        // Non-key files in the user folder must not be listed.
        for (String other : new String[] { "known_hosts", "authorized_keys", "notes" }) {
            Files.write(new File(mUserDir, other).toPath(), "text".getBytes(StandardCharsets.UTF_8));
        }
        final File missing = new File(mUserDir.getParentFile(), "missing");
        // The list takes the shared folder first, then the user folder; a missing user folder is
        // created with mode rwx------ and only the one shared key is listed.
        final KeyPairList empty = new KeyPairList(mSharedDir.getAbsolutePath(), missing.getAbsolutePath());
        assertEquals(1, empty.getSize());
        assertEquals("rwx------", mode(missing));

        final KeyPairList list = new KeyPairList(mSharedDir.getAbsolutePath(), mUserDir.getAbsolutePath());
        assertEquals(2, list.getSize());
        // Lookup ignores case, and the second argument picks shared or user keys, so the shared
        // key is not found as a user key.
        assertTrue(list.get("SHARED-KEY", true).isShared());
        assertNull(list.get("shared-key", false));

        create("later", false, "");
        new File(mUserDir, "user-key").delete();
        // refresh rereads the folders: later is added and user-key dropped, so the size stays 2
        // and later sorts first, ahead of shared-key.
        list.refresh();
        assertNotNull(list.get("later", false));
        assertNull(list.get("user-key", false));
        assertEquals(2, list.getSize());
        assertEquals("later", list.get(0).getIdentity());

        final KeyPair user = create("twin", false, "");
        final KeyPair shared = create("twin", true, "");
        // Two keys with the same name in different folders must compare in opposite directions, so
        // that sorting stays consistent.
        assertEquals(-Integer.signum(user.compareTo(shared)), Integer.signum(shared.compareTo(user)));
    }

    @Test
    public void theShownKeysKeepTheirSelectionWhenAKeyIsAddedBeforeThemAndAReadOnlySharedKeyIsHidden() throws Exception {
        // A shared key with no shared folder is built without any files, and the filtered model is
        // expected to hide it.
        final KeyPair hidden = new KeyPair(mUserDir, null);
        hidden.setIdentity("a-read-only");
        hidden.setShared(true);
        final ArrayListModel<KeyPair> all = new ArrayListModel<KeyPair>();
        all.add(hidden);
        all.add(create("c-user", false, ""));
        final SelectionInList<KeyPair> shown = new SelectionInList<KeyPair>(Helpers.createFilteredKeyPairListModel(all));
        // Index 0 of the shown list is c-user, since the hidden key is left out.
        shown.setSelectionIndex(0);

        // Inserting b-user at index 1 of the full list puts it first among the shown keys, so the
        // selection moves from index 0 to 1 and still holds c-user.
        all.add(1, create("b-user", false, ""));
        assertEquals(2, shown.getSize());
        assertEquals(1, shown.getSelectionIndex());
        assertEquals("c-user", shown.getSelection().getIdentity());
    }
}
