/*
 * Maps two-letter panel IDs to panels and numbers, and panel objects back to type numbers.
 * createByName builds a new panel for an ID. createOrReuse first asks a candidate panel to give
 * back a child for that ID and only builds, titles and opens a request on a new one when none
 * comes back. getTypeId, getTypeIndex and getTypeCode are separate lookup tables. Each covers its
 * own set of IDs or classes, and any of them may return -1, which callers have to handle.
 */
package com.quarania.pub;

import com.quarania.and.Config;
import com.quarania.and.BasePanel;
import com.quarania.and.ControlPanel;
import com.quarania.and.ResultCallback;
import com.quarania.and.Component;

//-----------------------------------------------------------------------------
//--- Component Factory ---
//-----------------------------------------------------------------------------
// Description: Creates panels from their two letter IDs
//
//
//-----------------------------------------------------------------------------
public class VC {

        //-----------------------------------------------------------------------------
        //--- Get Component ID ---
        //-----------------------------------------------------------------------------
        // Description: Returns an ID for a particular panel type
        //
        //
        //-----------------------------------------------------------------------------
        public static int getTypeId(Component paramObject) {
                // The checks run top to bottom and the first instanceof that holds wins, so moving
                // a line changes the result for any class that extends an earlier one. P2, PI and
                // MC all share 1, and any object not matched ends at -1.
                int id = 1;
                if (paramObject instanceof TradePanel2)
                        id = 0;
                else if ((paramObject instanceof P2) || (paramObject instanceof PI) ||
                                (paramObject instanceof MC))
                        id = 1;
                else if (paramObject instanceof G2)
                        id = 2;
                else if (paramObject instanceof BrowserPanel)
                        id = 3;
                else if (paramObject instanceof VF)
                        id = 4;
                else if (paramObject instanceof SymbolPage)
                        id = 5;
                else if (paramObject instanceof PE)
                        id = 6;
                else if (paramObject instanceof OrderPanel)
                        id = 7;
                else if (paramObject instanceof MM)
                        id = 8;
                else if (paramObject instanceof FX)
                        id = 9;
                else
                        id = -1;

                return id;
        }

        //-----------------------------------------------------------------------------
        //--- Create By Name ---
        //-----------------------------------------------------------------------------
        // Description: Creates a panel based on its two letter ID
        //
        //
        //-----------------------------------------------------------------------------
        public static BasePanel createByName(String paramString) {
                // A null or unknown ID gives null rather than throwing, and createOrReuse tests
                // for that. Matching uses case-sensitive String.equals, and every call builds a
                // fresh panel. "VI" builds the same class as "VW", and "NE" builds a ControlPanel
                // from the library package.
                if (paramString != null) {
                        if (paramString.equals("EA"))
                                return new OrderPanel();
                        if (paramString.equals("O2"))
                                return new TradePanel2();
                        if (paramString.equals("P2"))
                                return new P2();
                        if (paramString.equals("G2"))
                                return new G2();
                        if (paramString.equals("VD"))
                                return new BrowserPanel();
                        if (paramString.equals("VF"))
                                return new VF();
                        if (paramString.equals("VR"))
                                return new ResultView();
                        if (paramString.equals("VS"))
                                return new StatView();
                        if (paramString.equals("VT"))
                                return new VT();
                        if (paramString.equals("VW"))
                                return new VW();
                        if (paramString.equals("VI"))
                                return new VW();
                        if (paramString.equals("VH"))
                                return new ChartPage();
                        if (paramString.equals("VO"))
                                return new SymbolPage();
                        if (paramString.equals("SO"))
                                return new SO();
                        if (paramString.equals("PG"))
                                return new PG();
                        if (paramString.equals("PI"))
                                return new PI();
                        if (paramString.equals("NE"))
                                return new ControlPanel();
                        if (paramString.equals("PE"))
                                return new PE();
                        if (paramString.equals("MM"))
                                return new MM();
                        if (paramString.equals("FX"))
                                return new FX();
                        if (paramString.equals("MC"))
                                return new MC();
                }
                return null;
        }

