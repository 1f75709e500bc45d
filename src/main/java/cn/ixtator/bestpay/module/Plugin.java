/*
 * Launches activities of a separate payment plugin app by explicit component name, passing order
 * data or a phone number as Intent extras. If that app is missing, it offers to install its APK,
 * which is bundled in this app's assets. pay copies the order map into a Bundle, validates the
 * amount and picks the target activity; the two recharge methods send only a phone number. Each
 * launcher casts the Context to Activity, because results come back through startActivityForResult
 * with the request codes declared here. Any launch failure leads to installPlugin, which copies
 * the APK via copyApkFromAssets and starts the system installer.
 */
package cn.ixtator.bestpay.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.Hashtable;

public class Plugin {
	/**
	 * Keys shared by the caller's order map and the extras Bundle; the same string is used on both
	 * sides, so MERCHANTUSERACOUNT maps to the key USERACCOUNT.
	 */
	public static final String MERCHANTID = "MERCHANTID";
	public static final String SUBMERCHANTID = "SUBMERCHANTID";
	public static final String BUSITYPE = "BUSITYPE";
	public static final String MAC = "MAC";
	public static final String MERCHANTPWD = "MERCHANTPWD";
	public static final String ORDERSEQ = "ORDERSEQ";
	public static final String ORDERREQTRANSEQ = "ORDERREQTRANSEQ";
	public static final String ORDERTIME = "ORDERTIME";
	public static final String ORDERVALIDITYTIME = "ORDERVALIDITYTIME";
	public static final String ORDERAMOUNT = "ORDERAMOUNT";
	public static final String MERCHANTUSERACOUNT = "USERACCOUNT";
	public static final String GOODSNAME = "GOODSNAME";
	public static final String PRODUCTDESC = "PRODUCTDESC";
	public static final String CUSTOMERID = "CUSTOMERID";
	public static final String PRODUCTAMOUNT = "PRODUCTAMOUNT";
	public static final String ATTACHAMOUNT = "ATTACHAMOUNT";
	public static final String CURTYPE = "CURTYPE";
	public static final String BACKMERCHANTURL = "BACKMERCHANTURL";
	public static final String ATTACH = "ATTACH";
	public static final String GOODSCODE = "GOODSCODE";
	public static final String PRODUCTID = "PRODUCTID";
	public static final String USERIP = "USERIP";
	public static final String DIVDETAILS = "DIVDETAILS";
	public static final String ACCOUNTID = "ACCOUNTID";
	public static final String KEY = "KEY";
	public static final String GOODSNUM = "GOODSNUM";
	public static final String MERCHANTPHONE = "MERCHANTPHONE";
	public static final String GOODPAYTYPE = "GOODPAYTYPE";
	public static final String PAYTYPE = "PAYTYPE";

	/**
	 * Values written under the error_feild extra when the amount check fails: ORDAMOUNT for an
	 * unparsable, non-positive or over-precise amount, ORDAMOUNT_LIMIT for a bill payment over the
	 * limit.
	 */
	private static final String ERR_FEILD_ORDAMOUNT = "ORDAMOUNT";
	private static final String ERR_FEILD_ORDAMOUNT_LIMIT = "ORDAMOUNT_LIMIT";

	/**
	 * PAYTYPE value that routes pay to the bill-payment activity and applies
	 * LIMIT_BILL_ORDER_AMOUNT.
	 */
	private static final String PAY_TYPE_BILLPAY = "1";

	private static final float LIMIT_BILL_ORDER_AMOUNT = 50; // 限制账单支付方式交易结果大于50元

	/**
	 * Request codes passed to startActivityForResult, so the calling Activity can tell in
	 * onActivityResult which launcher a result belongs to.
	 */
	public static final int REQUEST_BESTPAY_EXCHARGE = 1001;
	public static final int REQUEST_THIRDPART_EXCHARGE = 1002;
	public static final int REQUEST_SUBMIT_ORDER = 1000;

	public static int INSTALL_NEEDED = -1;


