/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand;

import java.io.IOException;

import org.apache.http.client.HttpResponseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.valrinex.sdk.nodecommand.config.NodeSetting;
import com.valrinex.sdk.nodecommand.exception.NodeApiException;
import com.valrinex.sdk.nodecommand.local.LocalNode;
import com.valrinex.sdk.nodecommand.local.NodeFault;
import com.valrinex.sdk.nodecommand.local.NodeSession;
import com.valrinex.sdk.nodecommand.services.accessControl.AccessControl;
import com.valrinex.sdk.nodecommand.services.files.model.Browse;
import com.valrinex.sdk.nodecommand.services.files.model.CreateDelete;
import com.valrinex.sdk.nodecommand.services.files.model.NodeInfo;
import com.valrinex.sdk.nodecommand.services.files.model.PathsInfo;
import com.valrinex.sdk.nodecommand.services.files.model.Transfer;
import com.valrinex.sdk.nodecommand.services.files.request.BrowseRequest;
import com.valrinex.sdk.nodecommand.services.files.request.CreateRequest;
import com.valrinex.sdk.nodecommand.services.files.request.FileOperationRequest;
import com.valrinex.sdk.nodecommand.services.files.request.PathRequest;
import com.valrinex.sdk.nodecommand.services.files.request.RenameRequest;
import com.valrinex.sdk.nodecommand.services.files.request.TransferRequest;
import com.valrinex.sdk.nodecommand.services.rund.Rund;
import com.valrinex.sdk.nodecommand.services.valdelin.ValdeLin;

/**
 * A logged-in client of a node: its files API and its watch folder, services and access-control
 * APIs. The node is the in-process one of {@link LocalNode}, whose settings are described there.
 */
public class NodeClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(NodeClient.class);

    private final NodeSession mSession;
    private final ValdeLin mValdeLin;
    private final Rund mRund;
    private final AccessControl mAccessControl;

    /** Logs in with the setting's user; calls run on the calling thread. */
    public NodeClient(NodeSetting pSetting, int pApiVersion) throws NodeApiException, IOException {
        this(pSetting, pApiVersion, null);
    }

    /**
     * Logs in with the setting's user; calls run through the context.
     * @throws java.net.ConnectException when the host is not this machine
     * @throws HttpResponseException 401 for a wrong user or password
     * @throws NodeApiException 404 for an API version other than 1 or 2
     */
    public NodeClient(NodeSetting pSetting, int pApiVersion, NodeContext pContext) throws NodeApiException, IOException {
        LOGGER.debug("Logging in to [{}] with API version {}", pSetting, pApiVersion);
        LocalNode.checkReachable(pSetting.getHost());
        if (pApiVersion != 1 && pApiVersion != 2) {
            throw new NodeApiException(NodeFault.NOT_FOUND, "API version " + pApiVersion + " is not served");
        }
        LocalNode node = LocalNode.getInstance();
        NodeSession login = new NodeSession(node, pSetting.getUser(), pContext);
        login.call("Logging in to " + pSetting.getHost(), () -> {
            node.login(pSetting.getUser(), pSetting.getPass());
            return null;
        }, f -> new HttpResponseException(f.getStatus(), f.getMessage()));
        mSession = login;
        mValdeLin = new ValdeLin(mSession);
        mRund = new Rund(mSession);
        mAccessControl = new AccessControl(mSession);
    }

    /** Ends the session: later calls fail. */
    public void disconnect() {
        mSession.close();
    }

    /** @return what the node tells about itself, for the logged-in user */
    public NodeInfo nodeInfo() {
        return mSession.getNode().info();
    }

    public ValdeLin getValdeLin() throws NodeApiException {
        return mValdeLin;
    }

    public Rund getRund() throws NodeApiException {
        return mRund;
    }

    public AccessControl getAccessControl() throws NodeApiException {
        return mAccessControl;
    }

    private static NodeApiException fault(NodeFault pFault) {
        return new NodeApiException(pFault.getStatus(), pFault.getMessage());
    }

    /** Lists one page of a folder of the node's files area. */
    public Browse browse(BrowseRequest pRequest) throws NodeApiException, IOException {
        return mSession.call("Browsing " + pRequest.getPath(),
                () -> mSession.getNode().getFiles().browse(mSession.getUser(), pRequest), NodeClient::fault);
    }

    public PathsInfo getPathInfo(PathRequest pRequest) throws NodeApiException, IOException {
        return mSession.call("Reading file information",
                () -> mSession.getNode().getFiles().getPathInfo(mSession.getUser(), pRequest), NodeClient::fault);
    }

    public CreateDelete create(CreateRequest pRequest) throws NodeApiException, IOException {
        return mSession.call("Creating folders",
                () -> mSession.getNode().getFiles().create(mSession.getUser(), pRequest), NodeClient::fault);
    }

    public CreateDelete delete(PathRequest pRequest) throws NodeApiException, IOException {
        return mSession.call("Deleting",
                () -> mSession.getNode().getFiles().delete(mSession.getUser(), pRequest), NodeClient::fault);
    }

    public CreateDelete rename(RenameRequest pRequest) throws NodeApiException, IOException {
        return mSession.call("Renaming",
                () -> mSession.getNode().getFiles().rename(mSession.getUser(), pRequest), NodeClient::fault);
    }

    public CreateDelete copy(FileOperationRequest pRequest) throws NodeApiException, IOException {
        return mSession.call("Copying",
                () -> mSession.getNode().getFiles().copy(mSession.getUser(), pRequest), NodeClient::fault);
    }

    /** @return the transfer specification of an upload from this machine into the files area */
    public Transfer setupUpload(TransferRequest pRequest) throws NodeApiException, IOException {
        return mSession.call("Setting up an upload",
                () -> mSession.getNode().getFiles().setup(mSession.getUser(), pRequest, true), NodeClient::fault);
    }

    /** @return the transfer specification of a download from the files area to this machine */
    public Transfer setupDownload(TransferRequest pRequest) throws NodeApiException, IOException {
        return mSession.call("Setting up a download",
                () -> mSession.getNode().getFiles().setup(mSession.getUser(), pRequest, false), NodeClient::fault);
    }
}
