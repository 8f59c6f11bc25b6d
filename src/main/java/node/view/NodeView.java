package node.view;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/** Base panel for node views, using a BorderLayout */
@SuppressWarnings("serial")
public class NodeView extends JPanel {

    /**
     * Subclasses add children with BorderLayout constraints such as NORTH and CENTER.
     */
    public NodeView() {
        super(new BorderLayout());
    }

}
