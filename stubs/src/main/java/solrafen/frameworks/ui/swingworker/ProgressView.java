/*
 * Stand-in for the maker's UI framework (solrafen.frameworks.ui.swingworker), which no registry
 * serves: only the members this program calls.
 */
package solrafen.frameworks.ui.swingworker;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.jdesktop.swingworker.SwingWorker;

/** Two lines of text over a progress bar that follows a worker's "progress" property. */
class ProgressView extends JPanel {

    private static final long serialVersionUID = 1L;

    private final JLabel mLine1 = new JLabel(" ");
    private final JLabel mLine2 = new JLabel(" ");
    private final JProgressBar mBar = new JProgressBar(0, 100);

    ProgressView(SwingWorker<?, ?> pWorker) {
        super(new GridLayout(3, 1, 0, 4));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        mBar.setStringPainted(true);
        add(mLine1);
        add(mLine2);
        add(mBar);
        Dimension d = getPreferredSize();
        setPreferredSize(new Dimension(Math.max(d.width, 420), d.height));
        pWorker.addPropertyChangeListener((PropertyChangeEvent e) -> {
            if ("progress".equals(e.getPropertyName())) {
                mBar.setValue((Integer) e.getNewValue());
            }
        });
    }

    void setLines(String pLine1, String pLine2) {
        mLine1.setText(pLine1);
        mLine1.setToolTipText(pLine1);
        mLine2.setText(pLine2);
        mLine2.setToolTipText(pLine2);
    }
}
