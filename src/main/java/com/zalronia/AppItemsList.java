/*
 * A list of app entries that ignores null additions and reports whether any entry is locked.
 */
package com.zalronia;

import java.util.ArrayList;

public class AppItemsList extends ArrayList<AppInfo> {
	private static final long serialVersionUID = 1L;

	public void addItem(AppInfo item) {
		if (item != null)
			this.add(item);
	}
	
	public boolean getLocked(){
		for( AppInfo item : this){
			if(item.isLocked())
				return true;
		}
		return false;
	}
}
