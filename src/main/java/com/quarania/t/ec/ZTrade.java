/*
 * QuaraNia subclass whose constructor sets this build's app id, rating-prompt app name and package
 * name.
 */
package com.quarania.t.ec;

import com.quarania.QuaraNia;
import com.quarania.and.Config;
import com.quarania.and.RatePrompt;

public class ZTrade extends QuaraNia {
	public ZTrade() {
		Config.appId = "mtradeec";
		RatePrompt.appName = "Lantern ZTrade";
		RatePrompt.packageName = "com.quarania.t.ec";
	}
}
