/*
 * Activity that builds one shared Config and Desktop per process and binds them to the host
 * window. The constructor creates the Config once. The first attach sizes fonts from the display
 * metrics, builds the Desktop and creates the render thread. Each detach then binds the Desktop to
 * the window, runs a pending logoff and starts the render thread the first time. Static flags
 * carry requests from attach and flush to the next detach, and detach relies on the engine that
 * the first attach creates.
 */
package com.quarania;

import android.util.DisplayMetrics;

import com.quarania.and.AppConstants;
import com.quarania.and.BaseActivity;
import com.quarania.and.ChartRow;
import com.quarania.and.Component;
import com.quarania.and.Config;
import com.quarania.and.Font;
import com.quarania.and.FontRenderer;
import com.quarania.and.Monitor;
import com.quarania.and.OptionsProvider;
import com.quarania.and.RenderThread;
import com.quarania.and.Desktop;

import java.util.Locale;

public class QuaraNia extends BaseActivity {

	 protected static Config core;
	 static Desktop engine;
	
	private static boolean started = false;
	private static boolean needsRefresh = false;
	private static boolean pendingUpdate = false;
	
	public QuaraNia() {
		
		// core is static, so it is created only once; the language is "el" when the default
		// locale's language is Greek and "en" otherwise.
		if (core == null) { 
			Locale loc = Locale.getDefault();
			core = new Config(this, true, loc != null && "el".equals(loc.getLanguage()) ? "el" : "en");
		}
		
		Config.activity = this;
		Config.appId = "ztradeplus";
	}
	
	// moves the last activity time at least six minutes into the past
	@Override
	public void reset() {
		long v = System.currentTimeMillis();
		// Example: if lastActive is now minus 100000 ms, it becomes now minus 360000 ms; a value
		// that is already older stays as it is.
		if (v - 360000L < Config.lastActive) Config.lastActive = v - 360000L;
	}
	
	@Override
	public void attach(Monitor window) {

		Config.lastActive = System.currentTimeMillis();

		// started is static, so this setup runs once per process even when the activity is
		// constructed again.
		if (!started) {
			
			started = true;
			
			core.setOptionsProvider(new OptionsProvider(core));
			core.prepare();
			
			engine = new Desktop(window, core, 0, false);
			Config.rootScreen = engine;
			
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			float cdd = (float) metrics.densityDpi;
			int cd = (int) metrics.densityDpi;
			FontRenderer.fontScale = metrics.scaledDensity;
			Font.sizeFactor = 2.8F;
			 
		    float x = metrics.xdpi;
		    float y = metrics.ydpi;
		    
		    int widthPixels = metrics.widthPixels;
		    int heightPixels = metrics.heightPixels;  
		    
		    float dx = widthPixels / x;
		    float dy = heightPixels / y;
		    
		    // screen diagonal in inches
		    double z = Math.sqrt(dx * dx + dy * dy); 
		    
		    // Example: 1200x1920 pixels at 213 dpi gives 5.63 by 9.01 inches, about 10.6, so
		    // largeScreen is set.
		    if (z >= 6.95) {
		  	 Font.largeScreen = true;
		  	 Font.sizeFactor = 2.8F;
		    }
			
			// At 320 dpi, unit is 29 and both maximums are 320.
			Font.unit = (int) (cdd / 11F);
			Font.maxWidth = (int) cdd;
			Font.maxHeight = cd;
			
			ChartRow.iconSheet = find(AppConstants.specFileNames[6]);
			ChartRow.iconSheetAlt = find(AppConstants.specFileNames[8]);
			
			Config.init();			
			
			Component.eventSink = new RenderThread(core, false);

			// The next detach starts the render thread once.
			needsRefresh = true;
			
			RenderThread.fastSteps = 7;
			RenderThread.slowSteps = 5;
			RenderThread.defaultSteps = 4;
			
			Font.clearCaches();
			
			pendingUpdate = true;
			
		}
		
	}
	
	@Override
	public void put(String key, String value) { }
	
	@Override
	public void flush() { pendingUpdate = true; }
	
	@Override
	public void detach(Monitor window) {	
				
		Config.lastActive = System.currentTimeMillis();
		// A requested logoff runs only at a detach that passes a window.
		if (core.needsLogoff()) pendingUpdate = true;

		if (window != null) {
			// bind the panel and the window to each other
			engine.attach(window);
			window.addListener(engine); 
			if (pendingUpdate) {
				// The flag is cleared first, so each request causes one logoff.
				pendingUpdate = false;
				engine.logoff();
			}
		}
		
		if (needsRefresh) {
			needsRefresh = false;
			Config.startThread(Component.eventSink, 1, "r");
		}

	}
	
	@Override
	public void close() {
		
		System.gc();
		// An interrupt during the 1 ms sleep is ignored.
		try { Thread.sleep(1L); } catch (InterruptedException e) { }

	}
	
	@Override
	public String resolve(String key) { return null; }

	
}
