/*
 * Represents a hot folder job started from the remote side, shown with an icon injected from the
 * application's resource map. After each batch of session events it takes its name from the last
 * Xfer's cookie name. If it is still unnamed, it uses a shortened source name instead. Each
 * statistics update also pushes the batch file list to the files UI.
 */
package xfer;

import solrafen.faspmanager.FaspManager;
import solrafen.faspmanager.FileInfo;
import solrafen.faspmanager.FileTransferSession;
import solrafen.frameworks.ui.util.FileDisplayHelper;
import solrafen.frameworks.util.MiscUtils;

import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jdesktop.application.Application;
import org.jdesktop.application.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotMyHotFolderJob extends HotFolderJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(NotMyHotFolderJob.class);

    private static final long serialVersionUID = 3414699417161690422L;
    @Resource
    private ImageIcon icon;

    public NotMyHotFolderJob(String id, FaspManager faspManager, boolean upload) {
        super(id, faspManager);
        setUpload(upload);

        // Fills the @Resource icon field from this class's resource map.
        Application.getInstance().getContext().getResourceMap(NotMyHotFolderJob.class).injectFields(this);

        LOGGER.debug("new remotely-initiated hot folder - id=" + getId());
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    protected void handleUpdateXfer(LinkedList<FileSessionEvent> pEvents) {
        super.handleUpdateXfer(pEvents);

        FileSessionEvent last = pEvents.getLast();
        Xfer xfer = last.getXfer();
        // A non-empty cookie name always replaces a different current name. The source name is
        // used only when the job has no name yet, shown as at most two entries, in the local OS
        // format for uploads and Linux format otherwise.
        if (xfer.getXferCookie().name.length() > 0 && !xfer.getXferCookie().name.equals(getName())) {
            setName(xfer.getXferCookie().name);
        }
        else if (getName().length() == 0 && xfer.getSource() != null) {
            // truncate source name
            setName(FileDisplayHelper.toFileNameDisplayString(xfer.getSource(), 2,
                    isUpload() ? MiscUtils.getOs() : MiscUtils.Os.LINUX));
        }
    }

    @Override
    protected void updateStats(FileTransferSession.Event event, Xfer xfer, FileInfo fileInfo) {
        super.updateStats(event, xfer, fileInfo);
        ((JobFilesUI)getFilesUI()).setFiles(getBatchFileList());
    }
}