	/**
	 * 提交订单
	 *
	 * @param context
	 * @param orderMap
	 */
	public static void pay(Context context, Hashtable<String, String> orderMap) {
		// Fields guarded by an isEmpty check below become an empty string when missing or empty;
		// the rest are copied as-is and may be null, since Hashtable.get returns null for an
		// absent key.
		Bundle bundle = new Bundle();
		bundle.putString(MERCHANTID, orderMap.get(MERCHANTID));

		if (TextUtils.isEmpty(orderMap.get(SUBMERCHANTID))) {
			bundle.putString(SUBMERCHANTID, "");
		} else
			bundle.putString(SUBMERCHANTID, orderMap.get(SUBMERCHANTID));

		bundle.putString(BUSITYPE, orderMap.get(BUSITYPE));
		bundle.putString(MAC, orderMap.get(MAC));
		bundle.putString(MERCHANTPWD, orderMap.get(MERCHANTPWD));
		bundle.putString(ORDERSEQ, orderMap.get(ORDERSEQ));
		bundle.putString(ORDERREQTRANSEQ, orderMap.get(ORDERREQTRANSEQ));
		bundle.putString(ORDERTIME, orderMap.get(ORDERTIME));
		bundle.putString(ORDERVALIDITYTIME, orderMap.get(ORDERVALIDITYTIME));

		bundle.putString(PRODUCTDESC, orderMap.get(PRODUCTDESC));

		if (TextUtils.isEmpty(orderMap.get(CUSTOMERID))) {
			bundle.putString(CUSTOMERID, "");
		} else
			bundle.putString(CUSTOMERID, orderMap.get(CUSTOMERID));

		if (TextUtils.isEmpty(orderMap.get(PRODUCTAMOUNT))) {
			bundle.putString(PRODUCTAMOUNT, "");
		} else
			bundle.putString(PRODUCTAMOUNT, orderMap.get(PRODUCTAMOUNT));

		if (TextUtils.isEmpty(orderMap.get(ATTACHAMOUNT))) {
			bundle.putString(ATTACHAMOUNT, "");
		} else
			bundle.putString(ATTACHAMOUNT, orderMap.get(ATTACHAMOUNT));

		bundle.putString(CURTYPE, orderMap.get(CURTYPE));
		bundle.putString(BACKMERCHANTURL, orderMap.get(BACKMERCHANTURL));
		if (TextUtils.isEmpty(orderMap.get(ATTACH))) {
			bundle.putString(ATTACH, "");
		} else
			bundle.putString(ATTACH, orderMap.get(ATTACH));

		if (TextUtils.isEmpty(orderMap.get(PRODUCTID))) {
			bundle.putString(PRODUCTID, "");
		} else
			bundle.putString(PRODUCTID, orderMap.get(PRODUCTID));

		bundle.putString(USERIP, orderMap.get(USERIP));

		if (TextUtils.isEmpty(orderMap.get(DIVDETAILS))) {
			bundle.putString(DIVDETAILS, "");
		} else
			bundle.putString(DIVDETAILS, orderMap.get(DIVDETAILS));

		bundle.putString(ACCOUNTID, orderMap.get(ACCOUNTID));
		bundle.putString(KEY, orderMap.get(KEY));

		if (TextUtils.isEmpty(orderMap.get(MERCHANTUSERACOUNT))) {
			bundle.putString(MERCHANTUSERACOUNT, "");
		} else
			bundle.putString(MERCHANTUSERACOUNT,
					orderMap.get(MERCHANTUSERACOUNT));

		if (TextUtils.isEmpty(orderMap.get(MERCHANTPHONE))) {
			bundle.putString(MERCHANTPHONE, "");
		} else
			bundle.putString(MERCHANTPHONE, orderMap.get(MERCHANTPHONE));

		if (TextUtils.isEmpty(orderMap.get(GOODPAYTYPE))) {
			bundle.putString(GOODPAYTYPE, "");
		} else
			bundle.putString(GOODPAYTYPE, orderMap.get(GOODPAYTYPE));

		if (TextUtils.isEmpty(orderMap.get(GOODSCODE))) {
			bundle.putString(GOODSCODE, "");
		} else
			bundle.putString(GOODSCODE, orderMap.get(GOODSCODE));

		if (TextUtils.isEmpty(orderMap.get(GOODSNAME))) {
			bundle.putString(GOODSNAME, "");
		} else
			bundle.putString(GOODSNAME, orderMap.get(GOODSNAME));

		if (TextUtils.isEmpty(orderMap.get(GOODSNUM))) {
			bundle.putString(GOODSNUM, "");
		} else
			bundle.putString(GOODSNUM, orderMap.get(GOODSNUM));

		Intent it = new Intent();

		// The amount is validated apart from the Bundle copy and is only added to the Bundle once
		// validation passes.
		float orderAmountFloat = 0;
		String orderAmountStr = orderMap.get(ORDERAMOUNT);
		boolean validatePass = true;
		String payType = orderMap.get(PAYTYPE);
		
		try {
			// A null or non-numeric amount throws here and fails validation; catching Exception
			// covers both NullPointerException and NumberFormatException.
			orderAmountFloat = Float.parseFloat(orderAmountStr);
		} catch (Exception e) {
			validatePass = false;
		}
		
		if (validatePass) {
			if (orderAmountFloat > 0) {
				// Counts the digits after the last dot: "12.5" gives "5" and passes, while
				// "1.2345" gives "2345" (four digits) and fails. An amount without a dot passes
				// with an empty suffix, and zero or negative amounts have already failed.
				int lastDotIndex = orderAmountStr.lastIndexOf(".");
				String divStr = lastDotIndex < 0 ? "" : orderAmountStr.substring(lastDotIndex + 1);
				if (divStr.length() > 3) {
					validatePass = false;
				}
			} else {
				validatePass = false;
			}
		}
		if (!validatePass) {
			// On failure the intent carries only the error field and targets the plugin's
			// check-failed activity, so none of the order data is sent.
			markErrFeildForIntent(it, ERR_FEILD_ORDAMOUNT);
		} else {
			// Amounts are re-sent with exactly two decimals: "12.5" becomes "12.50", and "1.999",
			// which passed the three-digit check, rounds to "2.00".
			DecimalFormat df = new DecimalFormat("0.00");  
			if (PAY_TYPE_BILLPAY.equals(payType)) {
				// 账单支付方式，金额限制在 50 元以下
				if (orderAmountFloat > LIMIT_BILL_ORDER_AMOUNT) {
					markErrFeildForIntent(it, ERR_FEILD_ORDAMOUNT_LIMIT);
				} else {
					bundle.putString(ORDERAMOUNT, df.format(orderAmountFloat));
					it.putExtras(bundle);

					it.setComponent(new ComponentName(
							"com.evlevio.bestpayplugin",
							"com.evlevio.bestpayplugin.BillPayActivity"));
				}
			}else {
				bundle.putString(ORDERAMOUNT, df.format(orderAmountFloat));
				it.putExtras(bundle);

				it.setComponent(new ComponentName(
						"com.evlevio.bestpayplugin",
						"com.evlevio.bestpayplugin.PaymentActivity"));
			}
		}


		// An ActivityNotFoundException when the plugin app is absent, or a ClassCastException when
		// context is not an Activity, both end in the install prompt.
		try {
			System.out.println("test-----------------------------");
			System.out.println(context);
			((Activity) context).startActivityForResult(it, REQUEST_SUBMIT_ORDER);
		} catch (Exception e) {
			installPlugin(context);
		}
	}

