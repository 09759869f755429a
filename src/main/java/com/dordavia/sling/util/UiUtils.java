/*
 * Static UI and device helpers that reach system services through the shared application context
 * in UtterApp rather than a caller's context. They cover toasts (plain and inflated from a custom
 * layout), overlay windows, sound playback with vibration, telephony checks, outgoing intents for
 * links, email and sharing, and small formatting and resource lookups. The class holds no fields,
 * so calls do not affect one another except through the windows, players and pools they create.
 * The plain Handler created in showOverlayView needs a Looper on the calling thread, so timed
 * overlays must be shown from such a thread, normally the main one.
 */
package com.dordavia.sling.util;

import com.common.framework.logging.Logger;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.util.LruCache;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordavia.sling.UtterApp;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.livechat.ChatClient;
import com.dordavia.sling.livechat.LogFileManager;
import com.dordavia.sling.ui.LoadingDialog;
import com.dordavia.sling.ui.ScrWalkThrough;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class UiUtils {

	// regular toast.
	public static void showToast(String message, int duration) {
		Toast.makeText(UtterApp.appContext, message, duration).show();
	}

	/**
	 * Same as showToast but takes a string resource id, which Toast.makeText resolves against the
	 * application context.
	 */
	public static void showToastById(int message, int duration) {
		Toast.makeText(UtterApp.appContext, message, duration).show();
	}

	// gravity = Gravity.TOP, Gravity.LEFT etc..
	public static void showToastWithGravity(String message, int duration,
			int gravity) {
		Toast toast = Toast.makeText(UtterApp.appContext, message, duration);
		// Offsets are fixed at 0, so the toast sits right against the edge that gravity picks.
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	public static void showToastByIdWithGravity(int message, int duration,
			int gravity) {
		Toast toast = Toast.makeText(UtterApp.appContext, message, duration);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}

	public static void showCenteredToast(String message) {
		Toast toast = Toast.makeText(UtterApp.appContext, message, Toast.LENGTH_LONG);
		// Combining both centering flags puts the toast in the middle of the screen; the duration
		// is always LENGTH_LONG.
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL,
				0, 0);
		toast.show();
	}

	public static Toast showCustomToastWithGravity(String message,
			int duration, int gravity) {
		// The toast is shown and also returned, which lets the caller cancel it before its
		// duration ends.
		Toast toast = createCustomToastWithGravity(message, duration, gravity);
		toast.show();
		return toast;
	}

	public static Toast showCustomToast(String message, int duration) {
		Toast toast = createCustomToast(message, duration);
		toast.show();
		return toast;
	}

	/**
	 * To get style of normal toast.
	 */
	public static Toast createCustomToast(String message, int duration) {
		LayoutInflater inflater = (LayoutInflater) UtterApp.appContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; Toast.setView below then hosts the view in the toast's own
		// window.
		View layout = inflater.inflate(R.layout.phone_custom_toast, null);
		TextView textView = (TextView) layout.findViewById(R.id.toast_text);
		textView.setText(message);
		// A Toast built with new has no view of its own, so setView must happen before show, or
		// showing fails.
		Toast toast = new Toast(UtterApp.appContext);
		toast.setView(layout);
		toast.setDuration(duration);
		return toast;
	}

	/**
	 * gravity = Gravity.TOP, Gravity.LEFT etc..
	 */
	public static Toast createCustomToastWithGravity(String message,
			int duration, int gravity) {
		LayoutInflater inflater = (LayoutInflater) UtterApp.appContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.phone_custom_toast, null);
		TextView textView = (TextView) layout.findViewById(R.id.toast_text);
		textView.setText(message);
		Toast toast = new Toast(UtterApp.appContext);
		toast.setGravity(gravity, 0, 0);
		toast.setView(layout);
		toast.setDuration(duration);
		return toast;
	}

	/**
	 * Message Dialog -- Not Cancelable
	 */
	public static LoadingDialog createMessageDialog(Context ctx, String message) {
		// Returned unshown; the caller must show and later dismiss it, since neither the back key
		// nor a touch outside closes it.
		LoadingDialog mDialog = new LoadingDialog(ctx);
		mDialog.setMessage(message);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		return mDialog;
	}

	/**
	 * .Dont forget to create this permission <br>
	 * <uses-permission
	 * android:name="android.permission.SYSTEM_ALERT_WINDOW" />
	 * 
	 * @param layoutId
	 *            : android layout id
	 * @param gravity
	 *            : Gravity.LEFT | Gravity.TOP etc
	 * @param x
	 *            : separate offset in X axis
	 * @param y
	 *            : separate offset in Y axis
	 * @param width
	 *            : set custom width for view
	 * @param height
	 *            : set custom height for view
	 * @param timeToDisplayInMillis
	 *            : milliseconds or 0 to never hide
	 * @return : view onscreen, can be used to remove from window
	 */
	public static View showOverlayView(int layoutId, int gravity, int x, int y,
			int width, int height, int timeToDisplayInMillis) {

		final WindowManager windowManager = (WindowManager) UtterApp.appContext
				.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inflater = (LayoutInflater) UtterApp.appContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		final View view = inflater.inflate(layoutId, null);
		// TYPE_PHONE draws above other apps' windows, and FLAG_NOT_FOCUSABLE keeps key input going
		// to the window beneath, so the overlay never takes focus.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		// x and y shift the view away from the edge gravity picks, e.g. Gravity.TOP | Gravity.LEFT
		// with x=10, y=20 places it 10 px right and 20 px down from the top-left corner.
		params.gravity = gravity;
		params.x = x;
		params.y = y;
		params.windowAnimations = R.style.Animation_CustomPopUp;
		windowManager.addView(view, params);

		// A time of 0 or less leaves the overlay up until removeOverlayView is called with the
		// returned view.
		if (timeToDisplayInMillis > 0) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The view may already have been taken down by removeOverlayView; a null
					// window token means it is no longer attached, and removing it again would
					// throw.
					if (view.getWindowToken() != null) {// if view exist
						windowManager.removeView(view);
					}
				}
			}, timeToDisplayInMillis);
		}

		return view;
	}

	public static boolean removeOverlayView(View view) {
		// Returns false for null or for a view not attached to a window, and true only when the
		// view was removed here.
		if (view == null  )
			return false;
		WindowManager windowManager = (WindowManager) UtterApp.appContext
				.getSystemService(Context.WINDOW_SERVICE);
		boolean isViewExist = view.getWindowToken() != null;
		if (isViewExist) {
			windowManager.removeView(view);
			return true;
		}
		return false;
	}

	public static Point getScreenSize() {
		WindowManager wm = (WindowManager) UtterApp.appContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		android.graphics.Point size = new Point();
		// getSize fills size in place; each axis that comes back 0 is replaced on its own below,
		// so 0x1280 becomes 612x1280.
		display.getSize(size);

		// If getSize reports 0, fall back to default dimensions
		if (size.x == 0) {
			size.x = 612;
		}
		if (size.y == 0) {
			size.y = 816;
		}
		return size;
	}

	/**
	 * Vibrates for given milliseconds
	 * 
	 * @param milliSeconds
	 */
	public static void vibrate(long milliSeconds) {
		Vibrator vibrator = (Vibrator) UtterApp.appContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		// Needs the VIBRATE permission; the call returns at once while the device vibrates for the
		// given time.
		vibrator.vibrate(milliSeconds);
	}

	/**
	 * Play sound and vibrate
	 * @param context : Android Application Context
	 * @param soundId : R.raw.<SOUND_FILE_NAME>
	 */
	public static void playSoundAndVibrate(Context context, int soundId) {
		// MediaPlayer.create returns an already prepared player, so start can be called without a
		// prepare step.
		MediaPlayer mp = MediaPlayer.create(context, soundId);
		// The player releases itself when playback ends, so no reference is kept for cleanup; the
		// sound and the 700 ms vibration start together.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		mp.start();

		Vibrator vibrator = (Vibrator) UtterApp.appContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(700);// 700 Milliseconds
	}

	/** Loads a sound into a SoundPool, plays it looped and vibrates once loaded */
	public static SoundPool loadVibratingSound(final Context context,
			final int soundId) {
		// Routed through the ring stream, so its loudness follows the ringer volume rather than
		// media volume.
		final SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_RING,
				0);
		// load returns before decoding finishes; playing and vibrating wait for the load-complete
		// listener.
		soundPool.load(context, soundId, 1);
		soundPool
				.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

					@Override
					public void onLoadComplete(SoundPool soundPool,
							int sampleId, int status) {
						// Status 0 means the sample loaded; on any other status nothing plays or
						// vibrates.
						if (status == 0) {
							// Loop count 20 repeats the sample 20 more times, 21 plays in all, at
							// near-full volume with priority 1 and normal rate.
							soundPool.play(sampleId, 0.99f, 0.99f, 1, 20, 1f);
							Vibrator vibrator = (Vibrator) context
									.getSystemService(Context.VIBRATOR_SERVICE);
							// The pattern alternates off and on times in ms starting with a 0 ms
							// wait: on 100, off 1000, on 2000, off 3000, on 2000, off 3000, on
							// 2000, off 3000, about 16 s in total; repeat index -1 runs it once.
							vibrator.vibrate(new long[] { 0, 100, 1000, 2000,
									3000, 2000, 3000, 2000, 3000 }, -1);
						}
					}
				});
		// Nothing here stops the looping sound or frees the pool; that is left to whoever holds
		// this return value.
		return soundPool;//return pool for proper handling
	}

	/**
	 * Play sound using SoundPool. plays the sound and then stops and release SoundPool after 500 millis
	 */
	public static void playShortSound(final Context context,
			final int soundId) {
		final SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC,
				0);
		// load returns the sample id that play and stop use below, the same id the listener
		// receives for this single load.
		final int samplerId = soundPool.load(context, soundId, 1);
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		final float streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(final SoundPool soundPool, int sampleId, int status) {
				if(status == 0)
				{
					// Plays once (loop 0), then 500 ms later stops and releases the pool, so any
					// sound longer than half a second is cut off and the pool cannot be reused.
					soundPool.play(samplerId, streamVolume, streamVolume, 1, 0, 1f);// play once
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							soundPool.stop(samplerId);
							soundPool.release();
						}
					}, 500);
				}
			}
		});
	}

	public static boolean hasSimCard() {
		TelephonyManager telephonyManager = (TelephonyManager) UtterApp.appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Any SIM state other than ABSENT counts as present, including unknown, locked or
		// not-ready states.
		if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Check if the device supports Telephony calls
	 * 
	 */
	public static final boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) UtterApp.appContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Only PHONE_TYPE_NONE counts as no telephony; every other phone type returns true.
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		} else {
			return true;
		}
	}

	public static void openUrl(Activity activity, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// NEW_TASK opens the viewer as its own task, and CLEAR_WHEN_TASK_RESET marks it to be
		// cleared when the task is reset from the launcher.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// retry without the extra flags
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e1) {
				// If no activity handles the URL even with the bare intent, the failure is
				// reported as a short centered toast and not thrown to the caller.
				showToastWithGravity(
						UtterApp.appContext.getString(R.string.msg_alert_for_wrong_file_name_characters),
						Toast.LENGTH_SHORT, Gravity.CENTER);
			}
		}
	}

	/**
	 * Returns a color resource id, not a resolved color, so callers still resolve it through
	 * Resources; CONFLICT and any unlisted state share the default snackbar background.
	 */
	public static int getSnackbarColor(ConnectionState state) {
		int color;
		switch (state) {
		case CONNECTING:
			color = R.color.snackbar_connecting;
			break;
		case CONNECTED:
		case RECONNECTED:
			color = R.color.snackbar_connected;
			break;
		case CONFLICT:
			color = R.color.snackbar_bg;
			break;
		case DISCONNECTING:
		case DISCONNECTED:
			color = R.color.snackbar_disconnected;
			break;
		default:
			color = R.color.snackbar_bg;
			break;
		}
		return color;
	}

	public static final String resolveLocalizedAsset(String path) {
		// Check to see if the asset file exists for the locale and return it if
		// it does, otherwise return path to default file with no resource
		// resolution
		Context ctx = UtterApp.appContext;
		// With device language "fr" and path "help/intro.html", the candidate becomes
		// "locale-fr/help/intro.html".
		String localePath = "locale-"
				+ ctx.getResources().getConfiguration().locale.getLanguage();
		File localeDir = new File(localePath, path);
		String localizedPath = localeDir.getPath();
		try {
			// Opening and closing the stream at once is only an existence test; an IOException
			// leaves path unchanged, so the default asset is used.
			ctx.getAssets().open(localizedPath).close();
			path = localizedPath;
		} catch (IOException ioe) {

		}

		return path;
	}

	public static void setGrayscale(ImageView view) {
		// Saturation 0 removes all color so the image draws in gray tones; the filter stays until
		// the view's color filter is replaced or cleared.
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);
		view.setColorFilter(new ColorMatrixColorFilter(matrix));
	}

	/**
	 * get a LruCache Bitmap reference
	 * 
	 * @return LruCache of bitmap memory cache.
	 */
	public static LruCache<String, Bitmap> createBitmapCache() {
		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;
		// For a 64 MB heap, maxMemory is 65536 KB and the cache holds up to 8192 KB of bitmaps
		// before evicting the least recently used entries.
		final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
				cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return sizeOfBitmap(key, bitmap);
			}

			protected int sizeOfBitmap(String key, Bitmap bitmap) {
				// Row bytes times height is the pixel buffer size in bytes, divided by 1024 to
				// match the kilobyte budget, e.g. a 100x100 ARGB_8888 bitmap is 400 x 100 = 40000
				// bytes, counted as 39 KB.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}

		};
		return cache;
	}
	
	/**
	 * Compares against the ChatClient payment-method constants ignoring case, first match wins;
	 * ROBI and FORTUMO share one icon, any other source falls back to the coupon icon, and a null
	 * source throws NullPointerException.
	 */
	public static int getPaymentIcon(String source) {
		int resourceId = R.drawable.payment_coupon_icon;
		if (source.equalsIgnoreCase(ChatClient.PAYMENT_METHOD_PAYTM)) {
			resourceId = R.drawable.payment_paytm_icon;
		} else if (source.equalsIgnoreCase(ChatClient.PAYMENT_METHOD_COUPON)) {
			resourceId = R.drawable.payment_coupon_icon;
		} else if (source.equalsIgnoreCase(ChatClient.PAYMENT_METHOD_IN_APP)) {
			resourceId = R.drawable.payment_googleplay_icon;
		} else if (source.equalsIgnoreCase(ChatClient.PAYMENT_METHOD_ROBI)) {
			resourceId = R.drawable.payment_fortumo_icon;
		} else if (source.equalsIgnoreCase(ChatClient.PAYMENT_METHOD_FORTUMO)) {
			resourceId = R.drawable.payment_fortumo_icon;
		} else if (source.equalsIgnoreCase(ChatClient.PAYMENT_METHOD_METHOD_WEB)) {
			resourceId = R.drawable.drawer_ic_payments;
		}
		return resourceId;
	}
	
	/**
	 * Drops the first character, e.g. "#abc" gives "abc"; an empty string throws
	 * StringIndexOutOfBoundsException because begin index 1 exceeds length 0.
	 */
	public static String stripFirstChar(String s) {
		return s.substring(1, s.length()); 
	}
	
	/**
	 * Mind the argument order: true only when firstId exceeds secondId by at least one, e.g. (3,
	 * 5) gives true while (5, 5) and (5, 3) give false.
	 */
	public static boolean isAtLeastOneApart(int secondId, int firstId) {
		return firstId - secondId >= 1;
	}
	
	/**
	 * NEW_TASK is needed because the activity is started from the application context; when no app
	 * can handle the URI, resolveActivity returns null and nothing happens.
	 */
	public static void openExternalLink(String url) {
		final PackageManager pm = UtterApp.appContext.getPackageManager();
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.resolveActivity(pm) != null) {
			UtterApp.appContext.startActivity(intent);
		}
	}
	
	/**
	 * ACTION_SENDTO with a mailto URI offers only email apps; subject and body travel as extras,
	 * and with no email app a toast is shown instead of an exception.
	 */
	public static void sendEmail(String emailAddress, String emailSubject, String emailBody) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
		emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
		try {
			UtterApp.appContext.startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			showToastById(R.string.err_email_client_not_installed, Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * Whole values print without a point, e.g. 4.0 gives "4"; otherwise the first three characters
	 * are kept, truncating rather than rounding, e.g. 4.56 gives "4.5". The (int) f == 10 test
	 * turns values from 10 up to 11, such as 10.5, into "10" instead of "10.".
	 */
	public static String formatFloat(float f) {
		String formattedString;
		if (f % 1 == 0 || (int) f == 10) {
			formattedString = "" + (int) f;
		} else {
			formattedString = ("" + f).substring(0, 3);
		}
		return formattedString;
	}
	
	/**
	 * Finishes the calling activity after starting the walkthrough, so back does not return to it.
	 */
	public static void openWalkThrough(Activity activity) {
		Intent i = new Intent(activity, ScrWalkThrough.class);
		activity.startActivity(i);
		activity.finish();
	}
	
	/**
	 * Text that StringUtils.isEmpty rejects hides the view with GONE so it takes no layout space;
	 * otherwise the view is made visible again, undoing an earlier hide on a reused view.
	 */
	public static void setTextOrHide(String string, TextView textView) {
		if (StringUtils.isEmpty(string)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(string);
		}
	}
	
	public static void sendLogsByEmail(Context context, String email, String subject, String body, HashMap<String, Object> parameters) {
		LogFileManager.prepare();
		Calendar calendar = Calendar.getInstance();
		// The window runs from one day ago up to now and is applied to both the app log and crash
		// log directories.
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		File[] files1 = LogFileManager.getInstance().getFilesBetween(new File(StoragePaths.getLogsDirectory()), calendar.getTime(), new Date());
		File[] files2 = LogFileManager.getInstance().getFilesBetween(new File(StoragePaths.getCrashLogsDirectory()), calendar.getTime(), new Date());
		ArrayList<File> filesToSend = new ArrayList<File>();
		filesToSend.addAll(Arrays.asList(files1));
		filesToSend.addAll(Arrays.asList(files2));
		File attachment;
		// The extra attachment is built only when parameters are given, and left out if
		// createAttachment returns null.
		if (parameters != null) {
			attachment = LogFileManager.getInstance().createAttachment(parameters);
			if (attachment != null)
				filesToSend.add(attachment);
		}

		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		// The message/rfc822 type narrows the chooser to email clients.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);

		Uri attachmentUri;
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File file : filesToSend) {
			try {
				// Each file is shared through a FileProvider content URI whose authority must
				// match the provider declared in the manifest; a file the provider rejects is
				// logged and skipped, so the email still goes out with the rest.
				attachmentUri = FileProvider.getUriForFile(context, "com.dordavia.sling.bd.fileprovider", file);
				uris.add(attachmentUri);
			} catch (Exception e) {
				Logger.log(6, "UiUtils", "launchEmailIntentWithLogs " + e.getMessage());
			}
		}
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.msg_send_mail)));
	}

	/**
	 * A null view is ignored; false uses GONE, not INVISIBLE, so the hidden view frees its layout
	 * space.
	 */
	public static void setVisibleOrGone(View v, boolean isVisible) {
		if (v != null) {
			v.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}
	
	public static void shareApp(Context context) {
		// UtterApp.isLearner picks between the learner and tutor share text.
		String shareBody = UtterApp.isLearner ? context.getString(R.string.nav_menu_share_content_learner) : context.getString(R.string.nav_menu_share_content_tutor);
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		sharingIntent.setType("text/plain");
		// No NEW_TASK flag is added, so context needs to be an Activity; an application context
		// would make startActivity throw.
		context.startActivity(sharingIntent);
	}

}
