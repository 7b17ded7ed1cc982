package com.quarania.t.pe;

import com.quarania.QuaraNia;
import com.quarania.and.Config;
import com.quarania.and.RatePrompt;

public class ZTrade extends QuaraNia {
    public ZTrade() {
        Config.appCode = "mtradepe";
        RatePrompt.appTitle = "Summit ZTrade";
        RatePrompt.packageName = "com.quarania.t.pe";
    }
}
