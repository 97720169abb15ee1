/*
 * Opens a store page for the link held in a string resource, choosing the link form by device. An
 * Amazon device gets an app-id scheme, the Play Store gets its own URI when it is available, and
 * otherwise a market URI is used. Each case passes MarketUtils.openLink a primary link and a web
 * fallback.
 */
package com.gartefen.Kiyosaki;

import android.content.Context;
import android.widget.Toast;

public class Market98513 {
	public void runIntent(Context context) {
		
		final String url = context.getApplicationContext().getResources().getString(R.string.Market98513_sublink);
		
		if (MarketUtils.isAmazonDevice()) {
			String pname = MarketUtils.getAmazonAppId(url);
			// An empty app id means no usable link can be built, so the user sees a toast instead.
			if (pname.length() > 0) {
				MarketUtils.openLink(context, "amzn://apps/" + pname, "http://www.amazon.com/gp/mas/dl/" + pname);
			}
			else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else { 
			if (MarketUtils.isPlayStoreAvailable()){
		    	String storeUri = MarketUtils.getPlayStoreId(context, url);
		    	// A null or empty store URI opens nothing and shows no message.
		    	if (storeUri != null && !storeUri.equals("")){ 
		    		MarketUtils.openLink(context, storeUri, storeUri);
		    	}
			}
			else {
				// Links that start with "details?" or "developer?" get the store/apps/ web path;
				// any other link is appended straight after store/.
				MarketUtils.openLink(context, "market://" + url, ((!url.startsWith("details?") && !url.startsWith("developer?")) ? "http://play.google.com/store/" + url : "http://play.google.com/store/apps/" + url));
			}
		}
		
	}
}
