/*
 * Picks and builds one ad banner from a cached config of newline-separated lines, each holding six
 * pipe-separated fields: percentage, network, ad code, position, log flag and slot id. getAdView
 * refreshes that config in the background after fifteen minutes, picks a line with a random dice
 * and passes its network to AdViewFactory. run stores the server replies. After setBkp, later
 * calls walk the backup lines at the end of the config instead of rolling the dice.
 */
package com.zalronia;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AdLoader implements MyRunnable {

	AdActivity ctx;
	ErrorReporter er;
	private String pkgName;
	
	private static String AD_CONFIG_URL = "http://www.adserver.example/getcad19.php";
	private static String AD_LOG_URL = "http://www.adserver.example/adlog.php";
	/**
	 * Used when no usable config is stored; its percentage of 100 means the dice, which stays
	 * below 100, always selects this single line.
	 */
	public static String AD_DEFAULT = "100|mobfox|YOUR_MOBFOX_PUBLISHER_ID|-1|0|0";
	private boolean isBkp;
	private int currBkp;
	private int _pos;
	private static int AD_MINS = 15;
	ArrayList<String> usedNetworks;
	
	public AdLoader(AdActivity _ctx){
		ctx = _ctx;
		er = ErrorReporter.getInstance(ctx);
		pkgName = ctx.getPackageName();
	}
	
	public int getPos(){
		return this._pos;
	}
	
	public void setBkp(){
		isBkp = true;
	}
	
	public View getAdView() {
		View adView = null;
		// Minutes since the config was last stored; for example, 1,200,000 ms elapsed gives 20,
		// which exceeds AD_MINS and starts a refresh. This call still uses the cached config
		// because the request runs asynchronously.
		float mins = (System.currentTimeMillis()-MyPreferences.getAdTime(ctx))/60000f;
		if(mins>AD_MINS){
			er.RecoltInformations(ctx,false);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			String s = (er.tCountry.equals("")?"xx":er.tCountry);
			nvps.add(new BasicNameValuePair("country",s));
			nvps.add(new BasicNameValuePair("id",er.androidId));
			nvps.add(new BasicNameValuePair("app",AppUtils.appTag));
			nvps.add(new BasicNameValuePair("pkg",pkgName));
			new ActionTask(nvps,this).execute(AD_CONFIG_URL);
		}
		String adStr = MyPreferences.getAdPref(ctx);
		if(adStr.equals("")||!adStr.contains("|"))
			adStr=AD_DEFAULT;
		String network = "",code = "",log="",slot_id="";
		String[] lines = adStr.split("\n");
		try{
			if(!isBkp){
				if(lines!=null){
					currBkp = 0;
					for(String s : lines){
						// Lines with a percentage above 100 count as backups; the backup branch
						// reads them counting back from the end, so they are expected to come
						// last.
						if(Integer.parseInt(s.split("\\|")[0])>100)
							currBkp++;
					}
				}
				double dice = Math.random()*100;
				usedNetworks = new ArrayList<String>();
				for(String l :lines){
					String[] d = l.split("\\|");
					int percentage = Integer.parseInt(d[0]);
					if(dice<=percentage){
						network = d[1];
						code = d[2];
						_pos = Integer.parseInt(d[3]);
						log = d[4];
						slot_id = d[5];
						break;
					}
				}
			}
			else if(currBkp>0&&lines.length>=currBkp){
				do{
					// With currBkp 2 and four lines, this reads lines[2] and then lines[3]. It
					// skips backups whose network was already tried and stops when none remain.
					String[] d = lines[lines.length-currBkp].split("\\|");
					network = d[1];
					code = d[2];
					log = d[4];
					slot_id = d[5];
					currBkp--;
				}while(currBkp>0&&usedNetworks.contains(network));
			}
			AdCustomView acv = AdViewFactory.getAdCustomView(network);
			// A network already shown in this round is not built again, so a network that failed
			// is not retried.
			if(acv!=null&&!usedNetworks.contains(network)){
				adView = acv.getAdView(ctx,code);
				usedNetworks.add(network);
				if(log.equals("1"))
					logRequest(slot_id);
			}
			if(!isBkp&&acv==null)
				adView = getDefaultAdView();
		}catch(Exception e){
			er.sendToServer(e,AppUtils.appTag+".getAdView");
			// Parsing errors, such as a line with fewer than six fields, are reported, and outside
			// backup mode the default view is used instead.
			if(!isBkp&&adView==null)
				adView = getDefaultAdView();
		}
		return adView;
	}

	private void logRequest(String slot_id) {
		er.RecoltInformations(ctx,false);
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		String s = (er.tCountry.equals("")?"xx":er.tCountry);
		nvps.add(new BasicNameValuePair("country",s));
		nvps.add(new BasicNameValuePair("app",AppUtils.appTag));
		nvps.add(new BasicNameValuePair("id",er.androidId));
		nvps.add(new BasicNameValuePair("slot",slot_id));
		new ActionTask(nvps,this).execute(AD_LOG_URL);
	}

	public View getDefaultAdView() {
		View adView = null;
		try{
			// Callers reading getPos see -1 after the default banner is built.
			_pos = -1;
			adView = new AdMobFoxView().getAdView(ctx, AppUtils.AD_CODE);
		}
		catch(Exception e){
			er.sendToServer(e,AppUtils.appTag+".getDefaultAdView");
		}
		return adView;
	}

	@Override
	public void run(String str) {
		if(str!=null){
			String[] lines = str.split("\n");
			if(lines.length>0){
				// Replies to both the config request and the log request arrive here; only a reply
				// whose first line has six fields replaces the cached config and resets the
				// refresh timer.
				if(lines[0].split("\\|").length==6){
					MyPreferences.setAdTime(ctx, System.currentTimeMillis());
					MyPreferences.setAdPref(ctx, str);
				}
			}
		}
	}

}
