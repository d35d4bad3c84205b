/*
 * Maps a network name to a new AdCustomView and keeps it in a static field that remove clears;
 * "mediation" and "admob" share one type, and unknown names return null.
 */
package com.zalronia;

public class AdViewFactory {
	private static AdCustomView sAdView;

    public static AdCustomView getAdCustomView(String adNetwork) {
		if(adNetwork.equals("mobfox"))
			sAdView= new AdMobFoxView();
		else if (adNetwork.equals("mmedia"))
			sAdView= new AdMMediaView();
		else if (adNetwork.equals("mediation")||adNetwork.equals("admob"))
			sAdView= new AdGoogleMobView();
		else if (adNetwork.equals("noad"))
			sAdView= new AdNoAdView();
		else if (adNetwork.equals("inmobi"))
			sAdView= new AdInMobiView();
        else
        	sAdView= null;
		return sAdView;
	}
    public static void remove(){
    	sAdView=null;
    }
}
