/*
 * Bridges a Unity container to Android activity services. It builds store links for each store
 * variant and opens them with ACTION_VIEW intents, checks connectivity and installed packages, and
 * shows exit and no-internet dialogs. A lazily created singleton keeps the container passed to
 * Init, and its activity lookups go through that container. The methods that open a link first
 * check for an activity and a network; without a network they show the no-internet dialog instead.
 * Dialog and intent work is posted to the activity's main looper, and the like and rate flows send
 * an event through GGNotificationCenter once the intent starts.
 */
package com.telbenex.unityutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.WindowManager;

public class SupportMenu {

	/**
	 * Event names sent through GGNotificationCenter, and only after the like or rate intent has
	 * started without throwing.
	 */
	public static final String	EVENT_TYPE_LIKE_SUCCESS			= "Like.Success";
	public static final String	EVENT_TYPE_RATE_SUCCESS			= "Rate.Success";

	/**
	 * Codes returned by buildTypeFromString; the URL builders branch on them.
	 */
	public static final int		BUILD_TYPE_PLAY					= 0;
	public static final int		BUILD_TYPE_AMAZON				= 1;
	public static final int		BUILD_TYPE_SAMSUNG				= 2;

	private static SupportMenu	myInstance;

	/**
	 * The first call creates the instance, and later calls return the same object.
	 */
	public static SupportMenu instance() {
		if (myInstance == null) {
			myInstance = new SupportMenu();
		}

		return myInstance;
	}

	InAppUnityContainer			unityContainer;
	/**
	 * Read and written only through getBuildType and setBuildType; the URL methods take their own
	 * build type argument instead.
	 */
	private int					buildType							= BUILD_TYPE_PLAY;
	private String				appIconUrl							= "";

	/**
	 * Must be called before any method that reaches the activity, because getContext and
	 * getPackageName dereference unityContainer.
	 */
	public void Init(InAppUnityContainer unityContainer) {
		this.unityContainer = unityContainer;
	}

	/**
	 * Matching ignores case, and unknown or null input falls back to Play, since equalsIgnoreCase
	 * returns false for null. For example, "AMAZON" gives 1 and "other" gives 0.
	 */
	public int buildTypeFromString(String buildType) {
		if ("play".equalsIgnoreCase(buildType)) {
			return BUILD_TYPE_PLAY;
		}

		if ("amazon".equalsIgnoreCase(buildType)) {
			return BUILD_TYPE_AMAZON;
		}

		if ("samsung".equalsIgnoreCase(buildType)) {
			return BUILD_TYPE_SAMSUNG;
		}

		return BUILD_TYPE_PLAY;
	}