	/**
	 * 翼支付客户端充值
	 *
	 * @param phoneNum
	 * @param context
	 */
	public static void yzfClientRecharge(Context context, String phoneNum) {
		// Sends only the phone number under PHONENUM to the plugin's recharge activity; results
		// arrive with REQUEST_BESTPAY_EXCHARGE.
		Bundle bundle = new Bundle();
		bundle.putString("PHONENUM", phoneNum);
		Intent it = new Intent();
		it.putExtras(bundle);
		it.setComponent(new ComponentName("com.evlevio.bestpayplugin",
				"com.evlevio.bestpayplugin.RechargeMainActivity"));

		try {
			((Activity) context).startActivityForResult(it, REQUEST_BESTPAY_EXCHARGE);
		} catch (Exception e) {
			installPlugin(context);
		}
	}

	/**
	 * 用户自己充值
	 *
	 * @param phoneNum
	 * @param context
	 */
	public static void userClientRecharge(Context context, String phoneNum) {
		// Same as yzfClientRecharge, but targets the plugin's recharge login activity and uses
		// REQUEST_THIRDPART_EXCHARGE.
		Bundle bundle = new Bundle();
		bundle.putString("PHONENUM", phoneNum);
		Intent it = new Intent();
		it.putExtras(bundle);
		it.setComponent(new ComponentName("com.evlevio.bestpayplugin",
				"com.evlevio.bestpayplugin.RechargeLoginActivity"));

		try {
			((Activity) context).startActivityForResult(it, REQUEST_THIRDPART_EXCHARGE);
		} catch (Exception e) {
			installPlugin(context);
		}
	}

