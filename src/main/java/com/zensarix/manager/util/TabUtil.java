/*
 * Keeps a single list of tab entries and a current position in static fields, shared by every
 * caller with no locking. The list is created on the first add; before that, reads return null or
 * zero.
 */
package com.zensarix.manager.util;

import com.zensarix.manager.abstraction.TabInfo;

import java.util.ArrayList;

public class TabUtil {
	private static ArrayList<TabInfo> data;
	private static int position = 0;

	public static ArrayList<TabInfo> getData() {
		return data;
	}

	public static void remove(int position) {
		// Indexes at or past the end are ignored; the parameter hides the stored position field.
		if (data != null&&data.size()>position) {
			data.remove(position);
		}
	}

	public static void clear() {
		if (data != null) {
			data.clear();
		}
		// Position is reset even when the list was never created.
		position = 0;
	}
	
	public static int getPosition(){
		return position;
	}
	
	public static void setPosition(int position){
		TabUtil.position = position;
	}
	
	public static TabInfo getData(int position){
		if (data == null) {
			return null;
		}
		// The index must be below size(); get throws otherwise.
		return data.get(position);
	}
	
	public static int size(){
		if (data == null) {
			return 0;
		}
		return data.size();
	}

	public static void add(TabInfo info) {
		if (data == null) {
			data = new ArrayList<TabInfo>();
		}
		data.add(info);
	}
}
