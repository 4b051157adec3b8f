/*
 * Describes the screens the main activity can show as a fixed set of shared tab objects. Each
 * holds a label resource, a type flag, tab and drawer icons in enabled and disabled forms, a view
 * resource id and a changeable ordinal. Three static lists group them: getTabs returns the
 * split-screen or the normal list depending on the static splitScreen flag, and the lookups search
 * only that list. Labels and descriptions are read lazily through a static Context, so
 * setAppContext must be called before getLabel, getDescription, setOrdinal or findOrdinalByLabel.
 * Ordinals start at -1 for the six main tabs and are assigned later through setOrdinal, which also
 * tracks maxOrdinal.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;

import app.ids.DrawableIds;
import app.ids.ResStrings;
import app.ids.ViewIds;

import com.milalia.eptt.jcommon.Debugger;

import java.util.Vector;

public class MainTab {
	
	public static final MainTab contactsTab;
	public static final MainTab groupsTab;
	public static final MainTab recentsTab;
	public static final MainTab messagesTab;
	public static final MainTab mapTab;
	public static final MainTab switchAppTab;
	public static final MainTab splashTab;
	public static final MainTab membersTab;
	public static final MainTab sendMessageTab;
	
	/**
	 * Ordered tab lists; splitTabs is normalTabs without mapTab.
	 */
	private static final Vector<MainTab> normalTabs;
	private static final Vector<MainTab> splitTabs;
	private static final Vector<MainTab> memberTabs;
	
	/**
	 * Highest ordinal given to any tab except switchAppTab; it starts at 0 and is never lowered.
	 */
	private static int maxOrdinal;
	
	/**
	 * Position of the tab. -1 means not yet placed, and the splash, members and send-message tabs
	 * keep the fixed values -100, -101 and -102.
	 */
	private int ordinal = 0;	
	private int splitOrder = 0;
	private int labelResId;	
	/**
	 * Cached label and description, filled on first use from labelResId or set directly by
	 * setLabelText and setDescription.
	 */
	private String labelText;	
	private String descriptionText;	
	private int typeFlag;

	private static boolean splitScreen;
	
	final int tabIconRes;
	final int disabledIconRes;
	final int drawerIconRes;
	final int drawerDisabledIconRes;	
	final int listViewRes;
	
	public static final int unreadTabIconRes;
	public static final int unreadTabIconDrawerRes;
	
	// Context used to resolve label strings
	private static Context appContext;
	
	static {
		unreadTabIconRes = DrawableIds.messages_unread_tab_icon;
		unreadTabIconDrawerRes = DrawableIds.messages_unread_tab_icon_drawer;
	}
	
	// Normal flow tabs
	static {
		contactsTab = new MainTab(
				-1, 
				ResStrings.contacts_label, 
				11, 
				DrawableIds.contacts_tab_icon, 
				DrawableIds.contacts_disabled_tab_icon,				
				DrawableIds.contacts_tab_icon_drawer, 
				DrawableIds.contacts_tab_icon_drawer_disabled,
				ViewIds.listView		
				);
		
		groupsTab = new MainTab(
				-1, 
				ResStrings.groups_label, 
				12,
				DrawableIds.group_tab_icon, 
				DrawableIds.group_disabled_tab_icon, 
				DrawableIds.group_tab_icon_drawer,
				DrawableIds.group_tab_icon_drawer_disabled,
				ViewIds.listView
				);	
		
		recentsTab = new MainTab(
				-1, 
				ResStrings.callrecents_label, 
				13, 
				DrawableIds.recents_tab_icon, 
				DrawableIds.call_tab_icon, 
				DrawableIds.recents_tab_icon_drawer, 
				DrawableIds.call_tab_icon_drawer, 
				ViewIds.listView
				);
		
		messagesTab = new MainTab(
				-1, 
				ResStrings.messages_label, 
				7, 
				DrawableIds.messages_tab_icon, 
				DrawableIds.messages_disabled_tab_icon,
				DrawableIds.messages_tab_icon_drawer, 
				DrawableIds.messages_tab_icon_drawer_disabled,
				ViewIds.listView		
				);
		
		mapTab = new MainTab(
				-1, 
				ResStrings.maps_label, 
				1,  
				DrawableIds.map_tab_icon, 
				DrawableIds.map_in_call_icon, 
				DrawableIds.map_tab_icon_drawer, 
				DrawableIds.map_tab_icon_drawer,
				ViewIds.leftViewMapLayout		
				);
		
		switchAppTab = new MainTab(
				-1,
				ResStrings.switch_app_label, 0,
				DrawableIds.switch_app_tab_icon,
				DrawableIds.switch_app_tab_icon,
				DrawableIds.switch_app_drawer,
				DrawableIds.switch_app_drawer,
				-1		
				);	

		// Splash tab
		splashTab = new MainTab(
				-100,
				ResStrings.app_name, 0,
				-1, -1, -1, -1, -1);
		
		membersTab = new MainTab(
				-101,
				ResStrings.view_group_members_short, 0,
				-1, -1, -1, -1, -1);	
		
		sendMessageTab = new MainTab(
				-102,
				ResStrings.messages_label, 0,
				-1, -1, -1, -1, -1);	

		// The order of the adds fixes the order in which getTabs, findOrdinalByLabel and
		// findByOrdinal visit the tabs.
		normalTabs = new Vector<MainTab>();
		normalTabs.add(contactsTab);
		normalTabs.add(groupsTab);
		normalTabs.add(messagesTab);
		normalTabs.add(mapTab);
		normalTabs.add(recentsTab);
		normalTabs.add(switchAppTab);
		
		// Add tabs for split screen
		splitTabs = new Vector<MainTab>();

		splitTabs.add(contactsTab);
		splitTabs.add(groupsTab);
		splitTabs.add(messagesTab);
		splitTabs.add(recentsTab);
		splitTabs.add(switchAppTab);	
		
		memberTabs = new Vector<MainTab>();
		memberTabs.add(splashTab);
		memberTabs.add(mapTab);
		memberTabs.add(messagesTab);	
		memberTabs.add(membersTab);	
		memberTabs.add(sendMessageTab);	
		
		maxOrdinal = 0;
		
	}
	
	public MainTab(
			int ordinal, 
			int labelResId,
			int typeFlag,
			final int tabIconRes,
			final int disabledIconRes,
			final int drawerIconRes,
			final int drawerDisabledIconRes,
			final int listViewRes) {

		this.ordinal = ordinal;
		this.labelResId = labelResId;
		this.typeFlag = typeFlag;
		this.tabIconRes = tabIconRes;
		this.disabledIconRes = disabledIconRes;
		this.drawerIconRes = drawerIconRes;
		this.drawerDisabledIconRes = drawerDisabledIconRes;
		this.listViewRes = listViewRes;
	}
	
	public static void setAppContext(Context c) {
		appContext = c;
	}
	
	public static int getMaxOrdinal() {
		return maxOrdinal;
	}

	public static Vector<MainTab> getTabs() {
		return !splitScreen ?  normalTabs :  splitTabs;
	}
	
	/** Reset all ordinal values to default */
	public static final void resetOrdinals() {
		// Only the six main tabs go back to -1. The fixed ordinals of the other three tabs, and
		// maxOrdinal, are left as they are.
		Debugger.i("LVS", "resetOrdinals");
		contactsTab.ordinal = -1;
		groupsTab.ordinal = -1;
		recentsTab.ordinal = -1;
		messagesTab.ordinal = -1;
		mapTab.ordinal = -1;
		switchAppTab.ordinal = -1;
		
	}
	
	/**
	 * For example, with maxOrdinal 2, setOrdinal(4) on mapTab raises it to 4, while the same call
	 * on switchAppTab leaves it at 2. The log line reads the label, so appContext must already be
	 * set.
	 */
	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
		
		if (this != switchAppTab) {
			if (ordinal > maxOrdinal) {
				maxOrdinal = ordinal;
			}
		}
		
		Debugger.i("LVS", "setOrdinal: " + toString() + ", " + ordinal + ", " + getLabel() +", " + getDescription());
	}
	
	public int getTypeFlag() {
		return typeFlag;
	}
	
	public int getTabIconRes() {
		return tabIconRes;
	}
	
	public int getDrawerDisabledIconRes() {
		return drawerDisabledIconRes;
	}


	public int getDisabledIconRes() {
		return disabledIconRes;
	}
	
	/**
	 * Once cached, the label is not read from resources again, so a text set through setLabelText
	 * wins over labelResId.
	 */
	public String getLabel() {
		
		if (labelText == null) {
			labelText = appContext.getString(labelResId);
		}
		
		return labelText;
	}
	
	public int getListViewRes() {
		return listViewRes;
	}


	public String getDescription() {
		
		if (descriptionText == null) {
			descriptionText = appContext.getString(labelResId);
		}
		
		return descriptionText;
	}

	public static void clearTab(int ordinal) {
	}
	
	public int getOrdinal() {
		return ordinal;
	}
	
	public String getDebugString() {
		return "LVSDEBUG " + toString() + ", " + ordinal + ", " + getLabel() +", " + getDescription();
	}
	
	/**
	 * Names the tab by comparing its ordinal with each shared tab in turn; the first equal ordinal
	 * wins, so tabs sharing a value get the earlier name.
	 */
	public String toString() {
		String r;
		
		if (ordinal == contactsTab.ordinal) {
			r = "CONTACT";
			
		} else if (ordinal == groupsTab.ordinal) {
			r = "GROUP";
			
		} else if (ordinal == recentsTab.ordinal) {
			r = "CALLRECENTS";
			
		} else if (ordinal == messagesTab.ordinal) {
			r = "MESSAGES";
			
		} else if (ordinal == mapTab.ordinal) {
			r = "MAP";
			
		} else if (ordinal == switchAppTab.ordinal) {
			r = "SWITCH_APP";
			
		} else if (ordinal == splashTab.ordinal) {
			r = "SPLASH";
			
		} else if (ordinal == membersTab.ordinal) {
			r = "MEMBERS";
			
		} else if (ordinal == sendMessageTab.ordinal) {
			r = "SEND_MESSAGE";
	
		} else {
			r = "UNKNOWN";
		}	

		return r;
	}
	
 	/**
 	 * Returns the ordinal of the first tab in the current list whose label equals label, or -1 if
 	 * none does; -1 is also the ordinal of a tab not yet placed.
 	 */
 	public static final int findOrdinalByLabel(String label) {
 		
 		int r = -1;
 		
 		for (MainTab tab:  getTabs()) {
 			if (tab.getLabel().equals(label)) {
 				r = tab.ordinal;
 				break;
 			}
 		}
 		
 		return r;
 		
	}

	public void setSplitOrder(int i) {
		this.splitOrder = i;
	}
	
	public int getSplitOrder() {
		return splitOrder;
	}

	public void setLabelText(String label) {
		this.labelText = label;		
	}

	/**
	 * Switches which list getTabs and both lookups use.
	 */
	public static void setSplitScreen(boolean b) {
		Debugger.i("LVS", "setSplitScreen: " + b);
		splitScreen = b;
	}

	public int getDrawerIconRes() {
				return drawerIconRes;
	}

	/**
	 * Searches only the list getTabs currently returns, so in split-screen mode mapTab is not
	 * found. Returns null when no tab has that ordinal.
	 */
	public static MainTab findByOrdinal(int ordinal) {
		MainTab r = null;
		
 		for (MainTab tab:  getTabs()) {
 			if (tab.ordinal == ordinal) {
 				r = tab;
 				break;
 			}
 		}
 		
 		return r;
	}

	public static MainTab getMapTab(MainTab prev) {
		return mapTab;
	}

	public void setDescription(String description) {
		this.descriptionText = description;
	}

}
