/*
 * An Android activity that hosts a TradeView and answers the HostBridge calls made by the rest of
 * the program. Those calls cover resource images and raw streams, saved settings, network type,
 * vibration, opening links and device checks. The lifecycle drives the shared state: onCreate
 * builds the view and registers the battery receiver, the first onResume installs the platform
 * singletons, onPause unregisters the receiver, and onStop calls stop() to save preferences.
 * refresh() reads back the keys that stop() writes, and both encrypt or decrypt with the device id
 * from formatFlag. Most fields are static, so every instance in the process shares them.
 */
package com.quarania.and;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Window;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public abstract class BaseActivity extends Activity implements HostBridge {
  
  static boolean flag;
  public static boolean debug;
  /**
   * Device id cached by formatFlag. refresh and stop pass it to StringCipher as the key, so
   * formatFlag must run first; stop calls it itself, and onResume calls it on its first run.
   */
  private static String cachedId;
  private static final Object lock = new Object();
  /**
   * Display objects keyed by resource name. find only adds entries to it.
   */
  private static final ObjectHashMap cache = new ObjectHashMap();
  /**
   * In-memory string values. setProperty and refresh fill it, and readText and stop read it.
   */
  private static final ObjectHashMap stringStore = new ObjectHashMap();
  /**
   * The setProperty entries whose keys pass isKeyName. stop writes each of them back to
   * preferences.
   */
  private static final HashMap keyCache = new HashMap();
  private static String fallbackId = "a9774d56d682e549c";
  /**
   * Process-wide flag, so the platform singletons are installed only on the first onResume.
   */
  private static boolean resumed;
  /**
   * Set by exit and cleared by onCreate. While it is set, onResume does nothing.
   */
  private static boolean exiting;
  private TradeView view;
  /**
   * True from onPause until onResume; isReady reports it.
   */
  boolean paused;
  BitmapFactory.Options decodeOptions;
  private BroadcastReceiver batteryReceiver;
  /** The application context on which the charger's receiver is registered, once per process. */
  private static Context chargerContext;
  /**
   * Records whether batteryReceiver is registered, so each register call is paired with exactly
   * one unregister.
   */
  private boolean receiverRegistered;
  private Vibrator vibrator;
  int[] slots = new int[1];
  /**
   * Stays -1 until measure first succeeds, then holds 1 for Wi-Fi and 0 for any other network.
   */
  private int networkType = -1;

  public BaseActivity() {
    batteryReceiver = new PowerReceiver();
    ResourceIds.registerResources();
    Config.startupState = 1;
  }

  /**
   * Runs under lock and changes registration only when the requested state differs from the
   * current one, so asking for on while already registered does nothing. Config.batteryOn follows
   * the registration. With clear set, batteryReceiver becomes null afterwards; later calls still
   * flip the flags but skip the register and unregister calls.
   */
  static void updateBatteryReceiver(BaseActivity act, boolean on, boolean clear) {
    synchronized (lock) {
      if (!on && act.receiverRegistered) {
        Config.batteryOn = false;
        act.receiverRegistered = false;
        if (act.batteryReceiver != null) {
          act.unregisterReceiver(act.batteryReceiver);
        }
      } else if (on && !act.receiverRegistered) {
        Config.batteryOn = true;
        act.receiverRegistered = true;
        if (act.batteryReceiver != null) {
          act.registerReceiver(act.batteryReceiver,
            new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
      }
      if (on && chargerContext != act.getApplicationContext()) {
        // The charger's plug and unplug, which PowerReceiver's first branches take, are received for as long as the
        // app runs: the battery receiver above is registered on and off (each forced refresh, each pause).
        IntentFilter power = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        power.addAction(Intent.ACTION_POWER_DISCONNECTED);
        chargerContext = act.getApplicationContext();
        chargerContext.registerReceiver(new PowerReceiver(), power);
      }
      if (clear) {
        act.batteryReceiver = null;
      }
    }
  }

  /**
   * Returns null when the name maps to no resource (-1) or the decode fails. One Options object is
   * created on first use and reused for every decode in this activity.
   */
  private Display loadBitmap(String name) {
    int id = ResourceIds.getResourceId(name);
    if (id != -1) {
      Bitmap b;
      if (decodeOptions == null) {
        decodeOptions = new BitmapFactory.Options();
      }
      b = BitmapFactory.decodeResource(getResources(), id, decodeOptions);
      if (b != null) {
        return new BitmapWrapper(b);
      }
    }
    return null;
  }

  private boolean isKeyName(String k) {
    // Accepts names longer than six characters with '_' (95) at positions 2 and 5; for example
    // "ab_cd_x" qualifies. Keys of this form are persisted through keyCache and restored by
    // refresh.
    return k != null && k.length() > 6 && k.charAt(2) == 95 && k.charAt(5) == 95;
  }

  @Override
  public HttpLink getPage(int idx) {
    try {
      String url = idx == 0 ? Config.getSlotValue("base") :
                  idx == 1 ? Config.getSlotValue("base1") :
                  idx == 2 ? Config.getSlotValue("base2") :
                  idx == 3 ? Config.getSlotValue("base3") :
                  Config.getSlotValue("base" + idx);
      if (url != null) {
        return new HttpLink(url);
      }
    } catch (IOException e) {}
    return null;
  }

  String readPref(SharedPreferences p, String k) {
    return p.getString(k, null);
  }

  @Override
  public String formatFlag(boolean b) {
    String s = cachedId;
    if (s == null) {
      try {
        ContentResolver cr = getBaseContext().getContentResolver();
        s = Settings.Secure.getString(cr, "android_id");
        if (s != null) {
          s = "a" + s;
        }
      } catch (Exception e) {}
    }
    if (s == null) {
      s = fallbackId;
    }
    cachedId = s;
    return s;
  }

  void removePref(SharedPreferences.Editor e, String k) {
    if (k != null) {
      e.remove(k);
    }
  }

  /**
   * A null value deletes the key instead of storing null.
   */
  void writePref(SharedPreferences.Editor e, String k, String v) {
    if (k != null && v != null) {
      e.putString(k, v);
    } else if (k != null) {
      e.remove(k);
    }
  }

  @Override
  public void send(TextBuilder codeId, String message, int result) {
  }

  @Override
  public void store(Object obj, String key) {
    if (obj != null && key != null) {
      removePref((SharedPreferences.Editor) obj, key);
    }
  }

  @Override
  public boolean checkLimit(String name, int type) {
    boolean blocked = false;
    if (name != null) {
      if (type == 1) {
        blocked = isBuildMatch(name, 0);
      } else if (type == 0x2) {
        try {
          blocked = new File(name).exists();
        } catch (Exception e) {}
      } else if (type == 0x3) {
        blocked = hasSuBinary(name);
      }
    }
    return blocked;
  }

  @Override
  public InputStream openStream(String name) {
    int id = ResourceIds.getResourceId(name);
    return id == -1 ? null : getResources().openRawResource(id);
  }

  @Override
  public void setMode(int m) {
    // Values of zero or below are ignored, as is any call made before onCreate has built the view.
    if (m > 0 && view != null) {
      view.pendingAction = m;
    }
  }

  @Override
  public void setProperty(String k, String v) {
    if (k != null) {
      if (v == null) {
        stringStore.remove(k);
        if (isKeyName(k)) {
          keyCache.remove(k);
        }
      } else {
        stringStore.put(k, v);
        if (isKeyName(k)) {
          keyCache.put(k, v);
        }
      }
    }
  }

  @Override
  public void exit(boolean b) {
    if (!exiting) {
      exiting = true;
    }
    flush();
    System.runFinalization();
    finish();
    try {
      Thread.sleep(0x1e);
      android.os.Process.killProcess(android.os.Process.myPid());
    } catch (Exception e) {}
    System.exit(0);
  }

  public boolean isBuildMatch(String name, int field) {
    // Field 0 requires an exact match with Build.PRODUCT. Any other field does a substring test on
    // Build.TAGS; for example, "b" matches tags "a,b".
    boolean result = false;
    String build = field == 0 ? Build.PRODUCT : Build.TAGS;
    if (name != null && build != null) {
      result = field == 0 ? name.equals(build) : build.contains(name);
    }
    return result;
  }

  @Override
  public int measure(boolean force) {
    if (force || networkType == -1) {
      try {
        ConnectivityManager cm =
          (ConnectivityManager) getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        networkType = cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
        if (force) {
          updateBatteryReceiver(this, !Config.batteryOn, false);
        }
      } catch (Exception e) {}
    }
    return networkType == 1 ? 1 : 0x0;
  }

  public void vibrate(int v) {
    // Vibrates for v milliseconds, and only when this activity is the current Config.activity.
    try {
      if (vibrator == null) {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      }
      if (vibrator != null && this == Config.activity) {
        vibrator.vibrate(v);
      }
    } catch (Exception e) {}
  }

  @Override
  public void remove(String link) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(link));
    startActivity(intent);
  }

  @Override
  public Display find(String name) {
    if (name == null) {
      return null;
    }
    Display s = (Display) cache.get(name);
    if (name != null && s == null) {
      s = loadBitmap(name);
      if (s != null) {
        cache.put(name, s);
      }
    }
    return s;
  }

  @Override
  public void refresh() {
    SharedPreferences p = getSharedPreferences(Config.prefsName, 0);
    String lastName = readPref(p, "mLN");
    if (lastName != null) {
      Config.setLastName(lastName);
    }
    Config.setWindowState(readPref(p, "mWs"), 0);
    String c = readPref(p, "mCN");
    // Copies the saved name into slots 0 and 1, but only when the slot has no value yet.
    if (c != null && Config.getSlotValue("mCN") == null) {
      Config.setSlotValue(0, "mCN", c);
      Config.setSlotValue(1, "mCN", c);
    }
    for (int j = 0; j < 1; j += 1) {
      String lastFlag = readPref(p, "mLF");
      if (lastFlag != null) {
        try {
          int u = Config.parseFlag(lastFlag);
          // Only indices from 0 to indexLabels.length-2 are accepted.
          if (j == 0 && u >= 0 && u < AppConstants.indexLabels.length - 1) {
            Config.selectedIndex = u;
          }
        } catch (Exception e) {}
      }
    }
    // menuCodesA[i] names the preference for settingValues[i]. Index 3 also picks modeChoice, and
    // index 2 with value 1 or 2 picks forcedMode and reconfigures the engine.
    for (int i = 0; i < AppConstants.menuCodesA.length; i += 1) {
      try {
        String value = readPref(p, AppConstants.menuCodesA[i]);
        if (value != null) {
          int n = Integer.parseInt(value);
          if (n >= 0 && n <= 4) {
            Config.settingValues[i] = n;
          }
          if (i == 3 && n < Config.sizeOptions.length) {
            Config.modeChoice = n;
          } else {
            if (i == 2 && (n == 2 || n == 1)) {
              Config.forcedMode = n;
              Config.engine.setExtended(
                n == 1, Config.compact, measure(false));
            }
          }
        }
      } catch (Exception e) {}
    }
    Config.extraKeys = Config.readFields(AppConstants.settingKeys[0x2a]);
    if (p == null) {
      return;
    }
    if (Config.extraKeys != null && Config.extraKeys.length > 0) {
      Config.backupId = readPref(p, "mBR");
    }
    // One pass for "mUI" plus one per extra key; for example, extra keys {"x","y"} give passes
    // over mUI, x_mUI and y_mUI.
    int cap = 1;
    String uiPref = "mUI";
    if (Config.extraKeys != null) {
      cap += Config.extraKeys.length;
    }
    for (int i = 0; i < cap; i += 1) {
      String rawName = readPref(p, uiPref);
      if (rawName != null) {
        // The stored name is decrypted with the device id. The data is saved under the encrypted
        // name and decrypted with the plain name as its key, which mirrors stop.
        String name = StringCipher.decrypt(rawName, cachedId, "ENCRYPTION_KEY_PLACEHOLDER");
        if (name != null) {
          // Accept only short names without characters beyond the Cyrillic range
          boolean valid = true;
          // At most 20 (0x14) characters, each below 0x500.
          if (name.length() <= 0x14) {
            for (int j = name.length() - 1; j >= 0; j -= 1) {
              if (name.charAt(j) >= 0x500) {
                valid = false;
                break;
              }
            }
          } else {
            valid = false;
          }
          if (valid) {
            stringStore.put(uiPref, name);
            String data = readPref(p, rawName);
            if (data != null) {
              stringStore.put(name, StringCipher.decrypt(data, cachedId, name));
            }
          }
        }
      }
      if (i + 1 < cap) {
        uiPref = Config.extraKeys[i] + "_" + "mUI";
      }
    }
    // Restores every saved key that passes isKeyName, matching what stop writes from keyCache.
    Set keys = p.getAll().keySet();
    for (Iterator it = keys.iterator(); it.hasNext(); ) {
      String k = (String) it.next();
      if (isKeyName(k)) {
        stringStore.put(k, readPref(p, k));
      }
    }
  }

  @Override
  public String readText(String key) {
    return (String) stringStore.get(key);
  }

  @Override
  public void stop() {
    SharedPreferences.Editor editor = getSharedPreferences(Config.prefsName, 0).edit();
    boolean clear = Config.settingValues[5] == 0;
    formatFlag(true);
    writePref(editor, "mLN", Config.lastName);
    if (Config.saveLocal) {
      writePref(editor, "mLF", Integer.toString(Config.selectedIndex));
      writePref(editor, "mWs", Config.getWindowValue(0));
      writePref(editor, "mCN", Config.getSlotValue("mCN"));
    }
    // Assumes menuCodesA has at least as many entries as settingValues.
    for (int i = 0; i < Config.settingValues.length; i += 1) {
      writePref(editor, AppConstants.menuCodesA[i], Integer.toString(Config.settingValues[i]));
    }
    int cap = 1;
    if (Config.extraKeys != null) {
      cap += Config.extraKeys.length;
    }
    if (cap > 1) {
      writePref(editor, "mBR", Config.backupId);
    }
    String uiPref = "mUI";
    int uiLevel = Config.uiLevel;
    for (int i = 0; i < cap; i += 1) {
      String rawName = (String) stringStore.get(uiPref);
      if (rawName != null) {
        String name = StringCipher.encrypt(rawName, cachedId, "ENCRYPTION_KEY_PLACEHOLDER");
        if (clear) {
          writePref(editor, uiPref, name);
        } else {
          removePref(editor, uiPref);
        }
        String data = (String) stringStore.get(rawName);
        // Data is saved only when names are kept, uiLevel is at least 2 and this is the first
        // ("mUI") pass. In every other case it is deleted.
        if (clear && uiLevel >= 2 && i == 0) {
          if (data != null && cachedId != null) {
            writePref(editor, name, StringCipher.encrypt(data, cachedId, rawName));
          }
        } else {
          removePref(editor, name);
        }
      } else {
        removePref(editor, uiPref);
      }
      removePref(editor, rawName);
      if (i + 1 < cap) {
        uiPref = Config.extraKeys[i] + "_" + "mUI";
      }
    }
    Set keys = keyCache.keySet();
    for (Iterator it = keys.iterator(); it.hasNext(); ) {
      String k = (String) it.next();
      if (k != null) {
        writePref(editor, k, (String) keyCache.get(k));
      }
    }
    // The editor is committed synchronously after Config adds its own entries.
    Config.applyEditor(editor);
    editor.commit();
  }

  @Override
  public boolean isReady() {
    return paused;
  }

  @Override
  public boolean isAllowed(String name) {
    return isBuildMatch(name, 0);
  }

  @Override
  public void pause() {
    if (!debug) {
      view.ratePending = true;
      return;
    }
  }

  public boolean hasSuBinary(String name) {
    // True when the command prints at least one line. Any Throwable gives false, and the process
    // is destroyed whenever it was started.
    boolean result = false;
    Process p = null;
    try {
      p = Runtime.getRuntime().exec(new String[] { name, "su" });
      BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
      result = br.readLine() != null;
    } catch (Throwable e) {
    } finally {
      if (p != null) {
        p.destroy();
      }
    }
    return result;
  }

  @Override
  public void setName(String name) {
  }

  @Override
  public String[][] getTable() {
    return null;
  }

  @Override
  public void setPath(String text) {
  }

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    if (exiting) {
      exiting = false;
    }
    // The feature must be requested before setContentView. 0x400 sets FLAG_FULLSCREEN and 0x800
    // clears FLAG_FORCE_NOT_FULLSCREEN.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(0x400);
    getWindow().clearFlags(0x800);
    if (view == null) {
      view = new TradeView(this);
    }
    setContentView(view);
    // vibrate acts only for the activity recorded here.
    Config.activity = this;
    updateBatteryReceiver(this, true, false);
    view.setFocusable(true);
    view.setKeepScreenOn(true);
    Config.uiLevel = 7;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
    paused = true;
    view.setForceRedraw(true);
    reset();
    // Stops battery updates while the activity is in the background; onCreate turns them back on.
    updateBatteryReceiver(this, false, false);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (!exiting) {
      // The singletons and formatFlag's device id are set up once per process.
      if (!resumed) {
        resumed = true;
        Configuration cfg = getResources().getConfiguration();
        ServiceBridge.s2_instance = new AndroidPlatform();
        Font.defaultFont = new FontRenderer();
        Display.instance = new BitmapWrapper(null);
        Image.emptyImage = new BitmapSurface();
        Font.defaultFont = new FontRenderer();
        TextDecoder.instance = new StreamReader();
        Connector.instance = new NetConnection();
        formatFlag(true);
        Painter.keyboardFlag =
          cfg != null && cfg.keyboard == Configuration.KEYBOARD_12KEY ? true : false;
        LoginPanel.buildId = LoginPanel.revision + 1;
      }
      attach(view);
      detach(view);
      paused = false;
      view.setForceRedraw(false);
      view.postInvalidate();
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Saves settings every time the activity stops.
    stop();
  }
}
