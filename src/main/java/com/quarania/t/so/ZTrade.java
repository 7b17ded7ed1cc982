/*
 * Constructs this variant of the shared base app and sets only its config app id.
 */
package com.quarania.t.so;

import com.quarania.QuaraNia;
import com.quarania.and.Config;

public class ZTrade extends QuaraNia {
    public ZTrade() {
        Config.appId = "mtradeso";
    }
}
