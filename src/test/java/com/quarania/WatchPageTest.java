package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.ActionEvent;
import com.quarania.and.BasePanel;
import com.quarania.and.ComboBox;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.Desktop;
import com.quarania.and.Event;
import com.quarania.and.GlyphRun;
import com.quarania.and.GroupNode;
import com.quarania.and.HitSpot;
import com.quarania.and.InputField;
import com.quarania.and.OrderList;

import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A page of the page panel PG (page code "PG?x") is created from its page menu, edited in its editor and listed again
 * by the next session; in the symbol folders (VW, "VW?v") typed text lists the stand-in's matching symbols.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchPageTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    @Test
    public void pageIsCreatedEditedAndShownToTheNextSession() throws Exception {
        BasePanel page = openPage("PG?x");
        MenuTest.tapBar(view(), view().getWidth() - 2);   // the page's menu button
        MenuTest.tapRow(view(), "New page");
        ((InputField) find("Page name")).setName("Tech");
        tap(find("Create"));
        ((InputField) find("Account")).setName("acct_" + Config.userId);
        tap(find("Add"));   // ?S=Tech&N=acct_1001&Q=pa
        waitFor(() -> Config.engine.getItem(11, "Tech") instanceof GroupNode && ((GroupNode) Config.engine.getItem(11, "Tech")).cacheList.size() == 1);
        OrderList pages = Config.engine.getOrCreateTable(11, "listof", false, false);
        assertFalse(pages.contains("Tech"));   // the page list is the server's, asked for when a page panel opens
        tapRow(page, "acct_" + Config.userId);   // the entry goes into the editor
        tap(find("Remove"));   // ?S=Tech&N=acct_1001&Q=pd
        waitFor(() -> ((GroupNode) Config.engine.getItem(11, "Tech")).cacheList.size() == 0);

        Config.engine.removeRecord(pages);   // a new process: no page list, no request sent yet
        Config.engine.clearHistory();
        openPage("PG?x");   // the next session
        waitFor(() -> Config.engine.getOrCreateTable(11, "listof", false, false).contains("Tech"));
    }

    @Test
    public void defaultPageShowsTheAccountsAndANewPageIsListedAndRenamed() throws Exception {
        LogonTest.logon("demo", "demo", null);
        View view = view();
        MenuTest.openPage(view, "Watch lists");
        BasePanel page = (BasePanel) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        waitFor(() -> page.detailPanel.model.validCount == 2);   // firstview: the stand-in's account and its portfolio
        assertEquals("acct_" + Config.userId, page.detailPanel.model.getSeries(0).name);
        MenuTest.tapBar(view, view.getWidth() - 2);   // the page's menu button
        MenuTest.tapRow(view, "New page");
        ((InputField) find("Page name")).setName("Tech");
        tap(find("Create"));
        ((InputField) find("Account")).setName("acct_" + Config.userId);
        tap(find("Add"));
        waitFor(() -> ((GroupNode) Config.engine.getItem(11, "Tech")).cacheList.size() == 1);
        MenuTest.tapBar(view, view.getWidth() - 2);   // Done: the page is stored
        assertTrue(switcher(view).contains("Tech"));
        MenuTest.tapBar(view, view.getWidth() - 2);
        MenuTest.tapRow(view, "Rename");
        ((InputField) find("Page name")).setName("Growth");
        tap(find("Rename"));   // ?S=Tech&N=Growth,0&Q=gr
        java.util.List<String> pages = switcher(view);
        assertTrue(pages.contains("Growth") && !pages.contains("Tech"));
        waitFor(() -> Config.engine.getItem(11, "Growth") instanceof GroupNode);   // the stand-in's page, renamed
    }

    /** The pages the page switcher (a tap on the page's title) lists; the switcher closes again. */
    private static java.util.List<String> switcher(View view) throws Exception {
        MenuTest.tapBar(view, view.getWidth() / 2);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < Component.mainWidget.getSize(); i++) names.add(Component.mainWidget.getItem(i));
        Config.rootScreen.dismiss(Component.mainWidget);
        return names;
    }

    @Test
    public void typedTextListsMatchesAndThePickJoinsTheFolder() throws Exception {
        BasePanel page = openPage("VW?v");
        page.onKeyDown(new Event(Component.mainWidget, 0, null, "Edit"));   // the pick in the folder's menu
        InputField search = (InputField) find("Symbol");
        search.handleKey('a', 0, 0, false, 0);   // the keys typed into the field: /ss?S=a&Q=us
        LogonTest.idle(3);
        search.handleKey('c', 0, 0, false, 0);   // narrows the complete answer, asks nothing
        ComboBox results = Component.dialogWidget;
        waitFor(() -> results.count == 1);
        assertEquals("ACME", results.items[0].name);
        results.select(0, true, false);   // the tap on the listed symbol
        assertEquals("ACME", Config.engine.getOrCreateTable(12, "New List", false, false).getRecordAt(0).name);
    }

    /** Logs on and opens the page code in the desktop's active slot, as a saved page opens. */
    private static BasePanel openPage(String code) throws Exception {
        LogonTest.logon("demo", "demo", null);
        Desktop d = Config.rootScreen;
        assertTrue(d.resolveCode(code, null, null, null, null));
        LogonTest.idle(5);
        return (BasePanel) d.slots[d.side][d.activeSlot];
    }

    private static View view() {
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return view;
    }

    /** The part of the screen whose label (a button's name or an input field's caption) starts with text. */
    private static Component find(String text) {
        View view = view();
        for (int y = 0; y < view.getHeight(); y += 4) {
            for (int x = 0; x < view.getWidth(); x += 4) {
                Component c = Config.rootScreen.findChildAt(x, y, true, false);
                String label = c instanceof InputField ? c.caption : c == null ? null : c.name;
                if (label != null && label.startsWith(text)) {
                    return c;
                }
            }
        }
        throw new AssertionError(text + " not shown");
    }

    private static void tap(int x, int y) throws Exception {
        View view = view();
        LogonTest.touch(view, x, y);
        LogonTest.idle(2);
    }

    private static void tap(Component c) throws Exception {
        tap(c.absoluteBounds[0] + c.absoluteBounds[2] / 2, c.absoluteBounds[1] + c.absoluteBounds[3] / 2);
    }

    /** The list's report of a tap on the row that shows the named record (ListPainterBase to its panel). */
    private static void tapRow(BasePanel page, String name) throws Exception {
        int[] b = page.detailPanel.absoluteBounds;
        view();
        for (int y = b[1]; y < b[1] + b[3]; y++) {
            HitSpot h = Config.rootScreen.getCell(b[0] + 20, y);
            if (h != null && h.tag instanceof GlyphRun && name.equals(((GlyphRun) h.tag).name)) {
                page.onTouch(new ActionEvent(page.detailPanel, 0, h, 1));
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            LogonTest.idle(1);
        }
        assertTrue(done.getAsBoolean());
    }
}
