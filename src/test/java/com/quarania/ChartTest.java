package com.quarania;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.quarania.and.Config;
import com.quarania.and.DataSet;
import com.quarania.pub.G2;
import com.quarania.stubs.DataServer;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartTest {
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
    public void chartDrawsBarsWithAnIndicator() throws Exception {
        LogonTest.logon("demo", "demo", "ACME");
        assertTrue(Config.rootScreen.resolveCode("G2?g&c=us&k=ACME", null, null, null, null));
        G2 chart = (G2) Config.rootScreen.slots[Config.rootScreen.side][Config.rootScreen.activeSlot];
        for (int i = 0; i < 50 && (chart.chartArea.getFirstItem() == null || chart.chartArea.getFirstItem().length == 0); i++) LogonTest.idle(1);
        DataSet prices = chart.chartArea.getFirstItem();
        System.out.println("prices " + prices + " len " + (prices == null ? -1 : prices.length));
        chart.toggleIndicator(0, false, false);
        LogonTest.idle(5);
        System.out.println("items " + chart.chartArea.getItemCount() + " len " + chart.chartArea.getFirstItem().length + " bounds " + java.util.Arrays.toString(chart.bounds) + " " + java.util.Arrays.toString(chart.chartArea.bounds) + " vis " + chart.visible + " parent " + chart.parentWidget + " session " + chart.session);
        com.quarania.and.Instrument q = (com.quarania.and.Instrument) Config.engine.getItem(com.quarania.and.Engine.internName("us"), "ACME");
        System.out.println("daily " + (q.dailyBars == null ? null : java.util.Arrays.toString(java.util.Arrays.copyOf(q.dailyBars[0], 10))));
        View view = ((ViewGroup) LogonTest.started.get().findViewById(android.R.id.content)).getChildAt(0);
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        DataSet sma = (DataSet) chart.chartArea.getItems().get(1);
        prices = chart.chartArea.getFirstItem();
        int n = prices.length; double sum = 0; for (int i = n - 14; i < n; i++) sum += prices.data[1][i];
        System.out.println("sma " + sma.data[13][n - 1] + " expect " + sum / 14 + " color " + Integer.toHexString(sma.color) + " title " + sma.title);
        boolean found = false;
        for (int x = 0; x < bmp.getWidth(); x++) for (int y = 0; y < bmp.getHeight(); y++) if ((bmp.getPixel(x, y) & 0xffffff) == sma.color) found = true;
        System.out.println("found " + found);
        try (FileOutputStream f = new FileOutputStream("target/screen-chart.png")) { bmp.compress(Bitmap.CompressFormat.PNG, 100, f); }
    }
}
