/*
 * Checks that the bandwidth limits set on a Configuration reach the server configuration file as
 * vlink settings, come back from a fresh load, and follow later edits of that file. The class
 * setup makes a temporary folder, runs Environment in test mode and keeps the bytes of the
 * configuration file so that putBackConf can restore it, or delete it if it was absent. Before
 * each test, freshFiles leaves one trunk with id 100 and no ui.conf or user.ui.conf. Each test
 * goes through load, which builds a Configuration on those two files in the temporary folder.
 */
package model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import resources.Environment;

/** The global bandwidth limits, kept by the server configuration in vlinks of the server. */
public class ConfigurationTest {

    private static Path sDir;
    private static File sConf;
    /**
     * Null means the configuration file did not exist at class start, and putBackConf then deletes
     * it instead of rewriting it.
     */
    private static byte[] sSavedConf;

    @BeforeClass
    public static void startTestMode() throws Exception {
        sDir = Files.createTempDirectory("configuration");
        // The property is set before Environment.init(true) so that it is already in place when
        // init runs.
        System.setProperty("environment.base.tests.dir", sDir.toString());
        Environment.init(true);
        sConf = new File(Environment.getConfiguratorFileConf());
        // The file is read before any test calls writeConf, so the bytes kept here are the ones
        // from before the tests.
        sSavedConf = sConf.exists() ? Files.readAllBytes(sConf.toPath()) : null;
    }

    @AfterClass
    public static void putBackConf() throws Exception {
        if (sSavedConf == null) {
            Files.deleteIfExists(sConf.toPath());
        } else {
            Files.write(sConf.toPath(), sSavedConf);
        }
    }

    @Before
    public void freshFiles() throws Exception {
        // Every test starts from one trunk with id 100; the first test expects the two new vlinks
        // to take the next ids, 101 and 102.
        writeConf("<trunk id=\"100\"/>");
        // Deleting the ui settings files makes each load start from defaults instead of what an
        // earlier test saved.
        Files.deleteIfExists(sDir.resolve("ui.conf"));
        Files.deleteIfExists(sDir.resolve("user.ui.conf"));
    }

    @Test
    public void limitsAreWrittenToNewVlinksAndReadBack() throws Exception {
        Configuration conf = load();
        conf.setDownLimitEnabled(true);
        conf.setDownLimitKbps(20000);
        conf.setUpLimitEnabled(true);
        conf.setUpLimitKbps(5000);
        // commit writes the server configuration file and saveProperties writes the ui settings;
        // the second load below needs both to see the limits.
        conf.commit();
        conf.saveProperties();

        String text = readConf();
        // With trunk 100 already present, the down vlink is expected at 101 and the up vlink at
        // 102, as the next two assertions repeat through the getters.
        assertTrue(text, text.contains("<setting id=\"transfer_in_bandwidth_aggregate_trunk_id\">101</setting>"));
        assertTrue(text, text.contains("<setting id=\"transfer_out_bandwidth_aggregate_trunk_id\">102</setting>"));
        assertEquals(101, conf.getVlinkDownId());
        assertEquals(102, conf.getVlinkUpId());

        // A new Configuration reads only the files, so these assertions prove the limits were
        // persisted rather than held in memory.
        Configuration again = load();
        assertTrue(again.isDownLimitEnabled());
        assertEquals(20000, again.getDownLimitKbps());
        assertTrue(again.isUpLimitEnabled());
        assertEquals(5000, again.getUpLimitKbps());
    }

    @Test
    public void anUnchangedLimitCreatesNoVlink() throws Exception {
        String before = readConf();
        Configuration conf = load();
        // A disabled up limit of 100000 kbps is expected to equal what load reports by default, so
        // commit must leave the file byte for byte as before.
        conf.setUpLimitEnabled(false);
        conf.setUpLimitKbps(100000);
        conf.commit();
        assertEquals(before, readConf());
    }

    @Test
    public void aChangeOfTheServerConfigurationIsSeen() throws Exception {
        Configuration conf = load();
        conf.setDownLimitEnabled(true);
        conf.commit();
        // Enabling the down limit without setting a rate leaves 100000 kbps.
        assertEquals(100000, conf.getDownLimitKbps());

        // This relies on the committed file holding a trunk_on setting of true; a trunk_capacity
        // of 7000 is inserted before it.
        String changed = readConf().replace("<setting id=\"trunk_on\">true</setting>",
                "<setting id=\"trunk_capacity\">7000</setting><setting id=\"trunk_on\">true</setting>");
        long modified = sConf.lastModified();
        Files.write(sConf.toPath(), changed.getBytes("UTF-8"));
        // The modification time is moved 2000 ms past its earlier value so that the file reads as
        // newer even on file systems with coarse timestamps; conf is then expected to notice the
        // change and report 7000 without a reload.
        assertTrue(sConf.setLastModified(modified + 2000));
        assertEquals(7000, conf.getDownLimitKbps());
    }

    /** Reads the settings as the program does at start, from fresh settings files. */
    private static Configuration load() throws Exception {
        Configuration conf = new Configuration(sDir.resolve("ui.conf").toString(), sDir.resolve("user.ui.conf").toString(),
                Environment.getLicense());
        conf.load();
        return conf;
    }

    private static void writeConf(String pElements) throws Exception {
        // Wraps the given elements in a configuration root with domain_name_mode false, encoded as
        // UTF-8 to match readConf.
        Files.write(sConf.toPath(), ("<configuration domain_name_mode=\"false\">" + pElements + "</configuration>")
                .getBytes("UTF-8"));
    }

    private static String readConf() throws Exception {
        return new String(Files.readAllBytes(sConf.toPath()), "UTF-8");
    }
}
