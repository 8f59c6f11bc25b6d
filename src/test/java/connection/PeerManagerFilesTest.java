/*
 * Checks how PeerManager writes saved connections into the Properties it is given and reads them
 * back. Each test builds a manager over fresh Properties or a SortedProperties file. It then adds,
 * exports, imports or edits peers, and builds a second manager over the same Properties to see
 * what comes back. The temporary directory made once in initEnvironment holds the export files,
 * the older conf file and ui.conf, and Environment.init runs before any manager is built. The
 * field round trip finds persistent Peer fields by reflection, so a newly annotated field is
 * checked automatically, provided changeValue knows its type.
 */
package connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.mail.internet.InternetAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import connection.storage.StorageE;
import mail.Template;
import mail.TemplateList;
import resources.Environment;
import resources.Keychains.KeychainFactory;
import resources.Keychains.KeychainType;
import solrafen.frameworks.util.MiscUtils;
import solrafen.frameworks.util.persistence.PersistentField;
import solrafen.frameworks.util.persistence.SortedProperties;

/**
 * The saved-connections files as the program keeps them (a PeerManager over the shared and the
 * user's ui.conf): export and import, older versions' files and connection types, the saved form.
 */
public class PeerManagerFilesTest {

    /**
     * Temporary directory shared by every test for exported and saved files; its path is also set
     * as environment.base.tests.dir.
     */
    private static Path sDir;

    @BeforeClass
    public static void initEnvironment() throws Exception {
        sDir = Files.createTempDirectory("calsalor-peers");
        // The system property has to be in place before Environment.init(true) runs, so these two
        // steps keep this order.
        System.setProperty("environment.base.tests.dir", sDir.toString());
        Environment.init(true);
    }

    /** With another file password than the export's, nothing is imported (the right one: ConnManagerDialogTest). */
    @Test
    public void encryptedExportIsNotImportedWithAnotherPassword() throws Exception {
        // The source's own Properties stay empty; only the exported file reaches the target.
        final PeerManager source = manager(new Properties());
        final Peer a = peer("a", "pw-a");
        final Peer b = peer("b", "pw-b");
        source.addPeer(a);
        source.addPeer(b);
        final File file = sDir.resolve("export-enc.conf").toFile();
        // two secrets: a wrong key can pass the padding check of one by chance, rarely of both
        source.exportPeers(new Peer[] { a, b }, new KeychainFactory(KeychainType.WITH_PASSWORD, "file-pw"), file);

        final PeerManager target = manager(new Properties());
        // A non-null result from importPeers goes with this refused import; the password-free test
        // below expects null when the import succeeds.
        assertNotNull(target.importPeers(file, new KeychainFactory(KeychainType.WITH_PASSWORD, "other-pw")));
        assertEquals(0, target.getSize());
    }

