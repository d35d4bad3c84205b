/*
 * Base activity for screens with ads; noAdFound switches aLoader, which must be set beforehand, to
 * backup ad lines.
 */
package com.zalronia;

import android.app.Activity;
import android.os.Bundle;

public abstract class AdActivity extends Activity {

	protected AdLoader aLoader;
	
	public void noAdFound(){
		aLoader.setBkp();
	} 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}	
	
}
