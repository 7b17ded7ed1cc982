package com.quarania.t.nb;

import com.quarania.QuaraNia;
import com.quarania.and.Config;
import com.quarania.and.RatePrompt;

public class ZTrade extends QuaraNia {
    public ZTrade() {
        Config.appCode = "mtradenb";
        RatePrompt.appTitle = "Harbor Brokerage ZTrade";
        RatePrompt.packageName = "com.quarania.t.nb";
    }
}
