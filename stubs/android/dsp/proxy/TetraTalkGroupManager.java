// Stand-in for the radio device's android.dsp services (no radio here): the TETRA talk groups of the codeplug: TMO
// folders and scan lists with their groups, DMO folders with their groups, the default DMO group.
package android.dsp.proxy;

import android.dsp.tetra.bean.DsDFolderInfo;
import android.dsp.tetra.bean.DsDGroupInfo;
import android.dsp.tetra.bean.DsPDefaultGroupInfo;
import android.dsp.tetra.bean.DsTFolderInfo;
import android.dsp.tetra.bean.DsTGroupInfo;
import android.dsp.tetra.bean.DsTScanListInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TetraTalkGroupManager {
    private final Listeners<TetraTalkGroupManagerListener> listeners = new Listeners<>();
    private final List<DsTFolderInfo> tFolders = new ArrayList<>();
    private final List<List<DsTGroupInfo>> tFolderGroups = new ArrayList<>();
    private final List<DsTScanListInfo> scanLists = new ArrayList<>();
    private final List<List<DsTGroupInfo>> scanListGroups = new ArrayList<>();
    private final List<DsDFolderInfo> dFolders = new ArrayList<>();
    private final List<List<DsDGroupInfo>> dFolderGroups = new ArrayList<>();
    public final DsPDefaultGroupInfo defaultGroup = new DsPDefaultGroupInfo();

    TetraTalkGroupManager() {
    }

    public void registerListener(TetraTalkGroupManagerListener listener) {
        listeners.add(listener, null);
    }

    public void unregisterListener(TetraTalkGroupManagerListener listener) {
        listeners.remove(listener);
    }

    public synchronized List<DsTFolderInfo> getTetraTFolderList() {
        return new ArrayList<>(tFolders);
    }

    public synchronized List<DsTGroupInfo> getTetraTGroupListOfFolder(int folderIndex) {
        return new ArrayList<>(tFolderGroups.get(folderIndex));
    }

    public synchronized List<DsTScanListInfo> getTetraTScanList() {
        return new ArrayList<>(scanLists);
    }

    public synchronized List<DsTGroupInfo> getTetraTGroupListOfScanList(int scanListIndex) {
        return new ArrayList<>(scanListGroups.get(scanListIndex));
    }

    public synchronized List<DsDFolderInfo> getTetraDFolderList() {
        return new ArrayList<>(dFolders);
    }

    public synchronized List<DsDGroupInfo> getTetraDGroupListOfFolder(int folderIndex) {
        return new ArrayList<>(dFolderGroups.get(folderIndex));
    }

    /** The DMO group with this id in any folder; null when the codeplug has none. */
    public synchronized DsDGroupInfo getTetraDGroup(short groupId) {
        for (List<DsDGroupInfo> groups : dFolderGroups) {
            for (DsDGroupInfo g : groups) {
                if (g.groupId == groupId) {
                    return g;
                }
            }
        }
        return null;
    }

    public DsPDefaultGroupInfo getTetraPDefaultGroup() {
        return defaultGroup;
    }

    /** Device side: the codeplug holds this TMO folder with these groups. */
    public synchronized void addTFolder(DsTFolderInfo folder, DsTGroupInfo... groups) {
        tFolders.add(folder);
        tFolderGroups.add(Arrays.asList(groups));
    }

    /** Device side: the codeplug holds this scan list with these groups. */
    public synchronized void addScanList(DsTScanListInfo scanList, DsTGroupInfo... groups) {
        scanLists.add(scanList);
        scanListGroups.add(Arrays.asList(groups));
    }

    /** Device side: the codeplug holds this DMO folder with these groups. */
    public synchronized void addDFolder(DsDFolderInfo folder, DsDGroupInfo... groups) {
        dFolders.add(folder);
        dFolderGroups.add(Arrays.asList(groups));
    }
}
