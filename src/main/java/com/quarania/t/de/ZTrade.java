/*
 * QuaraNia subclass whose constructor sets this build's app id, rating-prompt app name and package
 * name.
 */
package com.quarania.t.de;

import com.quarania.QuaraNia;
import com.quarania.and.Config;
import com.quarania.and.RatePrompt;

public class ZTrade extends QuaraNia {
	public ZTrade() {
		Config.appId = "mtradede";
		RatePrompt.appName = "Summit ZTrade";
		RatePrompt.packageName = "com.quarania.t.de";
	}
}
