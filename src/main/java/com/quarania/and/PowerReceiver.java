package com.quarania.and;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * PowerReceiver switches power saving from power broadcasts. The action must be non-null, because
 * equals is called on it.
 */
public class PowerReceiver extends BroadcastReceiver
{

  /**
   * The connect and disconnect actions take priority over status. While discharging, saving starts
   * if unplugged or if the level is below 30; for example, 25 on power still saves.
   */
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Watch power connection status
    String action = intent.getAction();
    int status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
    // A missing level becomes 0 and a missing status becomes unknown.
    Config.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);

    // Watch power connection status
    if (action.equals(Intent.ACTION_POWER_CONNECTED))
    {
      // Power connected: leave power saving
      BaseActivity.flag = true;
      // flag records whether power is connected, and the discharging branch reads it.
      Config.setPowerSaving(false);
    }
    else if (action.equals(Intent.ACTION_POWER_DISCONNECTED))
    {
      // Power disconnected: enter power saving
      BaseActivity.flag = false;
      Config.setPowerSaving(true);
    }
    else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING)
    {
      // Discharging: enter power saving unless on power with enough charge
      if (!BaseActivity.flag || Config.batteryLevel < 30)
        Config.setPowerSaving(true);
    }
    else if (status == BatteryManager.BATTERY_STATUS_CHARGING ||
      status == BatteryManager.BATTERY_STATUS_FULL)
    {
      // Charging or full: leave power saving
      Config.setPowerSaving(false);
    }
  }
}
