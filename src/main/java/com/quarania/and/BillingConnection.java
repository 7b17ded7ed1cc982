/*
 * Android service connection that keeps the owning UKOne's billingService field in step with the
 * bind state: it is set when the service connects and cleared when it disconnects.
 */
package com.quarania.and;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.quarania.uk.UKOne;

public class BillingConnection implements ServiceConnection {
	
	final UKOne owner;
	
	public BillingConnection( final UKOne billingClient ) {
		owner = billingClient;
	}
	
	@Override
	public void onServiceConnected( final ComponentName className, final IBinder service ) {
		// asInterface wraps the raw binder in the AIDL billing interface; between disconnect and
		// reconnect the field is null, so readers must check it.
		IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(service);
		owner.billingService = billingService;
	}
	
	@Override
	public void onServiceDisconnected( final ComponentName name ) {
		owner.billingService = null;
	}

}
