/*
 * Base for configuration screen tests: once per class it starts the test mode and makes an unshown
 * owner frame on the event thread, then puts the configuration file back; each test may run 60
 * seconds.
 */
package configurator;

import static configurator.Screens.onEdt;

import javax.swing.JFrame;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.Timeout;

/** A test of the configuration screens, in test mode with an owner frame; the configuration put back after. */
public abstract class ConfScreenCase {

    @Rule
    public Timeout mTimeout = Timeout.seconds(60);

    protected static JFrame sOwner;

    @BeforeClass
    public static void startTestMode() throws Exception {
        Screens.initTestMode();
        sOwner = onEdt(() -> new JFrame());
    }

    @AfterClass
    public static void putBackConf() throws Exception {
        Screens.restoreConf();
    }
}
