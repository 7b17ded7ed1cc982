/*
 * Constructs this variant of the shared base app and sets its config app id and its rating-prompt
 * name and package.
 */
package com.quarania.t.na;

import com.quarania.QuaraNia;
import com.quarania.and.Config;
import com.quarania.and.RatePrompt;

public class ZTrade extends QuaraNia {
    public ZTrade() {
        Config.appId = "mtradena";
        RatePrompt.appName = "Harbor Brokerage ZTrade";
        RatePrompt.packageName = "com.quarania.t.na";
    }
}
