/*
 * Caches transfer servers both per storage type and by server id, filled one storage type at a
 * time. A later call for the same storage type replaces its list but leaves the earlier servers'
 * ids in the id map until clear(). isEmpty looks only at the id map.
 */
package connection.ats.model;

import com.valrinex.ats.api.model.v1.TransferServerInfo;
import com.valrinex.ats.api.model.v1.ak.StorageType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferServers {
    private Map<StorageType, List<TransferServerInfo>> mServersByCloud = new HashMap<StorageType, List<TransferServerInfo>>();
    private Map<String, TransferServerInfo> mServersById = new HashMap<String, TransferServerInfo>();

    public void clear() {
	mServersByCloud.clear();
	mServersById.clear();
    }

    public boolean isEmpty() {
	return mServersById.isEmpty();
    }

    public void setTransferServers(StorageType pStorage, List<TransferServerInfo> pServers) {
	if (pServers == null) {
	    return;
	}
	// A null list is ignored, while an empty list still records the storage type.
	mServersByCloud.put(pStorage, pServers);
	for (TransferServerInfo server: pServers) {
	    mServersById.put(server.getId(), server);
	}
    }

    public List<TransferServerInfo> getTransferServers(StorageType pStorage) {
	return mServersByCloud.get(pStorage);
    }

    public TransferServerInfo getTransferServer(String pId) {
	return mServersById.get(pId);
    }

}
