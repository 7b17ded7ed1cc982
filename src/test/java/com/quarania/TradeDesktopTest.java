package com.quarania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.Font;
import com.quarania.and.HitSpot;
import com.quarania.and.InputField;
import com.quarania.and.ListPainterBase;
import com.quarania.and.Skin;
import com.quarania.and.TradePanel3;
import com.quarania.pub.P2;
import com.quarania.pub.TradePanel2;

import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** O2, the trade desktop on the extra side, reached by taps: its order ticket's send button and its messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradeDesktopTest {
    @Rule
    public final DataServerRule standIn = new DataServerRule();

    /**
     * The send button's missing art is one placeholder cell in its corner, in one colour, and its word "Ok" reads beside
     * it (the whole icon sheet was drawn from the button's corner, over the word).
     */
    @Test
    public void sendButtonShowsOnePlaceholderCellBesideItsWord() throws Exception {
        View view = PageLayoutTest.start();
        TradePanel3 ticket = openTradeDesktop(view);
        int[] b = ticket.switchButton.getAbsoluteBounds();
        Bitmap screen = PageLayoutTest.draw(view);
        Set<Integer> colours = new HashSet<>();
        for (int y = b[1] + 2; y < b[1] + Math.min(b[3], Font.tabWidth) - 2; y++) {
            for (int x = b[0] + 2; x < b[0] + Font.tabWidth - 2; x++) colours.add(screen.getPixel(x, y));
        }
        assertEquals(colours.toString(), 1, colours.size());
        int text = 0;
        for (int y = b[1]; y < b[1] + b[3]; y++) {
            for (int x = b[0] + Font.tabWidth; x < b[0] + b[2]; x++) {
                text += (screen.getPixel(x, y) & 0xffffff) == (Skin.active.tones[ticket.switchButton.zOrder].lineColor & 0xffffff) ? 1 : 0;
            }
        }
        assertTrue("Ok drawn", text > 0);
        PageLayoutTest.assertTabsBesideTheCloseButton(view, (P2) Config.rootScreen.slots[1][Config.rootScreen.activeSlot]);   // after the ticket's width button
    }

    /** A send without a quantity tells so, and the message stays on the screen a while. */
    @Test
    public void sendWithoutQuantityShowsTheMessage() throws Exception {
        View view = PageLayoutTest.start();
        TradePanel3 ticket = openTradeDesktop(view);
        HitSpot row = PageLayoutTest.spot(view, s -> s.owner instanceof ListPainterBase && s.id >= 1024);   // the account's ACME
        LogonTest.touch(view, 20, row.top + row.height / 2);   // its symbol: the ticket sells the position
        LogonTest.idle(5);
        InputField quantity = ((InputField[]) PortfolioPagesTest.field(ticket, "fields"))[1];
        PageLayoutTest.draw(view);
        LogonTest.tap(view, quantity);
        LogonTest.type(view, quantity, "");
        PageLayoutTest.draw(view);
        LogonTest.tap(view, ticket.switchButton);
        LogonTest.idle(10);   // a second
        PageLayoutTest.draw(view);
        assertEquals("Enter a value for Quantity", PortfolioPagesTest.field(Config.rootScreen, "message"));
    }

    /** The order value, quantity x price, follows the keys as they are typed, before any Enter. */
    @Test
    public void orderValueFollowsTheTypedKeys() throws Exception {
        View view = PageLayoutTest.start();
        TradePanel3 ticket = openTradeDesktop(view);
        HitSpot row = PageLayoutTest.spot(view, s -> s.owner instanceof ListPainterBase && s.id >= 1024);   // the account's ACME
        LogonTest.touch(view, 20, row.top + row.height / 2);
        LogonTest.idle(5);
        InputField[] fields = PortfolioPagesTest.field(ticket, "fields");
        Component info = PortfolioPagesTest.field(ticket, "infoLabel");
        LogonTest.tap(view, fields[1]);
        LogonTest.type(view, fields[1], "30");
        LogonTest.tap(view, fields[3]);
        LogonTest.type(view, fields[3], "25");
        assertEquals("ACME 750", info.getName2());
        LogonTest.type(view, fields[3], "2");
        assertEquals("ACME 60", info.getName2());
    }

    /** Settings, Switch desktop, then the trade desktop from the menu's pages; answers its ticket. */
    static TradePanel3 openTradeDesktop(View view) throws Exception {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        MenuTest.tapRow(view, "Settings");
        MenuTest.tapRow(view, "Settings");   // the settings tab
        MenuTest.tap(view, "Switch desktop");
        MenuTest.openPage(view, "Trade desktop");
        LogonTest.idle(5);
        TradePanel2 o2 = (TradePanel2) Config.rootScreen.slots[1][Config.rootScreen.activeSlot];
        TradePanel3 ticket = PortfolioPagesTest.field(o2, "session2");
        assertNotNull(ticket);
        return ticket;
    }
}
