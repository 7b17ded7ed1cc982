package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.BasePanel;
import com.quarania.and.ComboBox;
import com.quarania.and.Component;
import com.quarania.and.Config;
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
 * A page of the page panel PG (Watch lists) is created from its page menu, edited in its editor and listed again by
 * the next session; in the symbol folders (VW, Folders) typed text lists the stand-in's matching symbols. All by taps
 * on the drawn screen and keys typed into the tapped field.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchPageTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    @Test
    public void pageIsCreatedEditedAndShownToTheNextSession() throws Exception {
        View view = logon();
        MenuTest.openPage(view, "Watch lists");
        BasePanel page = activePage();
        newPage(view, "Tech");
        pickAccount(view);   // ?S=Tech&N=acct_1001&Q=pa
        waitFor(() -> Config.engine.getItem(11, "Tech") instanceof GroupNode && ((GroupNode) Config.engine.getItem(11, "Tech")).cacheList.size() == 1);
        OrderList pages = Config.engine.getOrCreateTable(11, "listof", false, false);
        assertFalse(pages.contains("Tech"));   // the page list is the server's, asked for when a page panel opens
        tapRow(view, page, "acct_" + Config.userId);   // the entry goes into the editor
        tap(find("Remove"));   // ?S=Tech&N=acct_1001&Q=pd
        waitFor(() -> ((GroupNode) Config.engine.getItem(11, "Tech")).cacheList.size() == 0);

        Config.engine.removeRecord(pages);   // a new process: no page list, no request sent yet
        Config.engine.clearHistory();
        MenuTest.openPage(view, "Desktop");
        MenuTest.openPage(view, "Watch lists");   // the next session's page panel
        waitFor(() -> Config.engine.getOrCreateTable(11, "listof", false, false).contains("Tech"));
    }

    /**
     * The default page lists the accounts with their totals row from the start; a new page's Account field completes
     * the typed text from the stand-in's accounts (the ComboBox's mode 4 list), and the tapped account joins the page.
     */
    @Test
    public void defaultPageShowsTheAccountsAndTheirTotalsAndANewPageIsListedAndRenamed() throws Exception {
        View view = logon();
        MenuTest.openPage(view, "Watch lists");
        BasePanel page = activePage();
        waitFor(() -> page.detailPanel.model.validCount == 2);   // firstview: the stand-in's account and its portfolio
        assertEquals("acct_" + Config.userId, page.detailPanel.model.getSeries(0).name);
        view();
        assertEquals(3, page.detailPanel.rowCount);   // and the totals row below them
        newPage(view, "Tech");
        pickAccount(view);
        waitFor(() -> ((GroupNode) Config.engine.getItem(11, "Tech")).cacheList.size() == 1);
        MenuTest.tapBar(view, view.getWidth() - 2);   // Done: the page is stored
        assertTrue(switcher(view).contains("Tech"));
        MenuTest.tapBar(view, view.getWidth() - 2);
        MenuTest.tapRow(view, "Rename");
        typeInto(view, find("Page name"), "Growth");
        tap(find("Rename"));   // ?S=Tech&N=Growth,0&Q=gr
        java.util.List<String> pages = switcher(view);
        assertTrue(pages.contains("Growth") && !pages.contains("Tech"));
        waitFor(() -> Config.engine.getItem(11, "Growth") instanceof GroupNode);   // the stand-in's page, renamed
    }

    /** Types the start of the account into the Account field and taps the account the completion list shows. */
    private static void pickAccount(View view) throws Exception {
        typeInto(view, find("Account"), "acct");
        ComboBox list = Component.dialogWidget;
        waitFor(() -> list.count > 0);
        assertEquals("acct_" + Config.userId, list.items[0].name);
        tapListed(view, list, 0);
    }

    /** The page menu's New page, a typed name and Create. */
    private static void newPage(View view, String name) throws Exception {
        MenuTest.tapBar(view, view.getWidth() - 2);   // the page's menu button
        MenuTest.tapRow(view, "New page");
        typeInto(view, find("Page name"), name);
        tap(find("Create"));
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
        View view = logon();
        MenuTest.openPage(view, "Folders");
        MenuTest.tapBar(view, view.getWidth() - 2);   // the folder's menu
        MenuTest.tapRow(view, "Edit");
        InputField search = (InputField) find("Symbol");
        typeInto(view, search, "a");   // the keys typed into the field: /ss?S=a&Q=us
        LogonTest.idle(3);
        LogonTest.key(LogonTest.started.get(), KeyEvent.KEYCODE_C, 0);   // narrows the complete answer, asks nothing
        ComboBox results = Component.dialogWidget;
        waitFor(() -> results.count == 1);
        assertEquals("ACME", results.items[0].name);
        tapListed(view, results, 0);
        assertEquals("ACME", Config.engine.getOrCreateTable(12, "New List", false, false).getRecordAt(0).name);
    }

    /**
     * A symbol picked twice is listed once; a search with no match, left by the menu button, adds nothing; the title's
     * menu lists the folder the editor stored (the folders' table "listof" of kind 12, which BasePanel lists).
     */
    @Test
    public void folderMenuListsTheStoredFolderAndANoMatchSearchAddsNothing() throws Exception {
        View view = logon();
        MenuTest.openPage(view, "Folders");
        MenuTest.tapBar(view, view.getWidth() - 2);
        MenuTest.tapRow(view, "Edit");
        typeInto(view, find("Symbol"), "bolt");
        ComboBox results = Component.dialogWidget;
        waitFor(() -> results.count > 0);
        tapListed(view, results, 0);
        typeInto(view, find("Symbol"), "bolt");   // picked again, it stays one row (the top one)
        waitFor(() -> Component.dialogWidget.count > 0);
        tapListed(view, Component.dialogWidget, 0);
        typeInto(view, find("Symbol"), "zq");
        LogonTest.idle(5);
        MenuTest.tapBar(view, view.getWidth() - 2);   // Done
        OrderList list = Config.engine.getOrCreateTable(12, "New List", false, false);
        assertEquals(1, list.size());
        assertEquals("BOLT", list.getRecordAt(0).name);
        MenuTest.tapBar(view, view.getWidth() / 2);   // the title's menu: the markets, then the folders
        MenuTest.tapRow(view, "New List");
    }

    private static View logon() throws Exception {
        LogonTest.logon("demo", "demo", null);
        return view();
    }

    private static BasePanel activePage() {
        return (BasePanel) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
    }

    private static View view() {
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        return view;
    }

    /** The part of the screen whose label (a button's name or an input field's caption) starts with text. */
    static Component find(String text) {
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

    /** A tap on the field opens it; then the keys of text. */
    static void typeInto(View view, Component field, String text) throws Exception {
        LogonTest.tap(view, field);
        LogonTest.idle(1);
        LogonTest.type(view, field, text);
        LogonTest.idle(3);
    }

    private static void tap(Component c) throws Exception {
        View view = view();
        LogonTest.touch(view, c.absoluteBounds[0] + c.absoluteBounds[2] / 2, c.absoluteBounds[1] + c.absoluteBounds[3] / 2);
        LogonTest.idle(2);
    }

    /** A tap on the middle of row n as the completion list draws it. */
    static void tapListed(View view, ComboBox list, int n) throws Exception {
        view();
        int[] b = list.absoluteBounds;
        for (int y = b[1]; y < b[1] + b[3]; y++) {
            HitSpot h = Config.rootScreen.getCell(b[0] + b[2] / 2, y);
            if (h != null && h.owner == list && h.index == n) {
                LogonTest.touch(view, h.left + h.width / 2, h.top + h.height / 2);
                LogonTest.idle(3);
                return;
            }
        }
        throw new AssertionError("row " + n + " not drawn");
    }

    /** A tap on the middle of the list's drawn row that shows the named record. */
    private static void tapRow(View view, BasePanel page, String name) throws Exception {
        HitSpot h = drawnRow(page, name);
        if (h == null) throw new AssertionError(name + " not listed");
        LogonTest.touch(view, h.left + h.width / 2, h.top + h.height / 2);
        LogonTest.idle(3);
    }

    /** The touch spot of the list's drawn row that shows the named record, null when none is drawn. */
    private static HitSpot drawnRow(BasePanel page, String name) {
        view();
        int[] b = page.detailPanel.absoluteBounds;
        for (int y = b[1]; y < b[1] + b[3]; y++) {
            HitSpot h = Config.rootScreen.getCell(b[0] + 20, y);
            if (h != null && h.owner == page.detailPanel && h.tag instanceof GlyphRun && name.equals(((GlyphRun) h.tag).name)) return h;
        }
        return null;
    }

    static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            LogonTest.idle(1);
        }
        assertTrue(done.getAsBoolean());
    }
}
