/*
 * List of AppInfo that ignores null additions; getLocked returns true when any item is locked and
 * false when the list is empty.
 */
package com.zalronia;

import java.util.ArrayList;

public class AppItems extends ArrayList<AppInfo> {

	private static final long serialVersionUID = 1L;

	public boolean getLocked() {
		for(AppInfo ai : this){
			if(ai.isLocked())
				return true;
		}
		return false;
	}

	public void addItem(AppInfo appIt) {
		if(appIt!=null)
			this.add(appIt);
	}

}
