/*
 * Main screen that lists servers, connects the VPN and puts ads in front of connecting. A button
 * tap while disconnected asks for VPN permission, and the result flows through onActivityResult
 * into onVpnPermissionResult. That method either toggles the connection at once or, when an ad is
 * due, shows a dialog and loads a rewarded ad whose callbacks toggle it. Status comes back as
 * local broadcasts that StatusReceiver turns into button icons and snackbars. The selected server,
 * the do-not-show flag and the last reward time share the private "profile" preferences.
 */
package com.jalnorex.freefastvpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
   /**
    * Each lazy value is built on first getValue rather than at construction, when the activity has
    * no context attached yet.
    */
   private final Lazy<FirebaseAnalytics> analytics = LazyKt.lazy(() -> FirebaseAnalytics.getInstance(this));
   private final Lazy<Integer> animationDuration = LazyKt.lazy(() -> this.getResources().getInteger(android.R.integer.config_longAnimTime));
   private final Lazy<InterstitialAdController> interstitialAd = LazyKt.lazy(() -> new InterstitialAdController(this));
   private final Lazy<RewardedVideoAd> rewardedAd = LazyKt.lazy(() -> new RewardedVideoAd(this));
   private final String tag;
   /**
    * Maps view ids to views for findCachedView; created on first lookup.
    */
   private HashMap viewCache;
   /**
    * Registered in onCreate and unregistered in onDestroy with the same instance.
    */
   private MainActivity.StatusReceiver statusReceiver;

   public MainActivity() {
      this.tag = MainActivity.class.getSimpleName();
   }

   private final FirebaseAnalytics getAnalytics() {
      return this.analytics.getValue();
   }

   /**
    * Time in milliseconds of the last earned reward, written by saveTimestamp; 0 when none was
    * stored, which lets the 30-minute test in shouldShowAd pass.
    */
   private final long getLastAdTimestamp() {
      return this.getSharedPreferences("profile", MODE_PRIVATE).getLong("timestamp", 0L);
   }

   private final boolean isDoNotShowSet() {
      return this.getSharedPreferences("profile", MODE_PRIVATE).getBoolean("do_not_show", false);
   }

   private final int loadSelectedServer() {
      int selected = 0;

      try {
         // getInt throws ClassCastException if the key holds another type; the catch keeps the
         // default of 0 in that case.
         selected = this.getSharedPreferences("profile", MODE_PRIVATE).getInt("lastSelectedServer", 0);
      } catch (Exception e) {
      }

      return selected;
   }

   private final void requestVpnPermission() {
      try {
         // prepare returns null when permission is already held, so the granted path runs directly
         // through onActivityResult with request code 0, the same route the system dialog's result
         // takes.
         Intent intent = VpnService.prepare(this);
         if (intent != null) {
            this.startActivityForResult(intent, 0);
         } else {
            this.onActivityResult(0, RESULT_OK, null);
         }
      } catch (NullPointerException | ActivityNotFoundException e) {
         // Exceptions from prepare or from starting its dialog are reported, then handling
         // continues as if permission were granted.
         this.showNotCompatibleError(e);
      }
   }

   private final void saveSelectedServer(int position) {
      // Sets the in-memory selection and persists it so onCreate and onResume can restore the same
      // row.
      VpnManager.instance.setSelectedIndex(position);
      this.getSharedPreferences("profile", MODE_PRIVATE).edit().putInt("lastSelectedServer", position).apply();
   }

   private final boolean canConnectNow() {
      // True when not disconnected, or when no ad is due. Example: disconnected and an ad due
      // gives false, so onVpnPermissionResult takes the ad path.
      return VpnManager.instance.getState() != ConnectionState.DISCONNECTED || !this.shouldShowAd();
   }

   private final void saveDoNotShowPreference(boolean doNotShow) {
      this.getSharedPreferences("profile", MODE_PRIVATE).edit().putBoolean("do_not_show", doNotShow).apply();
   }

   /**
    * Request code 0 only. RESULT_OK is treated as granted and RESULT_CANCELED shows the usage
    * alert. Any other code is ignored.
    */
   private final void onVpnPermissionResult(int resultCode) {
      if (resultCode != RESULT_OK) {
         if (resultCode == RESULT_CANCELED) {
            this.showUsageAlert();
         }
      } else {
         if (this.canConnectNow()) {
            this.startVpn();
            return;
         }

         // Users who opted out skip the dialog, but prepareConnection still loads the rewarded ad,
         // and its callbacks do the toggle.
         if (this.isDoNotShowSet()) {
            this.prepareConnection();
            return;
         }

         this.showVideoAdDialog();
      }

   }

   private final void startVpn() {
      VpnManager.instance.toggleConnection(this);
   }

   /**
    * Fades the list and button back in and the progress bar out; the bar becomes GONE only after
    * its fade ends, so it stays visible during the animation.
    */
   private final void showServerList() {
      ((ListView)this.findCachedView(R.id.server_list)).animate().alpha(1.0F).setDuration((long)this.getAnimationDuration());
      ((FloatingActionButton)this.findCachedView(R.id.floatingActionButton)).animate().alpha(1.0F).setDuration((long)this.getAnimationDuration());
      ((ProgressBar)this.findCachedView(R.id.progressBar)).animate().alpha(0.0F).setDuration((long)this.getAnimationDuration()).setListener(new AnimatorListenerAdapter() {
         @Override
         public void onAnimationEnd(Animator animation) {
            ProgressBar progressBar = (ProgressBar)MainActivity.this.findCachedView(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
         }
      });
   }

   private final void showNotCompatibleError(Exception error) {
      String message = this.getString(R.string.not_compatible_android);
      this.showSnackbar((CharSequence)message);
      error.printStackTrace();
      // Feeds RESULT_OK with request code 0 into onActivityResult, so the permission-granted flow
      // runs after the snackbar.
      this.onActivityResult(0, RESULT_OK, null);
   }

   private final boolean isConnected() {
      boolean connected;
      if (VpnManager.instance.getState() == ConnectionState.CONNECTED) {
         connected = true;
      } else {
         connected = false;
      }

      return connected;
   }

   private final InterstitialAdController getInterstitialAd() {
      return this.interstitialAd.getValue();
   }

   /**
    * Logs each mediation adapter's init status under the activity tag, then preloads the
    * interstitial unless one is already loaded.
    */
   private final void initAds() {
      MobileAds.initialize(this, new OnInitializationCompleteListener() {
         @Override
         public final void onInitializationComplete(InitializationStatus status) {
            Map<String, AdapterStatus> statusMap = status.getAdapterStatusMap();

            for (String adapter : status.getAdapterStatusMap().keySet()) {
               StringBuilder builder = (new StringBuilder()).append(adapter).append(" : ");
               AdapterStatus adapterStatus = statusMap.get(adapter);
               Log.d(MainActivity.this.tag, builder.append(adapterStatus != null ? adapterStatus.getDescription() : null).toString());
            }

         }
      });
      if (!this.getInterstitialAd().isLoaded()) {
         this.getInterstitialAd().loadAd();
      }

   }

   private final void showAboutDialog() {
      View view = this.getLayoutInflater().inflate(R.layout.about, (ViewGroup)this.findViewById(R.id.aboutView));
      TextView textView = (TextView)view.findViewById(R.id.aboutText);
      String message = this.getString(R.string.about_message, this.getAppVersionName());
      textView.setText((CharSequence)message);
      Linkify.addLinks(textView, Linkify.ALL);
      (new AlertDialog.Builder(this)).setIcon(R.mipmap.ic_launcher).setTitle((CharSequence)this.getString(R.string.about, this.getString(R.string.app_name))).setPositiveButton(R.string.ok, (DialogInterface.OnClickListener)null).setView(view).show();
   }

   /**
    * getPackageInfo declares the checked NameNotFoundException even for the app's own package;
    * sneakyThrow rethrows any failure unchecked.
    */
   private final String getAppVersionName() {
      try {
         PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
         return info.versionName;
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   private final RewardedVideoAd getRewardedVideoAd() {
      return this.rewardedAd.getValue();
   }

   /**
    * Try it starts prepareConnection; No thanks only dismisses the dialog, leaving the VPN
    * disconnected.
    */
   private final void showVideoAdDialog() {
      View view = this.getLayoutInflater().inflate(R.layout.alert_ad, (ViewGroup)this.findViewById(R.id.alert_ad));
      (new AlertDialog.Builder(this)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.video_ad).setView(view).setPositiveButton(R.string.try_it, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            MainActivity.this.prepareConnection();
         }
      }).setNegativeButton(R.string.no_thanks, NoOpClickListener.instance).show();
   }

   // Ads are due once the app is older than a day and the last reward is older than 30 minutes.
   private final boolean shouldShowAd() {
      try {
         PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
         long now = System.currentTimeMillis();
         // Example: installed two days ago with a reward earned ten minutes ago, the first test
         // passes but 600000 is not above 1800000, so no ad is due.
         return now - info.firstInstallTime > 86400000L && System.currentTimeMillis() - this.getLastAdTimestamp() > 1800000L;
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }

   /**
    * Shown when the permission dialog is cancelled; Try again asks for permission again and Quit
    * finishes the activity.
    */
   private final void showUsageAlert() {
      (new AlertDialog.Builder(this)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.usage_alert).setMessage(R.string.alert_message).setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            MainActivity.this.requestVpnPermission();
         }
      }).setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            MainActivity.this.finish();
         }
      }).show();
   }

   /**
    * Dims the UI and blocks the button until a rewarded-ad load callback calls
    * enableConnectButton; the connection itself is toggled from those callbacks, not here.
    */
   private final void prepareConnection() {
      this.showLoadingState();
      this.getRewardedVideoAd().loadAd();
      if (!this.getInterstitialAd().isLoaded()) {
         this.getInterstitialAd().loadAd();
      }

   }

   /**
    * The bar is made visible and opaque because onCreate leaves it INVISIBLE and showServerList
    * may have left it GONE at alpha 0.
    */
   private final void showLoadingState() {
      FloatingActionButton fab = (FloatingActionButton)this.findCachedView(R.id.floatingActionButton);
      fab.setAlpha(0.1F);
      FloatingActionButton fabButton = (FloatingActionButton)this.findCachedView(R.id.floatingActionButton);
      fabButton.setClickable(false);
      ListView serverList = (ListView)this.findCachedView(R.id.server_list);
      serverList.setAlpha(0.1F);
      ProgressBar progressBar = (ProgressBar)this.findCachedView(R.id.progressBar);
      progressBar.setVisibility(View.VISIBLE);
      progressBar = (ProgressBar)this.findCachedView(R.id.progressBar);
      progressBar.setAlpha(1.0F);
   }

   /**
    * Called from the rewarded-ad load callbacks whether loading succeeded or failed, undoing
    * showLoadingState.
    */
   public final void enableConnectButton() {
      FloatingActionButton fab = (FloatingActionButton)this.findCachedView(R.id.floatingActionButton);
      fab.setClickable(true);
      this.showServerList();
   }

   /**
    * Logs an analytics event named after the ad type, with the error code under the ErrorCode
    * parameter.
    */
   public final void logAdError(String adType, String errorCode) {
      Bundle bundle = new Bundle();
      bundle.putString("ErrorCode", errorCode);
      this.getAnalytics().logEvent(adType, bundle);
   }

   /**
    * Records when a reward was earned; shouldShowAd reads it back as the last ad time.
    */
   public final void saveTimestamp(long timestamp) {
      this.getSharedPreferences("profile", MODE_PRIVATE).edit().putLong("timestamp", timestamp).apply();
   }

   public final void showInterstitialAd() {
      this.getInterstitialAd().showAd();
   }

   public final void showSnackbar(CharSequence text) {
      // Needs the coordinateLayout view from activity_main as the snackbar anchor.
      Snackbar.make(this.findCachedView(R.id.coordinateLayout), text, Snackbar.LENGTH_SHORT).show();
   }

   private final int getAnimationDuration() {
      return this.animationDuration.getValue();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Request code 0 is the VPN permission request; this is also called directly with RESULT_OK
      // when no dialog is needed.
      if (requestCode == 0) {
         this.onVpnPermissionResult(resultCode);
      }

   }

   /**
    * Public with a single View argument, the form a layout android:onClick handler takes. When
    * disconnected it goes through permission and ad checks; otherwise it toggles the connection
    * without any checks.
    */
   public final void onClickFAB(View view) {
      if (VpnManager.instance.getState() == ConnectionState.DISCONNECTED) {
         this.requestVpnPermission();
      } else {
         VpnManager manager = VpnManager.instance;
         Context context = view.getContext();
         manager.toggleConnection(context);
      }

   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_main);
      ProgressBar progressBar = (ProgressBar)this.findCachedView(R.id.progressBar);
      // Starts hidden; showLoadingState makes it visible when an ad is loading.
      progressBar.setVisibility(View.INVISIBLE);

      // One thread per server, because each ping blocks until a reply arrives or times out. Results
      // land in ServerInfo and in the "profile" preferences.
      for (ServerInfo server : VpnManager.instance.getServers()) {
         (new Thread(new PingTask(this, server))).start();
      }

      ListView serverList = (ListView)this.findCachedView(R.id.server_list);
      serverList.setAdapter(new ServerAdapter(this));
      serverList = (ListView)this.findCachedView(R.id.server_list);
      serverList.setOnItemClickListener(this);
      this.statusReceiver = new MainActivity.StatusReceiver(this);
      // The action string must match the one checked in StatusReceiver.handleStatusIntent, or
      // broadcasts are dropped there.
      LocalBroadcastManager.getInstance(this).registerReceiver(this.statusReceiver, new IntentFilter("com.jalnorex.freefastvpn.BROADCAST"));
      // The ads SDK and interstitial are set up only when an ad is due at launch;
      // prepareConnection loads ads again later if needed.
      if (this.shouldShowAd()) {
         this.initAds();
      }

      // Pushes the saved selection into VpnManager so a connect uses the same server the list
      // shows.
      VpnManager.instance.setSelectedIndex(this.loadSelectedServer());
   }

   @Override
   protected void onDestroy() {
      // Unregisters the receiver so broadcasts no longer reach an activity being destroyed.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(this.statusReceiver);
      super.onDestroy();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.action, menu);
      return true;
   }

   /**
    * Only a CheckBox whose id is do_not_show updates the preference; other views are ignored.
    */
   public final void onDoNotShowClicked(View view) {
      if (view instanceof CheckBox) {
         CheckBox checkBox = (CheckBox)view;
         boolean checked = checkBox.isChecked();
         if (checkBox.getId() == R.id.do_not_show) {
            this.saveDoNotShowPreference(checked);
         }
      }

   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      if (parent != null) {
         // position is the list row, which is also the server's index used by VpnManager.
         this.saveSelectedServer(position);
      }

   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;
      if (item.getItemId() != R.id.about) {
         handled = super.onOptionsItemSelected(item);
      } else {
         this.showAboutDialog();
         handled = true;
      }

      return handled;
   }

   @Override
   protected void onResume() {
      super.onResume();
      int selected = this.loadSelectedServer();
      ((ListView)this.findCachedView(R.id.server_list)).setItemChecked(selected, true);
      // Only the connected icon is set here; StatusReceiver sets the other icon when the state
      // changes.
      if (this.isConnected()) {
         ((FloatingActionButton)this.findCachedView(R.id.floatingActionButton)).setImageResource(R.drawable.ic_close_white_24dp);
      }

   }

   /**
    * Each id is looked up with findViewById once and then served from the map; a null result is
    * stored but counts as a miss, so the lookup repeats next time.
    */
   public View findCachedView(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(id);
      if (view == null) {
         view = this.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is unchecked and erased, so any Throwable leaves without a throws clause;
      // the RuntimeException return type lets callers write throw sneakyThrow(e).
      throw (T)thrown;
   }

   /**
    * Turns status codes from local broadcasts into button icons and snackbars, and shows an
    * interstitial after a long session ends.
    */
   public static final class StatusReceiver extends BroadcastReceiver {
      private final MainActivity activity;
      /**
       * 0 until the first CONNECTED status, which keeps the interstitial check in
       * showDisconnectedStatus off.
       */
      private long lastConnectTime;
      // Sessions longer than this are followed by an interstitial ad.
      private final int timeoutMs;

      public StatusReceiver(MainActivity activity) {
         super();
         this.activity = activity;
         this.timeoutMs = 300000;
      }

      private final void handleStatusIntent(Intent intent) {
         if ("com.jalnorex.freefastvpn.BROADCAST".equals(intent.getAction())) {
            // A missing status extra defaults to CONNECT_FAIL, so a broadcast without it shows the
            // failure snackbar; unknown codes do nothing.
            int status = intent.getIntExtra("com.jalnorex.freefastvpn.STATUS", ConnectionStatus.CONNECT_FAIL.getCode());
            if (status == ConnectionStatus.CONNECTED.getCode()) {
               this.showConnectedStatus();
            } else if (status == ConnectionStatus.CONNECT_FAIL.getCode()) {
               this.showConnectFailedStatus();
            } else if (status == ConnectionStatus.DISCONNECTED.getCode()) {
               this.showDisconnectedStatus();
            }
         }

      }

      private final String getActiveLocation() {
         // Requires VpnManager's active index to lie within its server list.
         return ((ServerInfo)VpnManager.instance.getServers().get(VpnManager.instance.getActiveIndex())).getLocation();
      }

      private final void showConnectFailedStatus() {
         ((FloatingActionButton)this.activity.findCachedView(R.id.floatingActionButton)).setImageResource(R.drawable.ic_arrow_upward_white_24dp);
         MainActivity mainActivity = this.activity;
         String message = mainActivity.getString(R.string.connection_failed);
         mainActivity.showSnackbar((CharSequence)message);
      }

      private final void showConnectedStatus() {
         ((FloatingActionButton)this.activity.findCachedView(R.id.floatingActionButton)).setImageResource(R.drawable.ic_close_white_24dp);
         MainActivity mainActivity = this.activity;
         String message = this.activity.getString(R.string.connected, this.getActiveLocation());
         mainActivity.showSnackbar((CharSequence)message);
         // Start time of the session, compared on the next disconnect.
         this.lastConnectTime = System.currentTimeMillis();
      }

      private final void showDisconnectedStatus() {
         ((FloatingActionButton)this.activity.findCachedView(R.id.floatingActionButton)).setImageResource(R.drawable.ic_arrow_upward_white_24dp);
         long now = System.currentTimeMillis();
         long connectTime = this.lastConnectTime;
         // Example: connected at t and disconnected at t plus 400000 ms, so 400000 is above 300000
         // and the interstitial is shown.
         if (connectTime != 0L && now - connectTime > (long)this.timeoutMs) {
            this.activity.showInterstitialAd();
         }

         MainActivity mainActivity = this.activity;
         String message = this.activity.getString(R.string.disconnected, this.getActiveLocation());
         mainActivity.showSnackbar((CharSequence)message);
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         if (intent != null) {
            this.handleStatusIntent(intent);
         }

      }
   }
}
