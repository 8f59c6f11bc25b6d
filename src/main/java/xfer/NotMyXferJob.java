/*
 * Represents a transfer job started from the remote side, with an icon injected from the
 * application's resource map. After the superclass handles each batch of session events, the job
 * name follows the last Xfer's cookie name when that name is non-empty. Otherwise an unnamed job
 * takes a shortened source name.
 */
package xfer;

import solrafen.faspmanager.FaspManager;
import solrafen.frameworks.ui.util.FileDisplayHelper;
import solrafen.frameworks.util.MiscUtils;

import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jdesktop.application.Application;
import org.jdesktop.application.Resource;

public class NotMyXferJob extends XferJob {

    private static final long serialVersionUID = -9169558103321040025L;
    
    @Resource
    private ImageIcon icon;
    
    public NotMyXferJob(String id, FaspManager faspManager, boolean upload) {
        super(id, faspManager);
        
        setUpload(upload);
        Application.getInstance().getContext().getResourceMap(NotMyXferJob.class).injectFields(this);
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
        // Example: with an empty cookie name, an empty job name and a known source, the name
        // becomes up to two source entries, in the local OS format on upload and the Linux format
        // on download.
        if (xfer.getXferCookie().name.length() > 0 && !xfer.getXferCookie().name.equals(getName())) {
            setName(xfer.getXferCookie().name);
        }
        else if (getName().length() == 0 && xfer.getSource() != null) {
            // truncate source name
            setName(FileDisplayHelper.toFileNameDisplayString(xfer.getSource(), 2,
                    isUpload() ? MiscUtils.getOs() : MiscUtils.Os.LINUX));
        }
    }
}
