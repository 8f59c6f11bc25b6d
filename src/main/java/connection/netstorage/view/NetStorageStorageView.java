/*
 * The NET_STORAGE variant of HostStorageView. Both constructors only forward to the superclass,
 * one of them with a PeerPm, and getType reports the storage kind.
 */
package connection.netstorage.view;

import connection.PeerPm;
import connection.storage.HostStorageView;
import connection.storage.StorageE;

/**
 * View that captures input for NetStorage server configuration.
 */
public class NetStorageStorageView extends HostStorageView
{
    public NetStorageStorageView()
    {
        super();
    }

    public NetStorageStorageView(final PeerPm pPeerPm)
    {
        super(pPeerPm);
    }

    @Override
    public StorageE getType()
    {
        return StorageE.NET_STORAGE;
    }
}
