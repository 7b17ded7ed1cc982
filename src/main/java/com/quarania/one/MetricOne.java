/*
 * Subclass of QuaraNia that writes the app id and rating-prompt names into shared static settings
 * when constructed, before onCreate runs.
 */
package com.quarania.one;

import android.os.Bundle;

import com.quarania.QuaraNia;

public class MetricOne extends QuaraNia {
    String [][] symbols;
    public MetricOne() {
	// These fields are static, so the class constructed last decides their values.
	com.quarania.and.Config.appId = "metricus";
	com.quarania.and.RatePrompt.appName = "US Stocks One";
	com.quarania.and.RatePrompt.packageName = "com.quarania.one";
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
