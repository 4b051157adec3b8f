// Stand-in for the radio device's android.dsp services (no radio here): the DMR trunking subgroups and contacts of
// the codeplug and the selected contact.
package android.dsp.proxy;

import android.content.Intent;
import android.dsp.dmrT.bean.DmrTSubGroupContactInfo;

import java.util.ArrayList;
import java.util.List;

public class DmrContactManager {
    private final DspManager dsp;
    private final List<Object> subGroupAliases = new ArrayList<>();
    private final List<List<DmrTSubGroupContactInfo>> subGroups = new ArrayList<>();
    private DmrTSubGroupContactInfo current;

    DmrContactManager(DspManager dsp) {
        this.dsp = dsp;
    }

    public synchronized List<Object> getDmrTSubGroupList() {
        return new ArrayList<>(subGroupAliases);
    }

    public synchronized List<DmrTSubGroupContactInfo> getDmrTSubGroupContactList(int subGroupIndex) {
        return new ArrayList<>(subGroups.get(subGroupIndex));
    }

    public synchronized DmrTSubGroupContactInfo getDmrTContactInfoOfSubgroup(int subGroupIndex, int contactIndex) {
        return subGroups.get(subGroupIndex).get(contactIndex);
    }

    public synchronized DmrTSubGroupContactInfo getDmrTCurrentContact() {
        return current;
    }

    /** Device side: the codeplug holds this subgroup; indexes and aliases of the contacts are filled in. */
    public synchronized void addSubGroup(String alias, DmrTSubGroupContactInfo... contacts) {
        List<DmrTSubGroupContactInfo> list = new ArrayList<>();
        for (DmrTSubGroupContactInfo c : contacts) {
            c.subGroupIndex = subGroups.size();
            c.contactIndex = list.size();
            c.subGroupAlias = alias;
            list.add(c);
        }
        subGroupAliases.add(alias);
        subGroups.add(list);
    }

    /** Device side: the user selects a contact (0-based indexes); the radio announces it. */
    public void selectContact(int subGroupIndex, int contactIndex) {
        DmrTSubGroupContactInfo c;
        synchronized (this) {
            c = current = subGroups.get(subGroupIndex).get(contactIndex);
        }
        dsp.broadcast(new Intent("com.evdenor.action.dmr_t_current_contact")
                .putExtra("sub_group_index", c.subGroupIndex).putExtra("contact_index", c.contactIndex)
                .putExtra("sub_group_alias", c.subGroupAlias).putExtra("contact_alias", c.contactAlias));
    }
}
