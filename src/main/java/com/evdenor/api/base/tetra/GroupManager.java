/*
 * Declares read access to TETRA talk group data (T folders, scan lists and their groups, D folders
 * and their groups, the P default group) plus listener registration.
 */
package com.evdenor.api.base.tetra;

import android.dsp.proxy.TetraTalkGroupManagerListener;
import android.dsp.tetra.bean.DsDFolderInfo;
import android.dsp.tetra.bean.DsDGroupInfo;
import android.dsp.tetra.bean.DsPDefaultGroupInfo;
import android.dsp.tetra.bean.DsTFolderInfo;
import android.dsp.tetra.bean.DsTGroupInfo;
import android.dsp.tetra.bean.DsTScanListInfo;

import com.evdenor.api.SDKException;

import java.util.List;

public interface GroupManager {


    void registerListener(TetraTalkGroupManagerListener listener)throws SDKException;
    void unregisterListener(TetraTalkGroupManagerListener listener) throws SDKException;
    DsPDefaultGroupInfo getTetraPDefaultGroup() throws SDKException;

    List<DsTFolderInfo> getTetraTReadFolders()throws SDKException;
    DsTFolderInfo getTetraTReadFolderInfo(int folderIndex)throws SDKException;
    /**
     * In GroupManagerImpl, type 0 reads indexOfReadFolder as a folder index and type 1 as a scan
     * list index; other values throw SDKException.
     */
    List<DsTGroupInfo> getTetraTReadFolderGroups(int type, int indexOfReadFolder) throws SDKException;
    DsTGroupInfo getTetraTReadFolderGroupInfo(int type, int indexOfReadFolder, int indexOfReadGroup) throws SDKException;
    List<DsTScanListInfo> getTetraTReadScanList() throws SDKException;
    DsTScanListInfo getTetraTReadScanInfo(int indexOfReadScan) throws SDKException;

    List<DsDFolderInfo> getTetraDReadFolders() throws SDKException;
    /**
     * Indexes are zero-based; GroupManagerImpl throws SDKException when one lies outside its list.
     */
    DsDFolderInfo getTetraDReadFolderInfo(int indexOfReadFolder) throws SDKException;
    List<DsDGroupInfo> getTetraDReadFolderGroups(int indexOfReadFolder) throws SDKException;
    DsDGroupInfo getTetraDReadFolderGroupInfo(int indexOfReadFolder, int indexOfReadGroup) throws SDKException;

}
