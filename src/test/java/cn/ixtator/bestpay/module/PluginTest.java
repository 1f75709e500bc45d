/*
 * Tests the payment plugin wrapper under Robolectric. Each test calls a static Plugin entry point
 * against a real shadowed Activity, then inspects the intent that was started to check its target
 * activity, request code and extras. With activity checking enabled, the same calls instead show
 * an install dialog, and confirming it copies the bundled APK into internal storage and launches a
 * package installer intent.
 */
package cn.ixtator.bestpay.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	/**
	 * JUnit builds a new test instance per test method, so every test starts with its own fresh
	 * activity and an empty started-intent queue.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Only the required order fields are set; the optional ones are left absent, and the first
	 * test expects them to arrive as empty strings.
	 */
	private Hashtable<String, String> order(String amount, String payType) {
		Hashtable<String, String> order = new Hashtable<String, String>();
		order.put(Plugin.MERCHANTID, "M01");
		order.put(Plugin.ORDERSEQ, "SEQ1");
		order.put(Plugin.KEY, "K");
		order.put(Plugin.ORDERAMOUNT, amount);
		order.put(Plugin.PAYTYPE, payType);
		return order;
	}

	/**
	 * Pops the next startActivityForResult call and checks its request code; if nothing was
	 * started the result is null and the field access fails the test.
	 */
	private Intent started(int requestCode) {
		ShadowActivity.IntentForResult result = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, result.requestCode);
		return result.intent;
	}

	private Intent pay(String amount, String payType) {
		Plugin.pay(activity, order(amount, payType));
		return started(Plugin.REQUEST_SUBMIT_ORDER);
	}

	/**
	 * The amount is used as the assertion message so a failure in the loop below shows which input
	 * slipped through.
	 */
	private void assertChecked(String amount, String payType, String errorFeild) {
		Intent it = pay(amount, payType);
		assertEquals(amount, "com.evlevio.bestpayplugin.CheckFailedActivity", it.getComponent().getClassName());
		assertEquals(amount, errorFeild, it.getStringExtra("error_feild"));
	}

	@Test
	public void payStartsPaymentWithTheOrder() {
		// An amount with one decimal place is padded to two, so "12.5" is sent as "12.50".
		Intent it = pay("12.5", "0");
		assertEquals("com.evlevio.bestpayplugin", it.getComponent().getPackageName());
		assertEquals("com.evlevio.bestpayplugin.PaymentActivity", it.getComponent().getClassName());
		assertEquals("12.50", it.getStringExtra(Plugin.ORDERAMOUNT));
		assertEquals("M01", it.getStringExtra(Plugin.MERCHANTID));
		assertEquals("SEQ1", it.getStringExtra(Plugin.ORDERSEQ));
		assertEquals("K", it.getStringExtra(Plugin.KEY));
		assertEquals("", it.getStringExtra(Plugin.SUBMERCHANTID));
		assertEquals("", it.getStringExtra(Plugin.MERCHANTUSERACOUNT));
		assertEquals("", it.getStringExtra(Plugin.GOODSNUM));
	}

	@Test
	public void payChecksTheAmount() {
		// Empty, non-numeric, zero and more than two decimal places are each rejected as
		// ORDAMOUNT.
		for (String bad : new String[] { "", "abc", "0", "12.3456" }) {
			assertChecked(bad, "0", "ORDAMOUNT");
		}
		assertEquals("1000.00", pay("1000", "0").getStringExtra(Plugin.ORDERAMOUNT));
		// Pay type "1" routes to the bill payment activity, where 50.00 passes but 50.01 fails
		// with ORDAMOUNT_LIMIT, so the tested upper bound is 50.00.
		Intent bill = pay("50", "1");
		assertEquals("com.evlevio.bestpayplugin.BillPayActivity", bill.getComponent().getClassName());
		assertEquals("50.00", bill.getStringExtra(Plugin.ORDERAMOUNT));
		assertChecked("50.01", "1", "ORDAMOUNT_LIMIT");
	}

	@Test
	public void rechargesStartTheirActivities() {
		Plugin.yzfClientRecharge(activity, "18900000000");
		Intent client = started(Plugin.REQUEST_BESTPAY_EXCHARGE);
		assertEquals("com.evlevio.bestpayplugin.RechargeMainActivity", client.getComponent().getClassName());
		assertEquals("18900000000", client.getStringExtra("PHONENUM"));
		Plugin.userClientRecharge(activity, "18900000001");
		Intent user = started(Plugin.REQUEST_THIRDPART_EXCHARGE);
		assertEquals("com.evlevio.bestpayplugin.RechargeLoginActivity", user.getComponent().getClassName());
		assertEquals("18900000001", user.getStringExtra("PHONENUM"));
	}

	private AlertDialog payWithoutPlugin() {
		// With activity checking on, starting an intent that no installed activity resolves
		// throws, which stands for the plugin not being installed.
		shadowOf(activity.getApplication()).checkActivities(true);
		Plugin.pay(activity, order("12.5", "0"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("使用翼支付支付方式需要先安装翼支付客户端插件，请问你需要安装客户端插件吗？", shadowOf(dialog).getMessage());
		return dialog;
	}

	@Test
	public void missingPluginOffersInstallAndCancelDoesNothing() {
		payWithoutPlugin().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling the main looper runs any work the click posted, so the assertions below see its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	private void assertInstalls() throws Exception {
		AlertDialog dialog = payWithoutPlugin();
		// Checking is turned off again so the installer intent can be recorded instead of
		// throwing.
		shadowOf(activity.getApplication()).checkActivities(false);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent installer = shadowOf(activity.getApplication()).getNextStartedActivity();
		File apk = new File(activity.getFilesDir(), "BestpayClient.apk");
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(apk.getPath(), installer.getData().getPath());
		// The copied file must match the stub APK byte for byte; the path is resolved from the
		// test working directory.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/BestpayClient.apk")), Files.readAllBytes(apk.toPath()));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void installCopiesFromTheClassPathWhenStorageIsRemoved() throws Exception {
		assertInstalls();
	}

	@Test
	public void installCopiesFromTheAssetsWhenStorageIsMounted() throws Exception {
		// A mounted storage state steers the install down the assets copy path named by this test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertInstalls();
	}

	@Test
	public void copyOfAMissingAssetFails() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A missing asset makes the copy return false, and no installer is launched afterwards.
		assertFalse(Plugin.copyApkFromAssets(activity, "Missing.apk"));
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
	}
}
