/*
 * Stand-in for the maker's remote command client (com.valrinex.cmdclient), which no registry serves:
 * only the members this program calls, done over SSH and SFTP with JSch.
 */
package com.valrinex.cmdclient;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of {@code info}: what the server tells about itself. A null browse-capabilities string
 * means every browse command is allowed.
 */
public class CmdReplyInfo {

    private final String mPlatform;
    private final String mCodeset;
    private final String mLang;
    private final String mTerritory;
    private final String mVersion;
    private final String mBrowseCapabilities;
    private final List<String> mDrives;
    private final int mProtocolVersion;

    public CmdReplyInfo(String pPlatform, String pCodeset, String pLang, String pTerritory, String pVersion,
            String pBrowseCapabilities, List<String> pDrives, int pProtocolVersion) {
        mPlatform = pPlatform;
        mCodeset = pCodeset;
        mLang = pLang;
        mTerritory = pTerritory;
        mVersion = pVersion;
        mBrowseCapabilities = pBrowseCapabilities;
        mDrives = new ArrayList<String>(pDrives);
        mProtocolVersion = pProtocolVersion;
    }

    public String getPlatform() {
        return mPlatform;
    }

    public String getCodeset() {
        return mCodeset;
    }

    public String getLang() {
        return mLang;
    }

    public String getTerritory() {
        return mTerritory;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getBrowseCapabilities() {
        return mBrowseCapabilities;
    }

    /** The root paths of the server; the list may be changed by the caller. */
    public List<String> getDrives() {
        return mDrives;
    }

    public int getProtocolVersion() {
        return mProtocolVersion;
    }
}
