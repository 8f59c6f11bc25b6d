/*
 * Shows Peer objects in a Swing list whose nested model adds, removes, replaces and refreshes
 * peers. The list listens to its own model: an insertion selects the new row, and a removal moves
 * the selection to the nearest remaining row, with both applied later on the event thread.
 * Replacing all peers through setPeers silences those listeners and then selects the first row
 * directly. A mouse press selects the row under the pointer unless that row is already selected,
 * and drag motion is ignored.
 */
package connection.manager.view;

import connection.Peer;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ConnList extends JList {
    public static class ConnListModel extends DefaultListModel {
        public void addPeer(Peer pPeer) {
            super.addElement(pPeer);
        }

        public void removePeer(Peer pPeer) {
            super.removeElement(pPeer);
        }

        public void removePeers(Peer[] pPeers) {
            if (pPeers == null) {
                return;
            }

            for (Peer p : pPeers) {
                removePeer(p);
            }
        }

        public void setPeers(Peer[] pPeers) {
            clear();

            if (pPeers == null) {
                return;
            }

            for (Peer p : pPeers) {
                addElement(p);
            }
        }

        void updatePeer(Peer pPeer) {
            int theIndex = indexOf(pPeer);
            // A peer missing from the model gives -1, which is clamped so the change event names
            // row 0 instead.
            theIndex = theIndex < 0 ? 0 : theIndex;

            //fire ListDataEvent.CONTENTS_CHANGED so Lists update
            fireContentsChanged(this, theIndex, theIndex);
        }
    }

    /**
     * True only while setPeers runs, so the clear and each re-add do not trigger per-row
     * selection.
     */
    private boolean mUpdating = false;

    public ConnList() {
        super(new ConnListModel());
        getModel().addListDataListener(new ListDataListener() {
            public void contentsChanged(ListDataEvent e) {
                if (!mUpdating) {
                    handleContentsChanged(e);
                }
            }

            public void intervalAdded(ListDataEvent e) {
                if (!mUpdating) {
                    handleIntervalAdded(e);
                }
            }

            public void intervalRemoved(ListDataEvent e) {
                if (!mUpdating) {
                    handleIntervalRemoved(e);
                }
            }
        });
        addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent pEvent) {
                handleThisMousePressed(pEvent);
            }
        });
    }

    public void addPeer(Peer pPeer) {
        getModel().addPeer(pPeer);
    }

    public ConnListModel getModel() {
        return (ConnListModel) super.getModel();
    }

    public Peer getPeerByName(String pPeerName) {
        for (Peer peer : getPeers()) {
            // The first peer with a matching name wins; a null pPeerName throws
            // NullPointerException.
            if (pPeerName.equals(peer.getName())) {
                return peer;
            }
        }
        return null;
    }

    /**
     * The inherited method returns the nearest row even for a point in the empty area below the
     * last row; here such a point gives -1, because the point must lie inside that row's cell
     * bounds.
     */
    public int locationToIndex(Point pLocation) {
        int theIndex = super.locationToIndex(pLocation);

        if (theIndex != -1 && !getCellBounds(theIndex, theIndex).contains(pLocation)) {
            theIndex = -1;
        }

        return theIndex;
    }

    public Peer[] getPeers() {
        // The array is sized to the model at this moment, so it is a snapshot that later model
        // changes do not alter.
        Peer[] res = new Peer[getModel().size()];
        getModel().copyInto(res);

        return res;
    }

    public Peer getSelectedPeer() {
        return (Peer) getSelectedValue();
    }

    public Peer[] getSelectedPeers() {
        Object[] theValues = getSelectedValues();
        Peer[] theResult = new Peer[theValues.length];

        System.arraycopy(theValues, 0, theResult, 0, theValues.length);

        return theResult;
    }

    //event handling
    private void handleContentsChanged(ListDataEvent pEevent) {
    }

    private void handleIntervalAdded(ListDataEvent pEevent) {
        selectIndex(pEevent.getIndex0());
    }

    /**
     * The model is already smaller when this runs. Removing row 2 of 3 leaves size 2, so index0 2
     * exceeds 1 and row 1 is selected. Removing row 0 of 3 selects the new row 0. An empty model
     * leaves -1, and nothing is selected.
     */
    private void handleIntervalRemoved(ListDataEvent pEevent) {
        int theIndex = -1;

        if (pEevent.getIndex0() > getModel().size() - 1) {
            theIndex = getModel().size() - 1;
        } else if (getModel().size() > 0) {
            theIndex = pEevent.getIndex0();
        }

        selectIndex(theIndex);
    }

    /**
     * Pressing a row that is already selected keeps the whole multi-selection. Pressing any other
     * row replaces the selection with that row alone.
     */
    private void handleThisMousePressed(MouseEvent pEvent) {
        int clickedRow = locationToIndex(pEvent.getPoint());
        if (clickedRow != -1) {
            boolean isRowSelected = false;
            for (int i : getSelectedIndices()) {
                if (i == clickedRow) {
                    isRowSelected = true;
                }
            }
            if (!isRowSelected) {
                setSelectedIndex(clickedRow);
            }
        }
    }

    public void removePeers(Peer[] pPeers) {
        getModel().removePeers(pPeers);
    }

    private void selectIndex(final int pIndex) {
        // Deferred until the current model event has finished dispatching. The bounds are
        // rechecked at run time because the model may have shrunk in between.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (pIndex >= 0 &&
                        pIndex < getModel().size()) {
                    setSelectedIndex(pIndex);
                }
            }
        });
    }

    // mouse motion events are swallowed, so dragging does not change the selection
    protected void processMouseMotionEvent(MouseEvent pEvent) {
    }

    /**
     * The finally block clears the flag even if the model throws, so later add and remove events
     * still reach the selection handlers.
     */
    public void setPeers(Peer[] pPeers) {
        mUpdating = true;
        try {
            getModel().setPeers(pPeers);
        } finally {
            mUpdating = false;
        }
        if (getModel().size() > 0) {
            setSelectedIndex(0);
        }
    }

    public void updatePeer(Peer pPeer) {
        getModel().updatePeer(pPeer);
    }
}
