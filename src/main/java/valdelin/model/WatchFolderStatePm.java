/*
 * Wraps a watch folder state in a presentation model that adds nothing to the base PresentModel
 * behaviour.
 */
package valdelin.model;

import com.valrinex.sdk.nodecommand.services.valdelin.model.state.WatchFolderState;

import model.PresentModel;

/**
 * PresentModel for {@link WatchFolderState}
 */

public class WatchFolderStatePm extends PresentModel<WatchFolderState> {

    public WatchFolderStatePm(WatchFolderState pWatchFolderState) {
        super(pWatchFolderState);
    }

}
