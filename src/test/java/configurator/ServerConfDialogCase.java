/*
 * Gives each test a new server configuration editor, built on the event thread with the class's
 * owner frame, and disposes of it on the event thread afterwards.
 */
package configurator;

import static configurator.Screens.onEdt;
import static configurator.Screens.run;

import org.junit.After;
import org.junit.Before;

/** A server configuration editor made fresh for each test, in test mode; the configuration put back after. */
public abstract class ServerConfDialogCase extends ConfScreenCase {

    protected ServerConfDialog mDialog;

    @Before
    public void construct() throws Exception {
        mDialog = onEdt(() -> ServerConfDialog.construct(sOwner, false));
    }

    @After
    public void close() throws Exception {
        run(() -> mDialog.dispose());
    }
}
