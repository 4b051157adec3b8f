/*
 * Location record that also holds the group list entry it refers to.
 */
package com.milalia.eptt.jcommon.lists;

import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;

public class GroupLocationInfo extends LocationInfo {

    public GroupList.Entry entry;

}
