/*
 * Stand-in for the maker's transfer-engine manager (solrafen.faspmanager), which no registry serves:
 * only the members this program calls.
 */
package solrafen.faspmanager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The options of one transfer. Rates are in kilobits per second; 0 as target rate means unpaced.
 * tcpPort is the SSH port of the server, udpPort the data port (unused by the stand-in, which moves
 * the data over the SSH link). A non-empty token marks a session set up by a node, whose remote
 * paths lie under the node's files folder.
 */
public class XferParams implements Serializable {

    private static final long serialVersionUID = 1L;

    public int targetRateKbps;
    public int minimumRateKbps;
    public int minimumRatePercent;
    public int targetRatePercent;
    public Policy policy = Policy.DEFAULT;
    public Priority priority = Priority.DEFAULT;
    public int datagramSize;
    public boolean autoDetectCapacity;
    public boolean preCalculateJobSize;

    public Encryption encryption = Encryption.DEFAULT;
    public ContentProtection contentProtection = ContentProtection.OFF;
    public String contentProtectionPass;
    public String token;
    public String tags;

    public DeleteSource deleteSource = DeleteSource.DEFAULT;
    public String moveAfterTransferPath;
    public Overwrite overwrite = Overwrite.DEFAULT;
    public Resume resumeCheck = Resume.DEFAULT;
    public boolean preserveAccessTime;
    public boolean preserveModificationTime;
    public boolean preserveSourceAccessTime;
    public boolean preserveOwner;
    public List<String> excludePatterns = new ArrayList<String>();

    public Manifest generateManifest = Manifest.NONE;
    public String manifestDirectory;

    public String cookie = "";
    public String retryId;
    public int retryTimeoutS;
    public long retryTimeRemainingS;

    public Proxy proxy;
    public int tcpPort = 22;
    public int udpPort = 33001;
}