        //-----------------------------------------------------------------------------
        //--- Create Or Reuse ---
        //-----------------------------------------------------------------------------
        // Description: Returns an existing BasePanel if found or Creates one if not
        //
        //
        //-----------------------------------------------------------------------------
        public static BasePanel createOrReuse(String panel_id_key, String showoptions , BasePanel candidate) {
                // phase says how far creation got, for the error message: 0 while the panel is
                // being looked up or built, 1 once a new panel exists and openRequest is about to
                // run.
                BasePanel r = null;
                int phase = 0;

                // A panel handed back by the candidate is returned as it is, with no new title and
                // no openRequest, because the steps below run only while r is still null.
                if (candidate != null)
                        r = candidate.detachChild(panel_id_key); // See if we can reuse the existing one
                try {
                        if (r == null) {
                                if (panel_id_key != null)
                                        r = createByName(panel_id_key);  // we can't reuse the existing one so try create another

                                if (r != null) {
                                        // Only a freshly built panel gets the ID as its title. It
                                        // gets a request opened with the show options only if it
                                        // implements ResultCallback.
                                        r.title = panel_id_key;
                                        phase = 1;
                                        if ( r instanceof ResultCallback)
                                                Config.protocol.openRequest(r, showoptions);
                                }
                        }
                        return r;
                } catch (Exception e) {
                        // Failures are logged with phase and arguments instead of being thrown. At
                        // phase 0 createByName failed, so null is returned. At phase 1 the new
                        // panel is returned even though openRequest did not finish.
                        System.out.println("*** Exception at phase  " + phase + " (" + panel_id_key + ","  + showoptions + "): " + e.toString());
                        e.printStackTrace();
                }

                return r;
        }

        //-----------------------------------------------------------------------------
        //--- Get Type Index ---
        //-----------------------------------------------------------------------------
        // Description: Returns the index of a panel type from its two letter ID
        //
        //
        //-----------------------------------------------------------------------------
        public static int getTypeIndex(String paramString) {
                // Only these seven IDs get an index from 0 to 6; every other string, and null,
                // gives -1. O2 to VO give the same numbers that getTypeId gives for the classes
                // createByName builds from them. EA gives 6 here, though, while getTypeId gives 7
                // for an OrderPanel, so the two numberings cannot be swapped for each other.
                int i = -1;
                if (paramString != null) {
                        if (paramString.equals("O2"))
                                i = 0;
                        else if (paramString.equals("P2"))
                                i = 1;
                        else if (paramString.equals("G2"))
                                i = 2;
                        else if (paramString.equals("VD"))
                                i = 3;
                        else if (paramString.equals("VF"))
                                i = 4;
                        else if (paramString.equals("VO"))
                                i = 5;
                        // EA is tested in a separate if, not an else-if. Since EA equals none of
                        // the strings above, the result is the same.
                        if (paramString.equals("EA"))
                                i = 6;
                }
                return i;
        }

        //-----------------------------------------------------------------------------
        //--- Get Command Code ---
        //-----------------------------------------------------------------------------
        // Description: Returns the code of a panel type from its two letter ID
        //
        //
        //-----------------------------------------------------------------------------
        public static int getTypeCode(String paramString) {
                // Codes are not unique: P2, PI and MC all give 15, and VR and VT both give 8. VI,
                // PE, MM and FX are accepted by createByName but fall to -1 here, like unknown
                // IDs, so an ID cannot be recovered from its code.
                int i = -1;
                if (paramString != null) {
                        if (paramString.equals("EA"))
                                i = 14;
                        else if (paramString.equals("O2"))
                                i = 16;
                        else if (paramString.equals("P2"))
                                i = 15;
                        else if (paramString.equals("VD"))
                                i = 11;
                        else if (paramString.equals("G2"))
                                i = 12;
                        else if (paramString.equals("VF"))
                                i = 13;
                        else if (paramString.equals("VR"))
                                i = 8;
                        else if (paramString.equals("VS"))
                                i = 7;
                        else if (paramString.equals("VT"))
                                i = 8;
                        else if (paramString.equals("VW"))
                                i = 22;
                        else if (paramString.equals("VH"))
                                i = 10;
                        else if (paramString.equals("VO"))
                                i = 17;
                        else if (paramString.equals("SO"))
                                i = 18;
                        else if (paramString.equals("PG"))
                                i = 19;
                        else if (paramString.equals("NE"))
                                i = 20;
                        else if (paramString.equals("PI"))
                                i = 15;
                        else if (paramString.equals("MC"))
                                i = 15;
                        else
                                i = -1;
                }
                return i;
        }

}
