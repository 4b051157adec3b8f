/*
 * Exposes TETRA talk group data by forwarding to the platform talk group manager and adding bounds
 * checks on caller-supplied indexes. Every lookup fetches fresh lists from the platform manager on
 * each call, so nothing is cached and indexes are checked against the lists as they stand at that
 * moment. An out-of-range index raises SDKException carrying the size it was checked against. On
 * the T side, an integer type chooses between folders and scan lists.
 */
package com.evdenor.api.base.tetra;

import android.content.Context;
import android.dsp.proxy.TetraTalkGroupManagerListener;
import android.dsp.tetra.bean.DsDFolderInfo;
import android.dsp.tetra.bean.DsDGroupInfo;
import android.dsp.tetra.bean.DsPDefaultGroupInfo;
import android.dsp.tetra.bean.DsTFolderInfo;
import android.dsp.tetra.bean.DsTGroupInfo;
import android.dsp.tetra.bean.DsTScanListInfo;

import com.evdenor.api.SDKException;
import com.evdenor.api.base.BaseManagerImpl;

import java.util.List;

public class GroupManagerImpl extends BaseManagerImpl implements GroupManager {
    public GroupManagerImpl(Context context) throws SDKException {
        super(context);
    }

    @Override
    public void initManager() throws SDKException {
        // Only initTetraTalkGroupManager runs here; every method in this class reads
        // mTetraTalkGroupManager.
        initTetraTalkGroupManager();
    }

    @Override
    public List<DsTFolderInfo> getTetraTReadFolders() throws SDKException {
        return mTetraTalkGroupManager.getTetraTFolderList();
    }

    @Override
    public DsTFolderInfo getTetraTReadFolderInfo(int folderIndex) throws SDKException {
        // The whole list is fetched, then indexed; for a list of size 3, indexes 0 to 2 return an
        // entry, while 3 or -1 throw with size=3.
        List<DsTFolderInfo> tetraTFolder = mTetraTalkGroupManager.getTetraTFolderList();
        int size = tetraTFolder.size();
        if (folderIndex >= size||folderIndex<0) {
            throw new SDKException("folderIndex out of bounds, size=" + size);
        }
        return tetraTFolder.get(folderIndex);
    }

    @Override
    public List<DsTGroupInfo> getTetraTReadFolderGroups(int type, int indexOfReadFolder) throws SDKException {
        // Both lists are fetched before type is examined, so each size is known whichever branch
        // runs.
        List<DsTFolderInfo> tFolder = mTetraTalkGroupManager.getTetraTFolderList();
        List<DsTScanListInfo> tScanList = mTetraTalkGroupManager.getTetraTScanList();
        int folderSize = tFolder.size();
        int scanListSize = tScanList.size();
        if(type==0)
        {
            if (indexOfReadFolder >= folderSize||indexOfReadFolder<0) {
                throw new SDKException("folderIndex out of bounds, folderSize=" + folderSize);
            }
            // Type 0: the index addresses a folder, and the group list comes straight from the
            // platform for that folder.
            return mTetraTalkGroupManager.getTetraTGroupListOfFolder(indexOfReadFolder);
        }else if(type==1)
        {
            if (indexOfReadFolder >= scanListSize||indexOfReadFolder<0) {
                throw new SDKException("folderIndex out of bounds, folderSize=" + scanListSize);
            }
            // Type 1: the same index is checked against the scan list instead and selects that
            // scan list's groups.
            return mTetraTalkGroupManager.getTetraTGroupListOfScanList(indexOfReadFolder);
        }else{
            throw new SDKException("Invalid parameter of type.");
        }
    }

    @Override
    public DsTGroupInfo getTetraTReadFolderGroupInfo(int type, int indexOfReadFolder, int indexOfReadGroup) throws SDKException {
        List<DsTFolderInfo> tFolder = mTetraTalkGroupManager.getTetraTFolderList();
        List<DsTScanListInfo> tScanList = mTetraTalkGroupManager.getTetraTScanList();
        int folderSize = tFolder.size();
        int scanListSize = tScanList.size();
        if(type==0)
        {
            if (indexOfReadFolder >= folderSize||indexOfReadFolder<0) {
                throw new SDKException("folderIndex out of bounds, folderSize=" + folderSize);
            }
            // The folder's group list is fetched anew for each use in this branch; the group index
            // is checked only when that list is non-null, and a null list skips the check so the
            // method returns null.
            if (mTetraTalkGroupManager.getTetraTGroupListOfFolder(indexOfReadFolder) != null) {
                int groupSize = mTetraTalkGroupManager.getTetraTGroupListOfFolder(indexOfReadFolder).size();
                if (indexOfReadGroup >= groupSize||indexOfReadGroup<0) {
                    throw new SDKException("groupIndex out of bounds, groupSize=" + groupSize);
                }
            }
            if (mTetraTalkGroupManager.getTetraTGroupListOfFolder(indexOfReadFolder) != null) {
                return mTetraTalkGroupManager.getTetraTGroupListOfFolder(indexOfReadFolder).get(indexOfReadGroup);
            }
            return null;
        }else if(type==1)
        {
            // The scan list branch runs the same two-step check, folder index first and then group
            // index, against the scan list sizes.
            if (indexOfReadFolder >= scanListSize||indexOfReadFolder<0) {
                throw new SDKException("folderIndex out of bounds, folderSize=" + scanListSize);
            }
            if (mTetraTalkGroupManager.getTetraTGroupListOfScanList(indexOfReadFolder) != null) {
                int groupSize = mTetraTalkGroupManager.getTetraTGroupListOfScanList(indexOfReadFolder).size();
                if (indexOfReadGroup >= groupSize||indexOfReadGroup<0) {
                    throw new SDKException("groupIndex out of bounds, groupSize=" + groupSize);
                }
            }
            return mTetraTalkGroupManager.getTetraTGroupListOfScanList(indexOfReadFolder).get(indexOfReadGroup);
        }else{
            throw new SDKException("Invalid parameter of type.");
        }
    }