	/**
	 * Writes the bundled APK to BestpayClient.apk in the app's files directory, then starts the
	 * system package installer on it. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the
	 * installer. Returns false if copying fails, and true once the installer intent has been
	 * started.
	 */
	@SuppressLint({"WorldReadableFiles", "NewApi"})
	public static boolean copyApkFromAssets(Context context, String fileName) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// An existing copy is deleted first so that an old or partial APK is not reused.
			File file = new File(context.getFilesDir(), "BestpayClient.apk");
			if (file.exists()) {
				file.delete();
			}

			try (InputStream is = context.getAssets().open(fileName);
					FileOutputStream fos = new FileOutputStream(file)) {
				// The file is made readable by all users because the installer, a different app,
				// must open it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					// 安装程序需要读取该文件
					file.setReadable(true, false);
				}

				byte[] temp = new byte[1024];
				int i = 0;
				// Copies in 1 KB chunks until read reports the end of the stream.
				while ((i = is.read(temp)) > 0) {
					fos.write(temp, 0, i);
				}
				fos.flush();
			} catch (IOException e) {
				return false;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		} else {
			// This branch ignores fileName and loads the APK as a class-path resource under
			// /assets. A missing resource yields a null stream, whose read throws and is caught,
			// so the method returns false.
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			try (InputStream is = context.getClass().getResourceAsStream(
						"/assets/BestpayClient.apk");
				// 安装程序需要读取该文件
				FileOutputStream fos = context
						.openFileOutput(
								"BestpayClient.apk",
								Context.MODE_WORLD_READABLE)) {
				int i;
				byte[] temp = new byte[1024];
				while ((i = is.read(temp)) != -1) {
					fos.write(temp, 0, i);
				}
				fos.flush();
			} catch (Exception e) {
				return false;
			}

			// Rebuilds the path in the files directory that openFileOutput wrote to, for the
			// installer URI.
			File file = new File(context.getFilesDir().getPath()
					+ "/BestpayClient.apk");
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			context.startActivity(intent);
		}
		return true;
	}

	public static void installPlugin(final Context context) {
		// Asks the user before installing: confirming calls copyApkFromAssets and shows a failure
		// toast if it returns false, while cancelling only closes the dialog. The context must be
		// able to host a dialog.
		new AlertDialog.Builder(context)
				.setMessage(
						"使用翼支付支付方式需要先安装翼支付客户端插件，请问你需要安装客户端插件吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!copyApkFromAssets(context, "BestpayClient.apk")) {
							Toast.makeText(context, "安装失败", Toast.LENGTH_LONG)
									.show();
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}

	/**
	 * Replaces the intent's target with the plugin's check-failed activity and puts the failing
	 * field name under the error_feild key.
	 */
	private static void markErrFeildForIntent(Intent intent, String feild) {
		Bundle bundleCheck = new Bundle();
		bundleCheck.putString("error_feild", feild);
		intent.putExtras(bundleCheck);

		intent.setComponent(new ComponentName(
				"com.evlevio.bestpayplugin",
				"com.evlevio.bestpayplugin.CheckFailedActivity"));
	}



}
