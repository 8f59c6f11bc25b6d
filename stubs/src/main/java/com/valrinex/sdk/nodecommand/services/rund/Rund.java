/*
 * Stand-in for the maker's node API SDK (com.valrinex.sdk.nodecommand), which no registry serves:
 * only the members this program calls, answered by an in-process node on this machine.
 */
package com.valrinex.sdk.nodecommand.services.rund;

import java.io.IOException;

import com.valrinex.sdk.nodecommand.local.NodeFault;
import com.valrinex.sdk.nodecommand.local.NodeSession;
import com.valrinex.sdk.nodecommand.services.rund.model.Configuration;
import com.valrinex.sdk.nodecommand.services.rund.model.RunAs;
import com.valrinex.sdk.nodecommand.services.rund.model.Service;

/**
 * The node's services API. A service enabled goes from STARTING to RUNNING, one disabled from
 * STOPPING to STOPPED, each in about a second; a watchfolderd is IMPAIRED while no watchd runs
 * as its user.
 */
public class Rund {

    private final NodeSession mSession;

    public Rund(NodeSession pSession) {
        mSession = pSession;
    }

    private static RundException fault(NodeFault pFault) {
        return new RundException(pFault.getStatus(), pFault.getMessage());
    }

    public Service[] getAll() throws RundException, IOException {
        return mSession.call("Listing services", () -> mSession.getNode().getServices(mSession.getUser()), Rund::fault);
    }

    /** @return the service, or null when the node has none with this id */
    public Service get(String pId) throws RundException, IOException {
        return mSession.call("Reading service " + pId, () -> mSession.getNode().getService(mSession.getUser(), pId),
                Rund::fault);
    }

    /** @return the id of the new service */
    public String create(ServiceType pType, RunAs pRunAs, boolean pEnabled) throws RundException, IOException {
        return mSession.call("Creating a " + pType + " service",
                () -> mSession.getNode().createService(mSession.getUser(), pType, pRunAs, pEnabled), Rund::fault);
    }

    /** Changes whether the service runs (and the password of its user when given). */
    public void update(String pId, Configuration pConfiguration) throws RundException, IOException {
        mSession.call("Updating service " + pId, () -> {
            mSession.getNode().updateService(mSession.getUser(), pId, pConfiguration);
            return null;
        }, Rund::fault);
    }

    /** @return false when the node has no such service */
    public boolean delete(String pId) throws RundException, IOException {
        return mSession.call("Deleting service " + pId, () -> mSession.getNode().deleteService(mSession.getUser(), pId),
                Rund::fault);
    }
}