    @Override
    public List<DsTScanListInfo> getTetraTReadScanList() throws SDKException {
        return mTetraTalkGroupManager.getTetraTScanList();
    }

    @Override
    public DsTScanListInfo getTetraTReadScanInfo(int indexOfReadScan) throws SDKException {
        List<DsTScanListInfo> tScanList = mTetraTalkGroupManager.getTetraTScanList();
        int size = tScanList.size();
        // Bounds come from the scan list fetched in this same call; a size of 2 allows indexes 0
        // and 1.
        if (indexOfReadScan >= size||indexOfReadScan<0) {
            throw new SDKException("folderIndex out of bounds, size=" + size);
        }
        return tScanList.get(indexOfReadScan);
    }

    @Override
    public List<DsDFolderInfo> getTetraDReadFolders() throws SDKException {
        return mTetraTalkGroupManager.getTetraDFolderList();
    }

    @Override
    public DsDFolderInfo getTetraDReadFolderInfo(int indexOfReadFolder) throws SDKException {
        // Same check as getTetraTReadFolderInfo, applied to the D folder list.
        List<DsDFolderInfo> dFolder = mTetraTalkGroupManager.getTetraDFolderList();
        int size = dFolder.size();
        if (indexOfReadFolder >= size||indexOfReadFolder<0) {
            throw new SDKException("folderIndex out of bounds, size=" + size);
        }
        return dFolder.get(indexOfReadFolder);
    }

    @Override
    public List<DsDGroupInfo> getTetraDReadFolderGroups(int indexOfReadFolder) throws SDKException {
        List<DsDFolderInfo> dFolder = mTetraTalkGroupManager.getTetraDFolderList();
        int size = dFolder.size();
        if (indexOfReadFolder >= size||indexOfReadFolder<0) {
            throw new SDKException("folderIndex out of bounds, folderSize=" + size);
        }
        // Only the folder index is validated; the returned group list is whatever the platform
        // gives for that folder.
        return mTetraTalkGroupManager.getTetraDGroupListOfFolder(indexOfReadFolder);
    }

    @Override
    public DsDGroupInfo getTetraDReadFolderGroupInfo(int indexOfReadFolder, int indexOfReadGroup) throws SDKException {
        List<DsDFolderInfo> dFolder = mTetraTalkGroupManager.getTetraDFolderList();
        int size = dFolder.size();
        if (indexOfReadFolder >= size||indexOfReadFolder<0) {
            throw new SDKException("folderIndex out of bounds, folderSize=" + size);
        }
        // The group list is fetched once for its size and again for the element, so each step uses
        // the list as the platform returns it at that call.
        int dGroupSize = mTetraTalkGroupManager.getTetraDGroupListOfFolder(indexOfReadFolder).size();
        if (indexOfReadGroup >= dGroupSize||indexOfReadGroup<0) {
            throw new SDKException("groupIndex out of bounds, groupSize=" + dGroupSize);
        }
        return mTetraTalkGroupManager.getTetraDGroupListOfFolder(indexOfReadFolder).get(indexOfReadGroup);
    }

    @Override
    public void registerListener(TetraTalkGroupManagerListener listener) throws SDKException {
        // Unlike the configuration managers, the caller's listener goes straight to the platform
        // manager with no proxy; null is ignored on both register and unregister.
        if (listener != null) {
            mTetraTalkGroupManager.registerListener(listener);
        }
    }
    @Override
    public void unregisterListener(TetraTalkGroupManagerListener listener) throws SDKException {
        if (listener != null) {
            mTetraTalkGroupManager.unregisterListener(listener);
        }
    }

    @Override
    public DsPDefaultGroupInfo getTetraPDefaultGroup() throws  SDKException {
        // Returned as the platform gives it; ConfigManagerImpl.getTetraDFrequency reads its
        // groupId.
        return mTetraTalkGroupManager.getTetraPDefaultGroup();
    }

}
