/*
 * Stand-in for the extended Swing Application Framework (org.jdesktop.application) that the
 * program was written against, which no registry serves: only the members this program calls.
 */
package org.jdesktop.application;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * An application with one main frame. Closing the frame asks {@link #exit(java.util.EventObject)}.
 */
public abstract class SingleFrameApplication extends Application {

    /** Name of the main frame, the prefix of its resource keys ({@code mainFrame.title}, ...). */
    private static final String MAIN_FRAME_NAME = "mainFrame";

    /** The main frame, made on first use. */
    private JFrame mMainFrame;

    /**
     * The main frame, made hidden on first use.
     * @return the main frame
     */
    public JFrame getMainFrame() {
        if (mMainFrame == null) {
            mMainFrame = new JFrame();
            mMainFrame.setName(MAIN_FRAME_NAME);
            mMainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            mMainFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(final WindowEvent pEvent) {
                    exit(pEvent);
                }
            });
        }
        return mMainFrame;
    }

    /**
     * Puts the component in the main frame, injects the application's resources into the named
     * components of the frame, packs and centres the frame on its first showing, and shows it.
     * @param pComponent the content of the main frame
     */
    protected void show(final JComponent pComponent) {
        JFrame frame = getMainFrame();
        frame.getContentPane().add(pComponent, BorderLayout.CENTER);
        // Unlike the Swing Application Framework, which also restores the frame's saved session
        // state here, this stub only injects resources before packing and showing.
        getContext().getResourceMap().injectComponents(frame);
        if (!frame.isValid()) {
            frame.pack();
            frame.setLocationRelativeTo(null);
        }
        frame.setVisible(true);
    }
}
