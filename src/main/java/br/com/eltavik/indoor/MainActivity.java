/*
 * Runs a full-screen kiosk player: it loads the configured server's "/player" page in a WebView,
 * exposes native bridges to that page, and keeps the page alive with a heartbeat watchdog, error
 * retries and renderer-crash restarts. A timed maintenance mode swaps the player for a setup
 * screen. Settings and maintenance state are mirrored into credential-protected and
 * device-protected preferences, so either copy can answer. Alarms bring the activity back when a
 * maintenance window expires, or two minutes after the player leaves the foreground. showPlayer
 * and disposePlayer own the lifecycle of the WebView and its bridges, and every rebuild goes
 * through both.
 */
package br.com.eltavik.indoor;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;

public class MainActivity extends Activity {
  private static final String DEFAULT_SERVER = "https://tv.player.example";
  /**
   * Length of a maintenance window opened with the correct PIN.
   */
  private static final long MAINTENANCE_LIMIT_MS = 30 * 60 * 1000;
  /**
   * Length of a maintenance window opened without a PIN, and the fallback whenever no positive
   * limit is stored.
   */
  private static final long MAINTENANCE_NO_PIN_LIMIT_MS = 2 * 60 * 1000;
  private static final int HOME_ROLE_REQUEST = 4102;
  /**
   * If the page sends no heartbeat for longer than this, the watchdog rebuilds the player.
   */
  private static final long PLAYER_STALL_MS = 3 * 60 * 1000;
  private WebView player;
  private CacheBridge cache;
  private UpdaterBridge updater;
  private NativeVideoBridge nativeVideo;
  private SpeechBridge speech;
  private String baseUrl;
  /**
   * Volatile because heartbeat() writes it from the WebView's JavaScript bridge thread, while the
   * watchdog reads it on the main thread.
   */
  private volatile long lastHeartbeat = 0;
  private boolean activityStarted = false;
  private final Handler watchdogHandler = new Handler(Looper.getMainLooper());
  /**
   * Polls every 30 s on the main looper. A stall calls showPlayer, which posts the watchdog again,
   * so only the healthy branch reschedules itself here.
   */
  private final Runnable watchdog = new Runnable() {
    @Override
    public void run() {
      // The loop ends once the player is gone; disposePlayer also removes any pending run.
      if (player == null || isFinishing() || isDestroyed()) return;
      // While the activity is stopped, the heartbeat is kept current so that time spent in the
      // background never counts as a stall.
      if (!activityStarted) lastHeartbeat = SystemClock.elapsedRealtime();
      // maintenance() can also end an expired window as a side effect. While maintenance is active
      // no reload happens, but polling continues.
      if (!maintenance() && SystemClock.elapsedRealtime() - lastHeartbeat > PLAYER_STALL_MS) {
        Log.w("InvistaPlayer", "Player sem sinal há 3 min; recarregando");
        showPlayer();
      } else watchdogHandler.postDelayed(this, 30_000L);
    }
  };
  /**
   * Carries the delayed error retries and renderer-crash restarts. showSetup clears it so that a
   * pending restart cannot replace the setup screen.
   */
  private final Handler recoveryHandler = new Handler(Looper.getMainLooper());
  /**
   * Start time, in wall-clock ms, of the current 60 s window for counting renderer failures.
   */
  private long rendererFailureWindow = 0;
  private int rendererFailures = 0;
  /**
   * Wall-clock time of the last memory-driven rebuild, used to allow at most one rebuild every 2
   * minutes.
   */
  private long lastMemoryRecycle = 0;
  /**
   * Uptime of the previous maintenance tap; taps more than 5 s apart restart the count.
   */
  private long lastMaintenanceTap = 0;
  private int maintenanceTaps = 0;
  /**
   * Set by a correct PIN and read by the next setMaintenance(true), which then picks the 30-minute
   * limit; setMaintenance always resets it.
   */
  private boolean unlockedByPin = false;
  /**
   * Forwards screen on/off broadcasts to the page. The && guard only calls InvistaScreenEvent when
   * the page defines it, and the call is posted to the UI thread because evaluateJavascript must
   * run there.
   */
  private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context ctx, Intent i) {
      if (player != null)
        runOnUiThread(() -> {
          try {
            player.evaluateJavascript("window.InvistaScreenEvent&&InvistaScreenEvent()", null);
          } catch (Exception ignored) {
          }
        });
    }
  };

  /**
   * Credential-protected preferences, which are unreadable before the first unlock after boot.
   */
  private SharedPreferences prefs() {
    return getSharedPreferences("invista-config", MODE_PRIVATE);
  }

  /**
   * The same file name in device-protected storage, readable right after boot. Writers update both
   * copies, and readers combine them.
   */
  private SharedPreferences bootPrefs() {
    return createDeviceProtectedStorageContext().getSharedPreferences("invista-config", MODE_PRIVATE);
  }

  private long maintenanceLimit() {
    // Takes the larger stored limit. For example, 1,800,000 in one store and 0 in the other yields
    // 30 minutes; 0 in both yields the 2-minute default.
    long limit = Math.max(prefs().getLong("maintenanceLimit", 0), bootPrefs().getLong("maintenanceLimit", 0));
    return limit > 0 ? limit : MAINTENANCE_NO_PIN_LIMIT_MS;
  }

  /**
   * Maintenance is on when either store has the flag set. It expires lazily: with since = T and a
   * limit of 120,000, a call at T + 130,000 clears the state and returns false. A since of 0 never
   * expires here.
   */
  private boolean maintenance() {
    if (!prefs().getBoolean("maintenance", false) && !bootPrefs().getBoolean("maintenance", false)) return false;
    long since = Math.max(prefs().getLong("maintenanceSince", 0), bootPrefs().getLong("maintenanceSince", 0));
    if (since > 0 && System.currentTimeMillis() - since > maintenanceLimit()) {
      setMaintenance(false);
      return false;
    }
    return true;
  }

  private static final int MAINTENANCE_TIMEOUT_REQUEST = 4032;

  /**
   * A fixed request code together with FLAG_UPDATE_CURRENT makes this PendingIntent match the one
   * setMaintenance cancels. The maintenanceTimeout extra is handled in onCreate and onNewIntent.
   */
  private PendingIntent maintenanceTimeoutIntent() {
    return PendingIntent.getActivity(this, MAINTENANCE_TIMEOUT_REQUEST,
        new Intent(this, MainActivity.class).putExtra("maintenanceTimeout", true).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /**
   * Turning maintenance off stores 0 for both since and limit. Both stores use commit(), so the
   * state is on disk before the alarm is armed or cancelled.
   */
  private void setMaintenance(boolean value) {
    long since = value ? System.currentTimeMillis() : 0;
    // The limit is fixed at entry, from unlockedByPin as it is at that moment.
    long limit = value ? (unlockedByPin ? MAINTENANCE_LIMIT_MS : MAINTENANCE_NO_PIN_LIMIT_MS) : 0;
    unlockedByPin = false;
    prefs().edit().putBoolean("maintenance", value).putLong("maintenanceSince", since)
        .putLong("maintenanceLimit", limit).commit();
    bootPrefs().edit().putBoolean("maintenance", value).putLong("maintenanceSince", since)
        .putLong("maintenanceLimit", limit).commit();
    AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
    if (manager == null) return;
    // The alarm fires 5 s after the window ends, so maintenance() already sees it expired. The
    // window itself is measured on the wall clock, while the alarm runs on elapsed realtime.
    if (value) manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
        SystemClock.elapsedRealtime() + limit + 5_000, maintenanceTimeoutIntent());
    else manager.cancel(maintenanceTimeoutIntent());
  }

  /**
   * Shows the overlay button only on Android Q and later, only when the manifest requests
   * SYSTEM_ALERT_WINDOW and it is not yet granted. Any lookup failure returns false, which hides
   * the button.
   */
  private boolean needsOverlayPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
    try {
      String[] permissions = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
      boolean requested = false;
      if (permissions != null) for (String permission : permissions)
        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) requested = true;
      return requested && !Settings.canDrawOverlays(this);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Enters maintenance first, so the onStop that follows does not arm the auto-return alarm. It
   * then starts the first home activity that belongs to another package, and falls back to system
   * Settings.
   */
  private void openDeviceMenu() {
    if (!maintenance()) setMaintenance(true);
    Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    PackageManager packages = getPackageManager();
    for (android.content.pm.ResolveInfo app : packages.queryIntentActivities(home, 0)) {
      // Skips this app's own home activity so it does not relaunch itself.
      if (app.activityInfo == null || getPackageName().equals(app.activityInfo.packageName)) continue;
      try {
        startActivity(new Intent(home).setClassName(app.activityInfo.packageName, app.activityInfo.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return;
      } catch (Exception ignored) {
      }
    }
    try {
      startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception unavailable) {
      Toast.makeText(this, "Menu do aparelho indisponível.", Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Also enters maintenance before leaving. If the requested settings action cannot start, it
   * tries general Settings, then shows a toast.
   */
  private void openDeviceSettings(String action) {
    if (!maintenance()) setMaintenance(true);
    try {
      startActivity(new Intent(action));
    } catch (Exception unavailable) {
      try {
        startActivity(new Intent(Settings.ACTION_SETTINGS));
      } catch (Exception none) {
        Toast.makeText(this, "Configurações indisponíveis neste aparelho.", Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Uses the credential-store value when it is not empty, otherwise the device-protected copy;
   * returns "" when both are empty.
   */
  private String configuredServer() {
    String server = prefs().getString("server", "");
    return server.isEmpty() ? bootPrefs().getString("server", "") : server;
  }

  private void saveConfig(String server, String orientation) {
    prefs().edit().putString("server", server).putString("orientation", orientation).apply();
    bootPrefs().edit().putString("server", server).putString("orientation", orientation).apply();
  }

  /**
   * Reports the screen as on unless PowerManager says the device is non-interactive. A missing
   * service or an exception also counts as on.
   */
  static boolean screenOn(Context ctx) {
    try {
      android.os.PowerManager pm = (android.os.PowerManager) ctx.getSystemService(POWER_SERVICE);
      if (pm != null && !pm.isInteractive()) return false;
    } catch (Exception ignored) {
    }
    return true;
  }

  /**
   * Below Android Q the role API does not exist, so the app is never treated as holding the home
   * role.
   */
  private boolean isHomeApp() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
    RoleManager manager = (RoleManager) getSystemService(ROLE_SERVICE);
    return manager != null && manager.isRoleAvailable(RoleManager.ROLE_HOME)
        && manager.isRoleHeld(RoleManager.ROLE_HOME);
  }

  /**
   * Records that the prompt was shown. On Q and later, when the home role is available, it asks
   * for the role and handles the answer in onActivityResult; otherwise it opens the system
   * home-app settings.
   */
  private void chooseHomeApp() {
    prefs().edit().putBoolean("home-role-prompted", true).apply();
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        RoleManager manager = (RoleManager) getSystemService(ROLE_SERVICE);
        if (manager != null && manager.isRoleAvailable(RoleManager.ROLE_HOME)) {
          if (isHomeApp()) {
            Toast.makeText(this, "INVISTA TV já é a tela inicial.", Toast.LENGTH_LONG).show();
            return;
          }
          startActivityForResult(manager.createRequestRoleIntent(RoleManager.ROLE_HOME), HOME_ROLE_REQUEST);
          return;
        }
      }
      startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
    } catch (Exception unavailable) {
      Toast.makeText(this, "Este aparelho não oferece seleção de tela inicial.", Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    try {
      IntentFilter screenEvents = new IntentFilter(Intent.ACTION_SCREEN_ON);
      screenEvents.addAction(Intent.ACTION_SCREEN_OFF);
      registerReceiver(screenReceiver, screenEvents);
    } catch (Exception ignored) {
    }
    // Moves an older server and orientation, kept in the activity-scoped preferences, into both
    // shared stores when the new store has no server.
    if (prefs().getString("server", "").isEmpty()) {
      SharedPreferences legacy = getPreferences(MODE_PRIVATE);
      if (!legacy.getString("server", "").isEmpty())
        saveConfig(legacy.getString("server", ""), legacy.getString("orientation", "horizontal"));
    }
    baseUrl = configuredServer();
    // An empty or retired server address is replaced with the default and saved, keeping the
    // current orientation.
    if (baseUrl.isEmpty() || isLegacyServer(baseUrl)) {
      baseUrl = DEFAULT_SERVER;
      saveConfig(DEFAULT_SERVER, prefs().getString("orientation", "horizontal"));
    }
    // A launch from the timeout alarm or with forceOpen ends maintenance before the check below,
    // so the player opens.
    if (getIntent() != null && (getIntent().getBooleanExtra("maintenanceTimeout", false)
        || getIntent().getBooleanExtra("forceOpen", false))) setMaintenance(false);
    if (maintenance()) {
      if (!baseUrl.isEmpty()) startPlaybackService();
      showSetup();
    } else {
      if (!baseUrl.isEmpty()) startPlaybackService();
      showPlayer();
    }
    if (getIntent() != null && getIntent().getBooleanExtra("askAdmin", false)) requestAdmin();
  }

  static boolean storeUnpaired(Context context) {
    if (!"store".equals("direct")) return false;
    SharedPreferences direct = context.getSharedPreferences("invista-config", MODE_PRIVATE);
    SharedPreferences protectedStore = context.createDeviceProtectedStorageContext()
        .getSharedPreferences("invista-config", MODE_PRIVATE);
    return !(direct.getBoolean("paired", false) || protectedStore.getBoolean("paired", false));
  }

  /**
   * Starts KeepAliveService, as a foreground service on Android O and later. A failure is logged
   * and the activity carries on.
   */
  private void startPlaybackService() {
    if (storeUnpaired(this)) return;
    try {
      Intent service = new Intent(this, KeepAliveService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(service);
      else startService(service);
    } catch (Exception unavailable) {
      Log.w("InvistaPlayer", "Serviço de reprodução indisponível", unavailable);
    }
  }

  /**
   * Sticky immersive fullscreen. It is reapplied on resume, on regained focus and after dialogs,
   * because the system can restore the bars.
   */
  private void immerse() {
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
  }

  // ---- tela de configuração ----
  private void showSetup() {
    // Drops pending retries and renderer restarts; the restart runs showPlayer whenever player is
    // null, which would otherwise cover this screen.
    recoveryHandler.removeCallbacksAndMessages(null);
    // With a fresh PIN unlock this runs even if maintenance is already on, so the 30-minute limit
    // replaces the 2-minute one and the timer restarts.
    if (unlockedByPin || !maintenance()) setMaintenance(true);
    // Stops and releases the page and its bridges before the setup views replace it.
    disposePlayer();
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setPadding(40, 40, 40, 40);
    column.setBackgroundColor(0xFF120818);
    TextView title = new TextView(this);
    title.setText("INVISTA TV\n\nEndereco do servidor");
    title.setTextSize(24);
    title.setTextColor(0xFFFFFFFF);
    column.addView(title);
    EditText server = new EditText(this);
    server.setSingleLine(true);
    server.setText(baseUrl.isEmpty() ? DEFAULT_SERVER : baseUrl);
    server.setHint(DEFAULT_SERVER);
    server.setHintTextColor(0xFFCCCCCC);
    server.setTextColor(0xFFFFFFFF);
    server.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    column.addView(server);
    Spinner orientation = new Spinner(this);
    orientation.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Horizontal", "Vertical"}));
    // Spinner index 1 means vertical and 0 means horizontal, matching the saved "vertical" and
    // "horizontal" strings.
    orientation.setSelection(prefs().getString("orientation", "horizontal").equals("vertical") ? 1 : 0);
    column.addView(orientation);
    Button go = new Button(this);
    go.setText("Conectar");
    column.addView(go);
    // The home-app button appears only while another app holds the home role.
    if (!isHomeApp()) {
      Button home = new Button(this);
      home.setText("Usar INVISTA TV como tela inicial (recomendado)");
      home.setOnClickListener(v -> chooseHomeApp());
      column.addView(home);
    }
    if (needsOverlayPermission()) {
      Button overlay = new Button(this);
      overlay.setText("Permitir volta automática (Sobrepor a outros apps)");
      overlay.setOnClickListener(v -> {
        try {
          startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
              android.net.Uri.parse("package:" + getPackageName())));
        } catch (Exception e) {
          Toast.makeText(this, "Abra Configurações > Apps > INVISTA TV > Sobrepor a outros apps.", Toast.LENGTH_LONG).show();
        }
      });
      column.addView(overlay);
    }
    Button menu = new Button(this);
    menu.setText("Manutenção: ir para o menu do aparelho");
    menu.setOnClickListener(v -> openDeviceMenu());
    column.addView(menu);
    Button settings = new Button(this);
    settings.setText("Manutenção: abrir configurações do aparelho");
    settings.setOnClickListener(v -> openDeviceSettings(Settings.ACTION_SETTINGS));
    column.addView(settings);
    Button resume = new Button(this);
    resume.setText("Retomar reprodução INVISTA TV");
    resume.setOnClickListener(v -> {
      setMaintenance(false);
      startPlaybackService();
      showPlayer();
    });
    column.addView(resume);
    TextView hint = new TextView(this);
    // The windows and gestures described here match MAINTENANCE_LIMIT_MS,
    // MAINTENANCE_NO_PIN_LIMIT_MS, onKeyDown, maintenanceTap and onNewIntent.
    hint.setText("Para abrir a manutenção durante a reprodução: MENU ou cinco toques em VOLTAR. Cinco toques em HOME também funcionam nos aparelhos que entregam essa tecla ao app. Com a senha, a manutenção fica liberada por até 30 minutos; sem a senha, a programação volta em 2 minutos. Ao terminar antes, abra o app INVISTA TV e toque em Retomar reprodução.");
    hint.setTextColor(0xFFCCCCCC);
    column.addView(hint);
    go.setOnClickListener(v -> {
      String address = server.getText().toString().trim().replaceAll("/+$", "");
      android.net.Uri uri = android.net.Uri.parse(address);
      if (!(("http".equalsIgnoreCase(uri.getScheme()) && uri.getPort() == 8787
          && isPilotLanHost(uri.getHost()))
          || "https".equalsIgnoreCase(uri.getScheme())) || uri.getHost() == null) {
        server.setError("Informe HTTPS ou o endereco local de teste");
        return;
      }
      // Saves the address, ends maintenance, starts the service and hides the keyboard before
      // switching to the player.
      baseUrl = address;
      saveConfig(address, orientation.getSelectedItemPosition() == 1 ? "vertical" : "horizontal");
      setMaintenance(false);
      startPlaybackService();
      InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      if (input != null) input.hideSoftInputFromWindow(server.getWindowToken(), 0);
      showPlayer();
    });
    setContentView(column);
  }

  private boolean isPilotLanHost(String host) {
    if (host == null || !host.startsWith("192.168.1.")) return false;
    try {
      int last = Integer.parseInt(host.substring("192.168.1.".length()));
      return last >= 1 && last <= 254;
    } catch (NumberFormatException invalid) {
      return false;
    }
  }

  /**
   * Flags the LAN test address form and one retired https host. Because an accepted LAN address
   * matches here too, the next onCreate replaces it with the default server. Parse failures count
   * as not retired.
   */
  private boolean isLegacyServer(String address) {
    try {
      android.net.Uri uri = android.net.Uri.parse(address);
      boolean temporaryLan = "http".equalsIgnoreCase(uri.getScheme()) && uri.getPort() == 8787
          && isPilotLanHost(uri.getHost());
      boolean removedPilotDns = "https".equalsIgnoreCase(uri.getScheme())
          && "piloto.player.example".equalsIgnoreCase(uri.getHost());
      return temporaryLan || removedPilotDns;
    } catch (Exception invalid) {
      return false;
    }
  }

  /**
   * Detects TV-style output through the leanback or television features, or through specific model
   * and manufacturer strings. On such output portrait is not requested, and fitPlayerToDisplay
   * rotates the stage instead.
   */
  private boolean isTelevisionOutput() {
    String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase(java.util.Locale.ROOT);
    return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        || getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        || model.contains("stv-3000")
        || "amazon".equalsIgnoreCase(Build.MANUFACTURER);
  }

  // A autoatualização só é oferecida quando o manifesto declara REQUEST_INSTALL_PACKAGES.
  private boolean canSelfUpdate() {
    try {
      String[] permissions = getPackageManager()
          .getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
      if (permissions == null) return false;
      for (String permission : permissions)
        if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permission)) return true;
    } catch (Exception ignored) {
    }
    return false;
  }

  /**
   * Does nothing once the setup screen is shown (player null) or while maintenance is active.
   */
  private final Runnable retryPlayer = () -> {
    if (isFinishing() || isDestroyed() || player == null || maintenance()) return;
    showPlayer();
  };

  /**
   * Removing before posting debounces the retry: a burst of errors produces one rebuild 20 s after
   * the last error.
   */
  private void retryPlayerSoon() {
    recoveryHandler.removeCallbacks(retryPlayer);
    recoveryHandler.postDelayed(retryPlayer, 20_000L);
  }

  // ---- player interno ----
  private void showPlayer() {
    // Each call tears down the previous WebView and bridges, so showPlayer always builds a fresh
    // page.
    disposePlayer();
    boolean vertical = prefs().getString("orientation", "horizontal").equals("vertical");
    // Portrait is requested only for vertical content on non-TV output; otherwise landscape is
    // requested, and vertical content is rotated later in fitPlayerToDisplay.
    setRequestedOrientation(vertical && !isTelevisionOutput()
        ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    // Remote WebView debugging follows the debuggable flag of the installed build.
    WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    player = new WebView(this);
    cache = new CacheBridge(this, baseUrl);
    // Requests still in flight after a reload keep the cache of their own WebView.
    final CacheBridge pageCache = cache;
    // The updater bridge exists only when canSelfUpdate finds the install permission declared in
    // the manifest.
    updater = canSelfUpdate() ? new UpdaterBridge(this, baseUrl) : null;
    // Opaque surface stacked above the WebView, starting fully transparent. It is passed to
    // NativeVideoBridge.
    TextureView nativeVideoView = new TextureView(this);
    nativeVideoView.setOpaque(true);
    nativeVideoView.setAlpha(0f);
    player.setBackgroundColor(0xFF000000);
    player.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return pageCache.intercept(request);
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return !url.startsWith(baseUrl + "/");
      }

      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures of the current WebView schedule a retry; subresource errors and
        // old WebViews are ignored.
        if (request != null && request.isForMainFrame() && view == player) retryPlayerSoon();
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        // Only 5xx main-frame responses retry; 4xx pages stay on screen.
        if (request != null && request.isForMainFrame() && view == player
            && response != null && response.getStatusCode() >= 500) retryPlayerSoon();
      }

      @Override
      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every TLS error cancels the load instead of continuing.
        handler.cancel();
      }

      // Returning true tells WebView the app handled the renderer loss, so the app process is not
      // terminated.
      @Override
      public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Log.e("InvistaPlayer", "Renderizador WebView encerrou; falha=" + detail.didCrash());
        // A WebView that has already been replaced is only detached and destroyed; the current
        // player stays.
        if (view != player) {
          ViewGroup parent = (ViewGroup) view.getParent();
          if (parent != null) parent.removeView(view);
          view.destroy();
          return true;
        }
        disposePlayer();
        TextView fallback = new TextView(MainActivity.this);
        fallback.setText("INVISTA TV\n\nRecuperando a programação...");
        fallback.setTextColor(0xFFFFFFFF);
        fallback.setTextSize(22);
        fallback.setGravity(Gravity.CENTER);
        fallback.setBackgroundColor(0xFF000000);
        setContentView(fallback);
        long now = System.currentTimeMillis();
        // Failures are counted within a 60 s window. Delays run 3 s, 6 s, 9 s, 12 s and then 15 s
        // for every later failure; once 60 s pass since the window started, the count restarts at
        // 1.
        if (now - rendererFailureWindow > 60_000) {
          rendererFailureWindow = now;
          rendererFailures = 0;
        }
        rendererFailures++;
        long delay = Math.min(15_000L, 3_000L * rendererFailures);
        recoveryHandler.postDelayed(() -> {
          // The player == null check avoids a second rebuild if something else has already
          // recreated the player.
          if (!isFinishing() && !isDestroyed() && player == null) showPlayer();
        }, delay);
        return true;
      }
    });
    player.setWebChromeClient(new WebChromeClient() {
      @Override
      public Bitmap getDefaultVideoPoster() {
        // A 1×1 bitmap replaces WebView's default poster shown before video frames arrive.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
      }
    });
    WebSettings settings = player.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // Lets the page start media without a user gesture, which an unattended screen needs.
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    player.addJavascriptInterface(cache, "InvistaCache");
    if (updater != null) player.addJavascriptInterface(updater, "InvistaUpdater");
    player.addJavascriptInterface(new DisplayBridge(), "InvistaDisplay");
    nativeVideo = new NativeVideoBridge(this, nativeVideoView, player, cache);
    player.addJavascriptInterface(nativeVideo, "InvistaNativeVideo");
    speech = new SpeechBridge(this);
    player.addJavascriptInterface(speech, "InvistaSpeech");
    player.addJavascriptInterface(new LifecycleBridge(), "InvistaLifecycle");
    // The root fills the window in black. rotatedStage holds the WebView and the texture view at
    // the same size and is centered, so it can be resized and rotated as one unit.
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF000000);
    FrameLayout rotatedStage = new FrameLayout(this);
    rotatedStage.addView(player, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    rotatedStage.addView(nativeVideoView, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    root.addView(rotatedStage, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    // Runs on every layout pass so the stage follows size changes. fitPlayerToDisplay only sets
    // new params when the size differs, which stops this listener from looping.
    root.addOnLayoutChangeListener((layoutView, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> fitPlayerToDisplay(root, rotatedStage, vertical));
    setContentView(root);
    immerse();
    player.loadUrl(baseUrl + "/player");
    // A new page gets a full stall period before the watchdog can fire, and any earlier watchdog
    // post is replaced by one fresh post.
    lastHeartbeat = SystemClock.elapsedRealtime();
    watchdogHandler.removeCallbacks(watchdog);
    watchdogHandler.postDelayed(watchdog, 30_000L);
  }

  /**
   * Returns 64 lowercase hex characters, two per digest byte, or "" if hashing throws.
   */
  private static String sha256(String value) {
    try {
      byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : bytes) hex.append(String.format("%02x", b));
      return hex.toString();
    } catch (Exception ignored) {
      return "";
    }
  }

  private void requestMaintenance() {
    String hash = prefs().getString("pinHash", "");
    // With no stored PIN hash, setup opens at once with unlockedByPin false, so the 2-minute limit
    // applies.
    if (hash.isEmpty()) { showSetup(); return; }
    EditText pin = new EditText(this);
    pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    pin.setHint("Senha de manutenção");
    new AlertDialog.Builder(this)
        .setTitle("INVISTA TV — manutenção")
        .setMessage("Digite a senha para liberar a manutenção (volta sozinha em 30 minutos).")
        .setView(pin)
        .setPositiveButton("Liberar", (d, w) -> {
          // The trimmed entry is hashed and compared to the stored hash. A match sets
          // unlockedByPin, and showSetup then opens the 30-minute window.
          if (sha256(pin.getText().toString().trim()).equals(hash)) {
            unlockedByPin = true;
            showSetup();
          } else Toast.makeText(this, "Senha incorreta. A programação continua.", Toast.LENGTH_LONG).show();
          immerse();
        })
        .setNegativeButton("Cancelar", (d, w) -> immerse())
        .show();
  }

  private void maintenanceTap() {
    long now = SystemClock.uptimeMillis();
    // Taps at 0, 1, 2, 3 and 4 s reach 5 and open the PIN prompt. A gap longer than 5 s restarts
    // the count at 1.
    maintenanceTaps = now - lastMaintenanceTap <= 5_000 ? maintenanceTaps + 1 : 1;
    lastMaintenanceTap = now;
    if (maintenanceTaps >= 5) {
      maintenanceTaps = 0;
      requestMaintenance();
    } else Toast.makeText(this, "Manutenção: " + maintenanceTaps + "/5", Toast.LENGTH_SHORT).show();
  }

  private static final int ADMIN_REQUEST = 4310;
  /**
   * Limits the admin prompt triggered by setPaired(false) to once per activity instance.
   */
  private boolean adminAsked = false;
  /**
   * Elapsed-realtime moment the admin screen was opened, or 0. onStop uses it to skip the
   * auto-return while that screen covers the activity.
   */
  private long adminPromptAt = 0;

  /**
   * Returns when TvAdmin.active reports admin as enabled; otherwise opens the system screen for
   * adding a device admin. The result arrives in onActivityResult.
   */
  void requestAdmin() {
    if ("store".equals("direct") || TvAdmin.active(this)) return;
    try {
      Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
          .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, TvAdmin.component(this))
          .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
              "Permite à INVISTA TV trazer a TV de volta para a programação quando alguém troca a entrada (HDMI-CEC). Escolha Ativar.");
      adminPromptAt = SystemClock.elapsedRealtime();
      startActivityForResult(intent, ADMIN_REQUEST);
    } catch (Exception unavailable) {
      Log.w("InvistaPlayer", "Permissão de administrador indisponível", unavailable);
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The extras are checked in a fixed order: askAdmin, then forceOpen, then maintenanceTimeout;
    // a HOME intent is checked last.
    if (intent != null && intent.getBooleanExtra("askAdmin", false)) {
      requestAdmin();
      return;
    }
    if (intent != null && intent.getBooleanExtra("forceOpen", false)) {
      setMaintenance(false);
      startPlaybackService();
      // A running player is left alone; it is rebuilt only when the setup screen was showing.
      if (player == null) showPlayer();
      return;
    }
    if (intent != null && intent.getBooleanExtra("maintenanceTimeout", false)) {
      // The alarm fires after the window has expired, when maintenance() has already ended it, so
      // the setup screen (player null) is left for the player as well.
      if (maintenance() || player == null) {
        setMaintenance(false);
        startPlaybackService();
        showPlayer();
      }
      return;
    }
    // When this app is the launcher, pressing HOME while the player runs delivers a HOME intent,
    // which counts as one maintenance tap.
    if (intent != null && intent.hasCategory(Intent.CATEGORY_HOME) && player != null) maintenanceTap();
  }

  private void fitPlayerToDisplay(FrameLayout root, FrameLayout rotatedStage, boolean vertical) {
    int rootWidth = root.getWidth();
    int rootHeight = root.getHeight();
    // Before the first layout the sizes are zero, and nothing is fitted.
    if (rootWidth <= 0 || rootHeight <= 0) return;
    // Orientação vertical numa saída em paisagem: o palco troca largura e altura e gira 90°.
    boolean hdmiPortrait = vertical && rootWidth > rootHeight;
    // A vertical layout on a 1920×1080 root makes the stage 1080×1920, centered and rotated -90°,
    // or 90° when flipped. A horizontal layout keeps 1920×1080 and rotates by 0° or 180°.
    int playerWidth = hdmiPortrait ? rootHeight : rootWidth;
    int playerHeight = hdmiPortrait ? rootWidth : rootHeight;
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rotatedStage.getLayoutParams();
    if (params.width != playerWidth || params.height != playerHeight) {
      rotatedStage.setLayoutParams(new FrameLayout.LayoutParams(
          playerWidth, playerHeight, Gravity.CENTER));
    }
    // The pivot at the stage center makes the rotation keep it centered inside the root.
    rotatedStage.setPivotX(playerWidth / 2f);
    rotatedStage.setPivotY(playerHeight / 2f);
    boolean flipped = prefs().getBoolean("flip", false);
    float rotation = hdmiPortrait ? (flipped ? 90f : -90f) : (flipped ? 180f : 0f);
    if (rotatedStage.getRotation() != rotation) rotatedStage.setRotation(rotation);
    Log.i("InvistaPlayer", "orientacao=" + (vertical ? "vertical" : "horizontal")
        + " viewport=" + rootWidth + "x" + rootHeight + " correcaoHDMI=" + hdmiPortrait);
  }

  /**
   * Synchronized so concurrent callers cannot both pass the 2-minute throttle. It returns true
   * only when a rebuild was posted to the UI thread.
   */
  synchronized boolean recreatePlayerForMemory() {
    long now = System.currentTimeMillis();
    // No máximo uma recriação a cada 2 minutos.
    if (now - lastMemoryRecycle < 120_000L || isFinishing() || isDestroyed()) return false;
    lastMemoryRecycle = now;
    Log.i("InvistaPlayer", "Reciclando superfície WebView após conteúdo para liberar memória gráfica");
    runOnUiThread(() -> {
      if (!isFinishing() && !isDestroyed()) showPlayer();
    });
    return true;
  }

  @Override
  public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
    // MENU opens the PIN prompt during playback, or opens setup directly when no player is shown.
    if (keyCode == android.view.KeyEvent.KEYCODE_MENU) {
      if (player != null) requestMaintenance();
      else showSetup();
      return true;
    }
    if (keyCode == android.view.KeyEvent.KEYCODE_BACK && storeUnpaired(this)) {
      finish();
      return true;
    }
    // BACK is consumed while the player runs, so the activity does not finish. Key repeats are
    // ignored, so holding the key counts as one tap.
    if (keyCode == android.view.KeyEvent.KEYCODE_BACK && player != null) {
      if (event.getRepeatCount() == 0) maintenanceTap();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onResume() {
    super.onResume();
    immerse();
    // Lets the native video bridge resume after the activity returns to the foreground.
    if (nativeVideo != null) nativeVideo.resume();
  }

  private static final long AUTO_RETURN_DELAY_MS = 2 * 60 * 1000;
  private static final int AUTO_RETURN_REQUEST = 4031;

  /**
   * No extras: when it fires, the activity comes to the front and onNewIntent finds nothing to act
   * on.
   */
  private PendingIntent autoReturnIntent() {
    return PendingIntent.getActivity(this, AUTO_RETURN_REQUEST,
        new Intent(this, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Resetting the heartbeat gives a returning page a full stall period, and cancelling the alarm
    // drops any pending auto-return.
    activityStarted = true;
    lastHeartbeat = SystemClock.elapsedRealtime();
    AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
    if (manager != null) manager.cancel(autoReturnIntent());
  }

  @Override
  protected void onStop() {
    super.onStop();
    activityStarted = false;
    // The auto-return alarm is armed only when the player is showing, maintenance is off, there is
    // no rotation or finish, the screen is on, and any admin prompt opened 2 minutes ago or
    // earlier. An admin prompt opened 30 s ago blocks it.
    if (player != null && !maintenance() && !isChangingConfigurations() && !isFinishing()
        && !storeUnpaired(this) && screenOn(this)
        && (adminPromptAt <= 0 || SystemClock.elapsedRealtime() - adminPromptAt >= AUTO_RETURN_DELAY_MS)) {
      // Agenda a volta automática ao player depois de 2 minutos em segundo plano.
      AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
      if (manager != null) manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          SystemClock.elapsedRealtime() + AUTO_RETURN_DELAY_MS, autoReturnIntent());
    }
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Any admin-screen result clears the marker, whatever the user chose.
    if (request == ADMIN_REQUEST) adminPromptAt = 0;
    if (request == HOME_ROLE_REQUEST && result != RESULT_OK)
      Toast.makeText(this, "O retorno automático exige escolher INVISTA TV como tela inicial.", Toast.LENGTH_LONG).show();
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    if (focused) immerse();
  }

  /**
   * Stops the watchdog, closes the speech and video bridges, then detaches and destroys the
   * WebView, then closes cache and updater. Nulling each field makes repeated calls harmless and
   * lets the player == null checks elsewhere see the teardown.
   */
  private void disposePlayer() {
    watchdogHandler.removeCallbacks(watchdog);
    if (speech != null) {
      speech.close();
      speech = null;
    }
    if (nativeVideo != null) {
      nativeVideo.close();
      nativeVideo = null;
    }
    if (player != null) {
      ViewGroup parent = (ViewGroup) player.getParent();
      if (parent != null) parent.removeView(player);
      player.destroy();
      player = null;
    }
    if (cache != null) {
      cache.close();
      cache = null;
    }
    if (updater != null) {
      updater.close();
      updater = null;
    }
  }

  @Override
  protected void onDestroy() {
    try {
      // Unregistering is wrapped because registration in onCreate may have failed.
      unregisterReceiver(screenReceiver);
    } catch (Exception ignored) {
    }
    // Clearing both handlers keeps queued rebuilds from running against a destroyed activity.
    recoveryHandler.removeCallbacksAndMessages(null);
    watchdogHandler.removeCallbacksAndMessages(null);
    disposePlayer();
    super.onDestroy();
  }

  /**
   * Bridge methods run on the WebView's JavaScript thread, so every UI change is posted with
   * runOnUiThread.
   */
  private final class DisplayBridge {
    @JavascriptInterface
    public boolean setDevice(String deviceId) {
      // Accepts exactly 48 lowercase hex characters; uppercase letters or any other length return
      // false and store nothing.
      if (deviceId == null || !deviceId.matches("[a-f0-9]{48}")) return false;
      prefs().edit().putString("deviceToken", deviceId).apply();
      bootPrefs().edit().putString("deviceToken", deviceId).apply();
      return true;
    }

    @JavascriptInterface
    public void setPaired(boolean value) {
      // The old value is read before writing, so the service is started only when pairing changes
      // from false to true.
      boolean wasPaired = prefs().getBoolean("paired", false);
      prefs().edit().putBoolean("paired", value).apply();
      bootPrefs().edit().putBoolean("paired", value).apply();
      if (value && !wasPaired) runOnUiThread(MainActivity.this::startPlaybackService);
      if (!value && !adminAsked) {
        adminAsked = true;
        runOnUiThread(() -> requestAdmin());
      }
    }

    @JavascriptInterface
    public void heartbeat() {
      lastHeartbeat = SystemClock.elapsedRealtime();
    }

    @JavascriptInterface
    public boolean setFlip(boolean value) {
      // An unchanged value returns false without a rebuild. Otherwise the value is saved and the
      // player rebuilt, so fitPlayerToDisplay applies the new rotation.
      if (value == prefs().getBoolean("flip", false)) return false;
      prefs().edit().putBoolean("flip", value).apply();
      runOnUiThread(MainActivity.this::showPlayer);
      return true;
    }

    @JavascriptInterface
    public boolean setOrientation(String value) {
      if (!"horizontal".equals(value) && !"vertical".equals(value)) return false;
      // Only a valid value that differs from the stored one is accepted. It is checked again on
      // the UI thread, because two calls could both pass here before either one is saved.
      if (value.equals(prefs().getString("orientation", "horizontal"))) return false;
      runOnUiThread(() -> {
        if (value.equals(prefs().getString("orientation", "horizontal"))) return;
        saveConfig(baseUrl, value);
        showPlayer();
      });
      return true;
    }
  }

  private final class LifecycleBridge {
    @JavascriptInterface
    public boolean isForeground() {
      // True only between onStart and onStop while the screen is interactive.
      return activityStarted && screenOn(MainActivity.this);
    }

    @JavascriptInterface
    public boolean isScreenOn() {
      return screenOn(MainActivity.this);
    }
  }
}