    @Test
    public void exportWithoutPasswordsImportsTheConnectionsWithoutThem() throws Exception {
        final PeerManager source = manager(new Properties());
        final Peer a = peer("a", "pw-a");
        // Marked shared so the import can be seen turning it into the user's own connection.
        a.setShared(true);
        final File file = sDir.resolve("export-nopw.conf").toFile();
        // A KeychainFactory made with no arguments exports without passwords. ISO-8859-1 maps
        // every byte to one char, so the search for "pw-a" sees the raw file bytes.
        source.exportPeers(new Peer[] { a }, new KeychainFactory(), file);
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).contains("pw-a"));

        final Properties user = new Properties();
        final Properties shared = new Properties();
        // Separate shared and user Properties, unlike manager(), so the test can see which of the
        // two receives PEERS.
        final PeerManager target = new PeerManager(new ConnectionProviderImpl(), shared, user);
        assertNull(target.importPeers(file, new KeychainFactory()));
        final Peer read = target.getPeerByUuid(a.getUuid());
        assertEquals("host-a", read.getHost());
        assertEquals("", read.getPass());
        // sharing is not allowed here: the shared connection becomes the user's own
        assertFalse(read.isShared());
        // The uuid is listed under PEERS in the user Properties, and the shared Properties get no
        // PEERS key at all.
        assertTrue(user.getProperty("PEERS").contains(a.getUuid()));
        assertNull(shared.getProperty("PEERS"));
        // imported again: known connections are skipped
        target.importPeers(file, new KeychainFactory());
        assertEquals(1, target.getSize());
    }

    @Test
    public void connectionsOfAnOlderVersionAreImported() throws Exception {
        final String f = ":FIELDSEP:";
        // The password is scrambled with the user name; getPass is expected to give back the plain
        // "carol-pw".
        final String first = String.join(f, "old.example.invalid", "33002", "carol", MiscUtils.scramble("carol-pw", "carol"),
                "/in", "20000", "fixed", "true", "false", "LINUX", "", "0a0a0a0a-0000-4000-8000-000000000001", "0",
                "2222", "", "false", "", "10000", "0", "Old server");
        final String second = String.join(f, "other.example.invalid", "33001", "dave", "", "/", "45000", "adaptive",
                "false", "false", "LINUX", "", "0a0a0a0a-0000-4000-8000-000000000002");
        final Path conf = sDir.resolve("calsalor.conf");
        Files.write(conf, ("Peers=" + first + ":PEERSEP:" + second + "\n").getBytes(StandardCharsets.ISO_8859_1));

        final PeerManager pm = manager(new Properties());
        // Imported twice on purpose: a size of 2 afterwards shows that connections whose uuid is
        // already known are not added again.
        pm.importPeersFromOlderVersion(conf.toFile());
        pm.importPeersFromOlderVersion(conf.toFile());
        assertEquals(2, pm.getSize());
        final Peer old = pm.getPeerByName("Old server");
        assertEquals("old.example.invalid", old.getHost());
        assertEquals("carol-pw", old.getPass());
        // 2222 comes from the fourteenth field, 33002 from the second and "/in" from the fifth
        // field of the first record.
        assertEquals(2222, old.getSshPort());
        assertEquals(33002, old.getFaspPort());
        assertEquals("/in", old.getStorage().getTgtDir());
        assertNotNull(pm.getPeerByName("dave@other.example.invalid"));
    }

    @Test
    public void olderConnectionTypesBecomeStoragesThatKeepLaterEdits() throws Exception {
        // Older layout: PEERS holds a comma-ended list of uuids, and each value sits under
        // PEER_<uuid>_<KEY>.
        final String id = "0b0b0b0b-0000-4000-8000-000000000003";
        final Properties user = new Properties();
        user.setProperty("PEERS", id + ",");
        final String key = "PEER_" + id + "_";
        // CONNECTION_TYPE S3 together with the S3_* keys is the older form; reading it must give a
        // peer whose storage is S3 and carries those values.
        user.setProperty(key + "CONNECTION_TYPE", "S3");
        user.setProperty(key + "NAME", "Old bucket");
        user.setProperty(key + "HOST", "ec2.example.invalid");
        user.setProperty(key + "S3_ACCESS_ID", "OLDID");
        user.setProperty(key + "S3_SECRET_KEY_SCRAMBLED", MiscUtils.scramble("old-secret", "OLDID"));
        user.setProperty(key + "S3_HOST", "s3.example.invalid");
        user.setProperty(key + "S3_PORT", "8443");

        Peer p = manager(user).getPeerByUuid(id);
        assertEquals(StorageE.S3, p.getStorageType());
        assertEquals("OLDID", p.getStorage().getLoginId());
        assertEquals("old-secret", p.getStorage().getLoginKey());
        assertEquals("s3.example.invalid", p.getStorage().getHost());
        assertEquals(8443, p.getStorage().getPort());

        // edited and saved, then read again
        final PeerManager pm = manager(user);
        pm.getPeerByUuid(id).getStorage().setPort(9443);
        pm.updatePeers();
        p = manager(user).getPeerByUuid(id);
        assertEquals(9443, p.getStorage().getPort());
        // The secret must survive the second save even though only the port changed.
        assertEquals("old-secret", p.getStorage().getLoginKey());
    }

    @Test
    public void everySavedFieldOfAConnectionIsReadBackFromTheFile() throws Exception {
        // Every non-static @PersistentField of Peer is collected, and all but two are moved off
        // their default by changeValue. Any field the manager fails to write or read then shows up
        // as a mismatch.
        final Peer p = new Peer();
        final List<Field> fields = new ArrayList<Field>();
        for (Field f : Peer.class.getDeclaredFields()) {
            if (f.isAnnotationPresent(PersistentField.class) && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                fields.add(f);
                // the file and the connection type stay those of a user's own connection
                if (!f.getName().equals("shared") && !f.getName().equals("connectionType")) {
                    changeValue(p, f);
                }
            }
        }
        // The password is set through its setter and checked on its own after the field loop.
        p.setPass("pw");
        final Path file = sDir.resolve("ui.conf");
        // SortedProperties bound to ui.conf: save writes the file, and a second instance loaded
        // from the same path proves the values went through the file and not only through memory.
        final SortedProperties saved = new SortedProperties(file.toString());
        manager(saved).addPeer(p);
        saved.save();

        final SortedProperties loaded = new SortedProperties(file.toString());
        loaded.load();
        final Peer read = manager(loaded).getPeerByUuid(p.getUuid());
        for (Field f : fields) {
            final Object expected = f.get(p);
            final Object actual = f.get(read);
            // Arrays such as InternetAddress[] are compared element by element, and everything
            // else with Objects.equals, so null matches null.
            assertTrue(f.getName() + ": " + expected + " / " + actual, expected instanceof Object[]
                    ? Arrays.equals((Object[]) expected, (Object[]) actual) : Objects.equals(expected, actual));
        }
        assertEquals("pw", read.getPass());
    }

    /** A connection given no mail template is saved with the default template in its place. */
    @Test
    public void aConnectionGivenNoMailTemplateIsSavedWithTheDefaultOne() throws Exception {
        final TemplateList templates = new TemplateList(Environment.getMailTemplateDirPath(),
                Environment.getUserMailTemplateDirPath());
        final Template weekly = Template.copy(templates.getDefaultTemplate(), "Weekly");
        // The default template is static state; it is saved here and restored in finally so the
        // other tests see it unchanged.
        final Template before = Peer.getDefaultTemplate();
        Peer.setDefaultTemplate(templates.getDefaultTemplate());
        try {
            final Peer p = peer("m", "pw-m");
            // A template is set and then cleared with null, so the saved peer has to fall back to
            // the default.
            p.setMailTemplate(weekly);
            p.setMailTemplate(null);
            final Properties user = new Properties();
            manager(user).addPeer(p);
            final Peer read = manager(user).getPeerByUuid(p.getUuid());
            // The default template is expected under the name "Default" and marked shared.
            assertEquals("Default", read.getMailTemplateName());
            assertTrue(read.isMailTemplateShared());
        } finally {
            Peer.setDefaultTemplate(before);
        }
    }

    /** Gives the field a value other than its default. */
    @SuppressWarnings("unchecked")
    private static void changeValue(final Peer pPeer, final Field pField) throws Exception {
        // Strings get a tab and "=" so that quoting in the properties file is exercised. Numbers
        // move by 7, or 0.5 for float, and booleans flip. Enums step to the next constant and
        // wrap: with three constants, index 2 becomes (2+1)%3 = 0. Lists must already exist and
        // get two entries appended.
        final Class<?> t = pField.getType();
        if (t == String.class) {
            pField.set(pPeer, "v\t=" + pField.getName());
        } else if (t == int.class) {
            pField.setInt(pPeer, pField.getInt(pPeer) + 7);
        } else if (t == long.class) {
            pField.setLong(pPeer, pField.getLong(pPeer) + 7);
        } else if (t == float.class) {
            pField.setFloat(pPeer, pField.getFloat(pPeer) + 0.5f);
        } else if (t == boolean.class) {
            pField.setBoolean(pPeer, !pField.getBoolean(pPeer));
        } else if (t.isEnum()) {
            final List<Object> values = Arrays.asList(t.getEnumConstants());
            pField.set(pPeer, values.get((values.indexOf(pField.get(pPeer)) + 1) % values.size()));
        } else if (List.class.isAssignableFrom(t)) {
            ((List<String>) pField.get(pPeer)).addAll(Arrays.asList("*.tmp", "cache"));
        } else if (t == InternetAddress[].class) {
            pField.set(pPeer, InternetAddress.parse("x@example.invalid, y@example.invalid"));
        } else {
            // A field of any other type fails the test instead of being skipped silently.
            throw new AssertionError("No value for " + pField);
        }
    }

    /**
     * Host and user derive from the name, so "a" gives host-a and user-a, which the tests assert.
     */
    private static Peer peer(final String pName, final String pPass) {
        final Peer p = new Peer();
        p.setName(pName);
        p.setHost("host-" + pName);
        p.setUser("user-" + pName);
        p.setPass(pPass);
        return p;
    }

    /** A peer manager as the program makes it, over an empty shared file and pUser. */
    private static PeerManager manager(final Properties pUser) {
        return new PeerManager(new ConnectionProviderImpl(), new Properties(), pUser);
    }
}
