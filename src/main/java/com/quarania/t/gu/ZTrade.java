/*
 * QuaraNia subclass whose constructor sets this build's app id, rating-prompt app name and package
 * name.
 */
package com.quarania.t.gu;

import com.quarania.QuaraNia;
import com.quarania.and.Config;
import com.quarania.and.RatePrompt;

public class ZTrade extends QuaraNia {
	public ZTrade() {
		Config.appId = "mtradegu";
		RatePrompt.appName = "Copperfield Capital ZTrade";
		RatePrompt.packageName = "com.quarania.t.gu";
	}
}
