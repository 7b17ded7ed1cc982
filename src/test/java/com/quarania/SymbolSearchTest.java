package com.quarania;

import static org.junit.Assert.assertEquals;

import com.quarania.and.BasePanel;
import com.quarania.and.ComboBox;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.Event;
import com.quarania.and.InputField;
import com.quarania.and.OrderList;
import com.quarania.stubs.DataServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** In the symbol folders (VW, page code "VW?v") typed text lists the stand-in's matching symbols; the picked one joins the folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SymbolSearchTest {
    private DataServer server;

    @Before
    public void startServer() throws Exception {
        server = new DataServer("demo", "demo");
        server.start(18080);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void typedTextListsMatchesAndThePickJoinsTheFolder() throws Exception {
        BasePanel page = WatchPageTest.openPage("VW?v");
        page.onKeyDown(new Event(Component.mainWidget, 0, null, "Edit"));   // the pick in the folder's menu
        InputField search = (InputField) WatchPageTest.find("Symbol");
        search.handleKey('a', 0, 0, false, 0);   // the keys typed into the field: /ss?S=a&Q=us
        LogonTest.idle(3);
        search.handleKey('c', 0, 0, false, 0);   // narrows the complete answer, asks nothing
        ComboBox results = Component.dialogWidget;
        WatchPageTest.waitFor(() -> results.count == 1);
        assertEquals("ACME", results.items[0].name);
        results.select(0, true, false);   // the tap on the listed symbol
        OrderList folder = Config.engine.getOrCreateTable(12, "New List", false, false);
        assertEquals("ACME", folder.getRecordAt(0).name);
    }
}