	/**
	 * The window flag is added inside a runnable posted to the main looper, so callers on other
	 * threads don't touch the window. Without an activity the method does nothing.
	 */
	public void dissableScreenSleep() {
		if (getContext() == null) {
			return;
		}

		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				getContext().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	public String getAppIconUrl() {
		return this.appIconUrl;
	}

	/**
	 * Uses the context's own package name as the product id.
	 */
	public String getAppStoreUrl(Context context, boolean isMarket, int buildType) {
		return getAppStoreUrl(context.getPackageName(), isMarket, buildType);
	}

	public String getAppStoreUrl(String packageName, boolean isMarket, int buildType) {
		if (buildType == BUILD_TYPE_AMAZON) {
			return String.format("amzn://apps/android?p=%s", packageName);
		}

		if (!isMarket && buildType == BUILD_TYPE_SAMSUNG) {
			return String.format("samsungapps://ProductDetail/%s", packageName);
		}

		if (isMarket) {
			return String.format("https://play.google.com/store/apps/details?id=%s", packageName);
		}
		return String.format("market://details?id=%s", packageName);
	}

	/**
	 * Returns null when the package manager can't find this package's info.
	 */
	public String getApplicationName(Context context) {
		ApplicationInfo applicationInfo = null;
		PackageManager packageManager = context.getApplicationContext().getPackageManager();
		try {
			applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			return null;
		}
		return (String)packageManager.getApplicationLabel(applicationInfo);
	}

	public int getBuildType() {
		return buildType;
	}

	/**
	 * Can be null when the container has no activity, which is why the public actions check it
	 * first.
	 */
	public Activity getContext() {
		return this.unityContainer.getActivity();
	}

	/**
	 * Falls back to a path built from the package name when the files directory path is null or
	 * the same object as the empty literal.
	 */
	public String getInternalPath() {
		String result = getContext().getBaseContext().getFilesDir().getAbsolutePath();
		if (result == null || result == "") {
			result = "/data/data/" + getPackageName() + "/files";
		}

		return result;
	}

	/**
	 * A fixed page that showFacebookLike opens.
	 */
	public String getLikeUrl() {
		return "http://www.facebook.com/examplestudio";
	}

	public String getPackageName() {
		return this.unityContainer.getActivity().getPackageName();
	}

	/**
	 * Samsung opens a seller page, Amazon a search by publisher, and every other code a market
	 * search on pub:.
	 */
	public String getPublisherAppStoreUrl(String publisherName, int buildType) {
		if (buildType == BUILD_TYPE_SAMSUNG) {
			return String.format("samsungapps://SellerDetail/%s", publisherName);
		}

		if (buildType == BUILD_TYPE_AMAZON) {
			return String.format("amzn://apps/android?s=%s", publisherName);
		}
		return String.format("market://search?q=pub:%s", publisherName);
	}

	/**
	 * Combines the running activity's package with the parsed build type.
	 */
	public String getStoreUrl(String buildType, boolean isMarket) {
		return getAppStoreUrl(getPackageName(), isMarket, buildTypeFromString(buildType));
	}

	/**
	 * The argument is looked up as a package name. The result is true only if getPackageInfo
	 * returns without NameNotFoundException, and false when no activity is available.
	 */
	public boolean isAppInstalled(String uri) {
		if (getContext() == null) {
			return false;
		}

		PackageManager packageManager = getContext().getPackageManager();
		boolean result = false;

		try {
			packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return result;
	}

	/**
	 * Counts any active network as connected; it does not call isConnected on the NetworkInfo.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return activeNetwork != null;
	}

	/**
	 * False when there is no active network; otherwise true only when that network's type is
	 * Wi-Fi.
	 */
	public boolean isWifiConnected() {
		ConnectivityManager connMgr = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo == null) {
			return false;
		}
		return (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Steps run as activity check, then connectivity check, then a posted intent. If no installed
	 * app handles the link scheme, the ActivityNotFoundException is caught and nothing happens.
	 */
	public void openPublisherStoreUrl(final String publisherName, final String buildType) {

		if (getContext() == null) {
			return;
		}

		if (!isNetworkConnected()) {
			showNoInternetDialog();
			return;
		}

		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Uri uri = Uri.parse(getPublisherAppStoreUrl(publisherName, buildTypeFromString(buildType)));
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					return;
				}
			}
		});
	}

	public void openStoreUrl(final String packageName, final String buildType) {

		if (getContext() == null) {
			return;
		}

		if (!isNetworkConnected()) {
			showNoInternetDialog();
			return;
		}

		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Uri uri = Uri.parse(getAppStoreUrl(packageName, false, buildTypeFromString(buildType)));
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					return;
				}
			}
		});
	}

	public void setAppIconUrl(String url) {
		this.appIconUrl = url;
	}

	public void setBuildType(int buildType) {
		this.buildType = buildType;
	}

	/**
	 * Yes finishes the activity; No reaches the same listener but fails the positive-button test,
	 * so the dialog only closes.
	 */
	public void showExit() {

		if (getContext() == null) {
			return;
		}

		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							getContext().finish();
						}
					}
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage("Exit?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
			}
		});
	}

	/**
	 * The like event is sent only when startActivity did not throw, because the catch returns
	 * before send.
	 */
	public void showFacebookLike() {

		if (getContext() == null) {
			return;
		}

		if (!isNetworkConnected()) {
			showNoInternetDialog();
			return;
		}

		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Uri uri = Uri.parse(getLikeUrl());
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					return;
				}

				GGNotificationCenter.instance().send(EVENT_TYPE_LIKE_SUCCESS);
			}
		});
	}

	/**
	 * Opens the caller's URL unchanged and sends no event.
	 */
	public void showFeedbackWebPage(final String url) {

		if (getContext() == null) {
			return;
		}

		if (!isNetworkConnected()) {
			showNoInternetDialog();
			return;
		}

		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					return;
				}
			}
		});
	}

	/**
	 * Has no activity null check of its own; the link-opening methods call it only after their own
	 * check passes. The dialog can be cancelled, and OK cancels it too.
	 */
	public void showNoInternetDialog() {
		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
				dialogBuilder.setTitle("No internet connection.");
				dialogBuilder.setMessage("Please connect to internet first.");
				dialogBuilder.setCancelable(true);

				dialogBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

				AlertDialog alert = dialogBuilder.create();
				alert.show();
			}
		});
	}

	/**
	 * Opens this app's own store page with isMarket false. EVENT_TYPE_RATE_SUCCESS is sent only
	 * after the intent starts.
	 */
	public void showRateApp(final String buildType) {

		if (getContext() == null) {
			return;
		}

		if (!isNetworkConnected()) {
			showNoInternetDialog();
			return;
		}

		new Handler(getContext().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					Uri uri = Uri.parse(getAppStoreUrl(getContext(), false, buildTypeFromString(buildType)));
					Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					return;
				}

				GGNotificationCenter.instance().send(EVENT_TYPE_RATE_SUCCESS);
			}
		});
	}
}
