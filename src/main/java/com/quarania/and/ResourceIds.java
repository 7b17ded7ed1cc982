/*
 * Keeps a name-to-id table for bundled assets: registerResources fills resourceMap with each asset
 * file name paired with its R.drawable or R.raw id as a decimal string, and getResourceId parses
 * that back to an int. A lookup before registerResources has run, or for a name it does not
 * register, returns -1.
 */
package com.quarania.and;

import com.quarania.R;

// Maps asset file names to Android resource IDs
public class ResourceIds {
    public static ObjectHashMap resourceMap = new ObjectHashMap();

    public static int getResourceId(String resourceName) {
        String resIdStr = (String) resourceMap.get(resourceName);
        if (resIdStr == null) {
            return -1;
        }
        return Integer.parseInt(resIdStr);
    }

    public static void registerResources() {
        resourceMap.put("logo_spec.png", Integer.toString(R.drawable.logo_spec));
        resourceMap.put("propsrv_spec.txt", Integer.toString(R.raw.propsrv_spec));
        resourceMap.put("bottomexb.png", Integer.toString(R.drawable.bottomexb));
        resourceMap.put("spl_spec.png", Integer.toString(R.drawable.spl_spec));
        resourceMap.put("btbkn.png", Integer.toString(R.drawable.btbkn));
        resourceMap.put("icons.png", Integer.toString(R.drawable.icons));
        resourceMap.put("flags.png", Integer.toString(R.drawable.flags));
        resourceMap.put("ba.png", Integer.toString(R.drawable.ba));
        resourceMap.put("mon.png", Integer.toString(R.drawable.mon));
        resourceMap.put("propcln_0.txt", Integer.toString(R.raw.propcln_0));
        resourceMap.put("propcln_1.txt", Integer.toString(R.raw.propcln_1));
        resourceMap.put("mbbroker.png", Integer.toString(R.drawable.mbbroker));
    }
}
