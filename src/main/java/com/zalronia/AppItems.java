package com.zalronia;

import java.util.ArrayList;

public class AppItems extends ArrayList<AppIt> {

	private static final long serialVersionUID = 1L;

	public boolean getLocked() {
		for(AppIt ai : this){
			if(ai.getLocked())
				return true;
		}
		return false;
	}

	public void addItem(AppIt appIt) {
		if(appIt!=null)
			this.add(appIt);
	}

}
