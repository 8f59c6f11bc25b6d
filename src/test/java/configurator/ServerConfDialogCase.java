package configurator;

import static configurator.Screens.onEdt;
import static configurator.Screens.run;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.Timeout;

/** A server configuration editor made fresh for each test, in test mode; the configuration put back after. */
public abstract class ServerConfDialogCase {

    @Rule
    public Timeout mTimeout = Timeout.seconds(60);

    private static JFrame sOwner;
    protected ServerConfDialog mDialog;

    @BeforeClass
    public static void startTestMode() throws Exception {
        Screens.initTestMode();
        sOwner = onEdt(() -> new JFrame());
    }

    @AfterClass
    public static void putBackConf() throws Exception {
        Screens.restoreConf();
    }

    @Before
    public void construct() throws Exception {
        mDialog = onEdt(() -> ServerConfDialog.construct(sOwner, false));
    }

    @After
    public void close() throws Exception {
        run(() -> mDialog.dispose());
    }
}
