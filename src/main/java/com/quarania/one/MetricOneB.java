/*
 * Subclass of QuaraNia that sets the same static settings as MetricOne, and also sets pathStyle,
 * when constructed.
 */
package com.quarania.one;

import android.os.Bundle;

import com.quarania.QuaraNia;

public class MetricOneB extends QuaraNia {
    String [][] symbols;
    public MetricOneB() {
	com.quarania.and.Config.appId = "metricus";
	com.quarania.and.RatePrompt.appName = "US Stocks One";
	com.quarania.and.RatePrompt.packageName = "com.quarania.one";
	// Nothing shown resets this, so pathStyle stays true for the whole process once this class has
	// been constructed.
	com.quarania.and.Config.pathStyle = true;
    }
    @Override
    public String [][] getTable() {
	return symbols;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

}
