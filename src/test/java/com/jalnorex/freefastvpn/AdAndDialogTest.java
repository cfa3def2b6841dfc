/*
 * Launches MainActivity under Robolectric and drives it with taps, dialog buttons and simulated
 * activity results. Outcomes are read from the started-service queue, the dialogs shown, the
 * "profile" preferences and the log lines ShadowLog captures. Each ad load reads the static
 * MobileAds.loadError at the moment it runs, so a test sets that field before a launch or a tap,
 * and tearDown sets it back to success. Every test starts from VpnHost.reset and an install time
 * that puts the ad gate in play. The helpers idle the main looper after each click so posted work
 * has run before anything is checked.
 */
package com.jalnorex.freefastvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.MobileAds;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

/** The ad gate, its dialogs, the interstitial after a long session, About and the ad start-up, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AdAndDialogTest {

	/**
	 * The application of this Robolectric run; its shadow holds the queue of started services that
	 * startedServiceAction reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Clears the connection state and builder log another test may have left, and makes
		// prepare return null so no permission prompt appears unless a test asks for one.
		VpnHost.reset();
		// Installed two days ago, so an ad is due unless a reward came in the last 30 minutes.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = System.currentTimeMillis() - 2 * 86400000L;
	}

	@After
	public void tearDown() {
		// loadError is static, so a failing value left by one test would make every ad load fail
		// in the tests after it.
		MobileAds.loadError = -1;
	}

	private static MainActivity launch() {
		// setup() takes the activity through create, start and resume, so the views and any ads
		// requested at start-up exist on return.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static AlertDialog tapConnect(MainActivity activity) {
		activity.findViewById(R.id.floatingActionButton).performClick();
		// Runs whatever the tap posted to the main looper before the dialog is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		// This is the latest dialog shown anywhere in the test, not necessarily one this tap
		// opened; if the tap shows none, it is an earlier dialog or null.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// AlertDialog posts both the button's listener and its own dismissal to the main looper,
		// so neither has happened until the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String startedServiceAction() {
		// Each call takes one intent off the queue, so a second call only sees a later request;
		// null means nothing more was started.
		Intent intent = shadowOf(app).getNextStartedService();
		return intent == null ? null : intent.getAction();
	}

	/** Taps connect and checks that the service is asked to connect with no dialog shown. */
	private void assertConnectsWithoutDialog(MainActivity activity) {
		// Dialogs are counted rather than taking the latest one, because getLatestAlertDialog
		// would still return a dialog from earlier in the test.
		int dialogs = ShadowDialog.getShownDialogs().size();
		tapConnect(activity);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals("com.jalnorex.freefastvpn.CONNECT", startedServiceAction());
	}

	@Test
	public void refusedPermissionShowsTheUsageAlert() {
		// A non-null prepare result means VPN permission is not yet granted, so the tap opens the
		// system request for a result.
		ShadowVpnService.setPrepareResult(new Intent("android.net.VpnService"));
		MainActivity activity = launch();
		activity.findViewById(R.id.floatingActionButton).performClick();
		// The same Intent is handed back as refused, with result code 0, which is RESULT_CANCELED.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, 0, null);

		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("VPN permission needed", shadowOf(alert).getTitle().toString());
		press(alert, DialogInterface.BUTTON_POSITIVE);
		assertEquals(request.getAction(), shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		// A second refusal brings the alert back; its negative button closes the activity without
		// starting the service.
		shadowOf(activity).receiveResult(request, 0, null);
		press((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
		assertNull(startedServiceAction());
	}

	@Test
	public void aRewardedAdConnectsAndDefersTheNextAd() throws Exception {
		// Loads fail with code 0 during launch, so the interstitial asked for at start-up is not
		// loaded; -1 before the tap lets the rewarded ad, and the interstitial reloaded with it,
		// succeed.
		MobileAds.loadError = 0;
		MainActivity activity = launch();
		MobileAds.loadError = -1;
		AlertDialog dialog = tapConnect(activity);
		assertEquals("Watch a video ad to connect", shadowOf(dialog).getTitle().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);

		// The loading state came and went: the progress bar faded out to GONE, from INVISIBLE at launch.
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
		assertTrue(activity.findViewById(R.id.floatingActionButton).isClickable());
		assertEquals("com.jalnorex.freefastvpn.CONNECT", startedServiceAction());
		// The 60 s bound only leaves room for the test's own run time between the reward and this
		// read.
		long rewarded = activity.getSharedPreferences("profile", Context.MODE_PRIVATE).getLong("timestamp", 0L);
		assertTrue(System.currentTimeMillis() - rewarded < 60000L);
		// The interstitial that failed to load at launch was loaded again with the rewarded ad.
		activity.showInterstitialAd();
		assertTrue(ShadowLog.getLogsForTag("MobileAds").stream().anyMatch(log -> log.msg.equals("Interstitial shown")));

		// Once that session is over, a connect within 30 minutes of the reward goes straight through.
		VpnHost.reset();
		assertConnectsWithoutDialog(activity);
	}

	@Test
	public void noThanksOnlyClosesAndDoNotShowSkipsTheDialog() {
		MainActivity activity = launch();
		AlertDialog dialog = tapConnect(activity);
		// Ticking the box is enough for later connects to skip the dialog, even though the ad is
		// declined here.
		dialog.findViewById(R.id.do_not_show).performClick();
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(dialog.isShowing());
		assertNull(startedServiceAction());
		assertEquals(ConnectionState.DISCONNECTED, VpnManager.instance.getState());

		assertConnectsWithoutDialog(activity);
	}

	@Test
	public void aFailedAdLoadStillConnectsAndIsLogged() {
		MainActivity activity = launch();
		// Launch ran with loads succeeding; from here each load fails with code 3, which is logged
		// as "No Fill", yet the app still connects.
		MobileAds.loadError = 3;
		press(tapConnect(activity), DialogInterface.BUTTON_POSITIVE);

		assertEquals("com.jalnorex.freefastvpn.CONNECT", startedServiceAction());
		assertTrue(activity.findViewById(R.id.floatingActionButton).isClickable());
		assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.equals("RewardAd ErrorCode=No Fill")));
		// 0 is the default passed to getLong, so this shows no reward time was written.
		assertEquals(0L, activity.getSharedPreferences("profile", Context.MODE_PRIVATE).getLong("timestamp", 0L));
	}

	/**
	 * Runs one session of the given length on a new activity and reports whether an interstitial
	 * was shown when it ended; the service is only built, since all onConnected and onDisconnected
	 * need is the service object itself.
	 */
	private static boolean interstitialShownAfterSession(Duration session) {
		MainActivity activity = launch();
		QuickVpnService service = Robolectric.buildService(QuickVpnService.class).get();
		VpnManager.instance.onConnected(service);
		shadowOf(Looper.getMainLooper()).idleFor(session);
		// Drops the logs from the session and from any earlier call in the same test, so only what
		// the disconnect produced is searched.
		ShadowLog.clear();
		VpnManager.instance.onDisconnected(service);
		shadowOf(Looper.getMainLooper()).idle();
		// The upward arrow shows the disconnect reached the screen before the log is checked.
		assertEquals(R.drawable.ic_arrow_upward_white_24dp, VpnHost.imageOf(activity.findViewById(R.id.floatingActionButton)));
		return ShadowLog.getLogsForTag("MobileAds").stream().anyMatch(log -> log.msg.equals("Interstitial shown"));
	}

	// Instrumenting the app's classes puts their clock on the looper's, so a session's length can be played.
	@Test
	@Config(instrumentedPackages = "com.jalnorex.freefastvpn")
	public void anInterstitialFollowsOnlySessionsOverFiveMinutes() {
		// 6 minutes is above the five-minute mark and 1 minute below it; each call launches its
		// own activity.
		assertTrue(interstitialShownAfterSession(Duration.ofMinutes(6)));
		assertFalse(interstitialShownAfterSession(Duration.ofMinutes(1)));
	}

	@Test
	public void aboutShowsTheNameVersionAndLinks() {
		MainActivity activity = launch();
		// A PopupMenu supplies an empty Menu for onCreateOptionsMenu to fill, so the About item's
		// title can be read.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.floatingActionButton)).getMenu();
		activity.onCreateOptionsMenu(menu);
		assertEquals("About", menu.findItem(R.id.about).getTitle().toString());
		// clickMenuItem goes through the activity's item handler, as a user's choice would.
		shadowOf(activity).clickMenuItem(R.id.about);

		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About Free Fast VPN", shadowOf(about).getTitle().toString());
		TextView text = about.findViewById(R.id.aboutText);
		assertTrue(text.getText().toString().startsWith("Version 1.0"));
		assertEquals(1, ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length);
	}

	@Test
	public void launchWithAnAdDueStartsTheAdSdkAndLogsLoadErrors() {
		// Code 0 is logged as "Internal Error", the label counted below.
		MobileAds.loadError = 0;
		launch();
		// The app logs each adapter as its name, " : " and its description; MobileAds here reports
		// one adapter, keyed by its class name, as READY.
		assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals(MobileAds.class.getName() + " : READY")));
		// The interstitial's first load failed, so start-up asks for it once more.
		assertEquals(2, ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(log -> log.msg.equals("InterstitialAd ErrorCode=Internal Error")).count());
	}
}
