/*
 * Constructs this variant of the shared base app and sets its config app id and its rating-prompt
 * name and package.
 */
package com.quarania.t.zt;

import com.quarania.QuaraNia;
import com.quarania.and.Config;
import com.quarania.and.RatePrompt;

public class ZTrade extends QuaraNia {
    public ZTrade() {
        Config.appId = "mtradezt";
        RatePrompt.appName = "ZTrade Plus";
        RatePrompt.packageName = "com.quarania.t.zt";
    }
}
