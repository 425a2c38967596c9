/*
 * Static helpers that an app's screens call directly: they start other apps through intents (SMS,
 * phone call, browser, email chooser, camera), read and write single keys in the default
 * SharedPreferences, download a URL to a file, manage external storage directories, request
 * runtime permissions, swap fragments and decode downscaled bitmaps. The only shared state is the
 * mutable countryCode, which sendSms and dialPhone prepend to numbers. launchCamera builds its
 * output location through getFileProviderUri and getPictureFile. decodeSampledBitmap relies on
 * calculateInSampleSize between its two decoding passes.
 */
package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.core.text.StringTruncator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils
{
	/**
	 * Prefix added by sendSms and dialPhone to any number that does not already start with it; it
	 * is public and static, so a change affects every later call.
	 */
	public static String countryCode = "237";
	
	/**
	 * Does nothing on devices without the telephony feature or with no app for sms: URIs; the SMS
	 * app only opens with the number filled in and sends nothing itself; phone must not be null,
	 * since startsWith is called on it.
	 */
	public static void sendSms(Context context, String phone)
	{
		if(hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY))
		{
			try
			{
				Intent smsIntent = new Intent(Intent.ACTION_VIEW);

				// For example, "12345" becomes countryCode + " 12345", while a number already
				// starting with countryCode is kept as given.
				phone = phone.startsWith(countryCode) ? phone : countryCode + " " + phone;
				smsIntent.setData(Uri.parse("sms:" + phone));
				context.startActivity(smsIntent);
			}
			catch(android.content.ActivityNotFoundException e)
			{

			}
		}
	}

	/**
	 * ACTION_CALL places the call straight away and needs the CALL_PHONE permission; when that
	 * permission is missing, the SecurityException is swallowed and nothing happens.
	 */
	public static void dialPhone(Context context, String phone)
	{
		if(hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY))
		{
			try
			{
				Intent phoneIntent = new Intent(Intent.ACTION_CALL);
				phone = phone.startsWith(countryCode) ? phone : countryCode + " " + phone;
				phoneIntent.setData(Uri.parse("tel:" + phone));
				context.startActivity(phoneIntent);
			}
			catch(android.content.ActivityNotFoundException e)
			{

			}
			catch(SecurityException e)
			{

			}
		}
	}

	
	/**
	 * Returns the name of the first account of type com.google that is a valid address on
	 * gmail.com or googlemail.com, or an empty string when there is none or when reading accounts
	 * is refused.
	 */
	public static String getGoogleAccountEmail(Context context)
	{
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts;
		String name;
		String email = "";

		try
		{
			accounts = accountManager.getAccounts();

			for(Account account : accounts)
			{
				if(account.type.equalsIgnoreCase("com.google"))
				{
					name = account.name;

					// Google accounts whose names are not on those two domains are skipped, so the
					// loop goes on to the next account.
					if(StringTruncator.isValidEmail(name) && (name.contains("gmail.com") || name.contains("googlemail.com")))
					{
						return name;
					}
				}
			}
		}
		catch(SecurityException e)
		{
			Log.w(AppUtils.class.getName(), "Failed to retrieve user account details");
		}
		
		return email;
	}

	public static void openUrl(Context context, String url)
	{
		// Invalid URLs, and a device with no app for them, are ignored silently.
		if(StringTruncator.isValidUrl(url) == false)
			return;

		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try
		{
			context.startActivity(browserIntent);
		}
		catch(ActivityNotFoundException e)
		{

		}
	}
	
	/**
	 * Runs blocking network and file I/O on the calling thread, so it must be called off the main
	 * thread; on that thread the platform's exception is caught below and the call simply produces
	 * no file.
	 */
	public static void downloadFile(Context context, String fileUrl, String filePath)
	{
		File file;

		file = new File(filePath);
		
		// An existing file is never overwritten; a failed download removes its partial file, so a
		// later call tries again.
		if(file.exists())
			return;

		HttpURLConnection httpConnection = null;
		InputStream stream = null;
		FileOutputStream fileStream = null;

		try
		{
			int read;
			byte buffer[];

			Log.v(context.getClass().getName(), "Downloading " + fileUrl + " to " + filePath);
			
			// getInputStream throws an IOException for HTTP error statuses, which takes the catch
			// path and deletes the file.
			httpConnection = (HttpURLConnection) new URL(fileUrl).openConnection();
			stream = httpConnection.getInputStream();
			buffer = new byte[4096];
			fileStream = new FileOutputStream(file);

			// Copies 4096-byte chunks until read returns -1 at the end of the stream; a short read
			// writes only the bytes actually read.
			while(true)
			{
				read = stream.read(buffer);

				if(read == -1)
					break;

				fileStream.write(buffer, 0, read);
			}

			fileStream.close();
			stream.close();
			
			Log.v(context.getClass().getName(), "File download succesful");
			
			httpConnection.disconnect();
		}
		catch(Exception e)
		{
			// The caller sees the failure as a missing file.
			try
			{
				if(fileStream != null)
					fileStream.close();
				if(stream != null)
					stream.close();
			}
			catch(IOException closeError)
			{

			}
			if(httpConnection != null)
				httpConnection.disconnect();
			// Deleting runs even when closing a stream failed, so no partial file is left behind.
			file.delete();
		}
	}

	/**
	 * Each save*Pref method writes one key with commit(), which blocks until the value is stored;
	 * its success result is ignored.
	 */
	public static void saveStringPref(Context context, String key, String value)
	{
		SharedPreferences.Editor settings;
		
		settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
		settings.putString(key, value);
		settings.commit();
	}

	public static void saveIntPref(Context context, String key, int value)
	{
		SharedPreferences.Editor settings;
		
		settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
		settings.putInt(key, value);
		settings.commit();
	}

	public static void saveBooleanPref(Context context, String key, boolean value)
	{
		SharedPreferences.Editor settings;
		
		settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
		settings.putBoolean(key, value);
		settings.commit();
	}
	
	public static void saveLongPref(Context context, String key, long value)
	{
		SharedPreferences.Editor settings;
		
		settings = PreferenceManager.getDefaultSharedPreferences(context).edit();
		settings.putLong(key, value);
		settings.commit();
	}
	

	/**
	 * A missing key reads as false.
	 */
	public static boolean getBooleanPref(Context context, String key)
	{
		SharedPreferences settings;
		boolean value;
		
		settings = PreferenceManager.getDefaultSharedPreferences(context);

		value = settings.getBoolean(key, false);
	
		return value;
	}

	/**
	 * The key is the text of a string resource, so it matches preferences whose keys are declared
	 * through that same resource.
	 */
	public static boolean getBooleanPrefByResId(Context context, int resId, boolean defaultValue)
	{
		SharedPreferences settings;
		boolean value;
		String key;

		key = context.getString(resId);
		settings = PreferenceManager.getDefaultSharedPreferences(context);

		value = settings.getBoolean(key, defaultValue);
	
		return value;
	}

	/**
	 * A missing key reads as an empty string, never null.
	 */
	public static String getStringPreference(Context context, String key)
	{
		SharedPreferences settings;
		String value;
		
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		value = settings.getString(key, ""); 
		
		return value;
	}

	public static String getStringPrefByResId(Context context, int resId)
	{
		SharedPreferences settings;
		String key, value;

		key = context.getString(resId);
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		value = settings.getString(key, ""); 
		
		return value;
	}
	

	public static long getLongPref(Context context, String key, long defaultValue)
	{
		SharedPreferences settings;
		
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getLong(key, defaultValue);
	}

	public static int getIntPref(Context context, String key, int defaultValue)
	{
		SharedPreferences settings;
		
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getInt(key, defaultValue); 
	}

	/**
	 * dir is relative to the root of external storage; the result is false when storage is not
	 * mounted or mkdirs cannot create the directory and its missing parents.
	 */
	public static boolean createExternalDir(String dir)
	{	
		String path;
		File file; 

		if(isExternalStorageMounted())
		{
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + dir;
			file = new File(path);
			
			// True when the directory exists or has just been created.
			if(file.isDirectory())
				return file.isDirectory();
			
			return file.mkdirs();	
		}
		
		return false;
	}
	
	/**
	 * Only the read-write MEDIA_MOUNTED state counts; a read-only mount returns false.
	 */
	public static boolean isExternalStorageMounted()
	{	
		String state = Environment.getExternalStorageState();
		
		if(state.equals(Environment.MEDIA_MOUNTED))
			return true;
		
		return false;
	}

	// Asks for user permission to access a given resource
	public static void requestPermissionWithRationale(final Activity context, final String permissionName, final int rationaleId, final int permissionRequestCode)
	{
		// Nothing happens when the permission is already granted; the result arrives in the
		// activity's onRequestPermissionsResult with permissionRequestCode.
		if(ContextCompat.checkSelfPermission(context, permissionName) != PackageManager.PERMISSION_GRANTED)
		{
			// Display a MessageDialog describing what permission is being requested and how it will be used
			if(ActivityCompat.shouldShowRequestPermissionRationale(context, permissionName))
			{
				MessageDialog dialog = new MessageDialog(context, rationaleId);
				dialog.show();
			}
			
			// The request is sent right after the rationale dialog is shown, without waiting for
			// the user to close it.
			ActivityCompat.requestPermissions(context, new String[] { permissionName }, permissionRequestCode);
		}
	}

	public static boolean isNetworkConnected(Context context)
	{
		ConnectivityManager cm;
		NetworkInfo wifi;

		cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the Wi-Fi network is checked, so a mobile data connection, or a device without
		// Wi-Fi, reports false.
		wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
	    return wifi != null && wifi.isConnected();
	}
	
	/**
	 * Shows the given text for the long toast duration.
	 */
	public static void showToastMessage(Context context, String msg) 
	{
		Toast toast;

		toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Same as showToastMessage, but resolves the text from a string resource first.
	 */
	public static void showToast(Context context, int msgId) 
	{
		String msg;
		Toast toast;

		msg = context.getString(msgId);
		toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * SENDTO with a mailto URI limits the chooser to email apps; promptId supplies the chooser
	 * title, and when no app can handle it nothing happens.
	 */
	public static void sendEmail(Context context, String address, String subject, String text, int promptId)
	{
		Intent sendToIntent;
		Intent chooserIntent;
		
		sendToIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", address, null));
		
		try
		{
			sendToIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			sendToIntent.putExtra(Intent.EXTRA_TEXT, text);
			chooserIntent = Intent.createChooser(sendToIntent, context.getString(promptId));
			
			if(chooserIntent != null)
				context.startActivity(chooserIntent);
		}
		catch(android.content.ActivityNotFoundException ex)
		{
			
		}
	}

    /**
     * The caller owns the returned stream and must close it; HTTP error statuses raise an
     * IOException from getInputStream instead of returning a stream.
     */
    public static InputStream openUrlStream(String address) throws IOException
	{
		URL url;
		HttpURLConnection httpConnection;

		url = new URL(address);
		httpConnection = (HttpURLConnection) url.openConnection();

		return httpConnection.getInputStream();
	}

	// Launches the camera to capture a photo which is saved to the specified path
	public static Uri launchCamera(Activity context, int requestCode, String dirPath, String fileName)
	{
		Uri imageUri;
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera is not started when the picture directory cannot be created.
		imageUri = getFileProviderUri(context, dirPath, fileName);
		if(imageUri == null)
			return null;
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		// The photo is written to imageUri, and the result comes back to onActivityResult with
		// requestCode; the caller keeps the returned URI to find the photo.
		context.startActivityForResult(takePictureIntent, requestCode);

		return imageUri;
	}
	
	// Returns the URI for a photo stored on a file provider
	private static Uri getFileProviderUri(Context context, String dirPath, String fileName)
	{
		File file = getPictureFile(dirPath, fileName);
		if(file == null)
			return null;

		// The authority is the package name plus ".provider", so the manifest must declare a
		// FileProvider with that authority and paths that cover the pictures directory, or
		// getUriForFile throws IllegalArgumentException.
		return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
	}

	// Returns the File object for a file in the specified directory
	private static File getPictureFile(String dirPath, String fileName)
	{
		// dirPath is taken relative to the shared public Pictures directory.
		File pictureDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dirPath);

		if(!pictureDirectory.exists() && !pictureDirectory.mkdirs())
			return null;

		new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

		// Only the path is built; the file itself is created later by the camera app.
		return new File(pictureDirectory.getPath() + File.separator + fileName);
	}

	// Checks if an app feature is available on the device
	public static final boolean hasSystemFeature(Context context, String feature)
	{
		/* Check if the given system feature is available */
		PackageManager pm = context.getPackageManager();
		// Linear scan for an exact name match; entries with a null name, which describe OpenGL ES
		// versions rather than named features, are skipped.
		FeatureInfo[] availableFeatures = pm.getSystemAvailableFeatures();
	
		for(FeatureInfo f : availableFeatures)
		{
			if(f.name != null && f.name.equals(feature))
				return true;
	    }
		
		return false;
	}

	/**
	 * Example: a 1080-pixel-wide display with percentage 50 gives 540; a percentage outside 1..100
	 * returns the full width.
	 */
	public static int getWidthPercent(Context context, int percentage)
	{
		double width;

		width = context.getResources().getDisplayMetrics().widthPixels;

		if(percentage > 0 && percentage <= 100)
			width *= ((double) percentage / 100);

		return (int) width;
	}
	

	public static void replaceFragment(FragmentActivity context, int id, Fragment fragment)
	{
		replaceFragmentWithBackStack(context, id, fragment, false);
	}

	/**
	 * Replaces whatever is in container id; when backstack is true, Back restores the previous
	 * fragment; commit is asynchronous and throws IllegalStateException after the activity's state
	 * has been saved.
	 */
	public static void replaceFragmentWithBackStack(FragmentActivity context, int id, Fragment fragment, boolean backstack)
	{
		FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();

		transaction.replace(id, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

		if(backstack)
			transaction.addToBackStack(null);

		transaction.commit();
	}

	/**
	 * Two passes: the first reads only the bounds, and the second decodes at the sample size
	 * computed from them; the result is null when the file is missing or cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmap(String path, int width, int height)
	{
		BitmapFactory.Options options;
		Bitmap bitmap = null;
	
		if(new File(path).exists())
		{
			options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(path, options);
			
			options.inSampleSize = calculateInSampleSize(options, width, height);
			options.inJustDecodeBounds = false;
		
			bitmap = BitmapFactory.decodeFile(path, options);
		}		

		return bitmap;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		final int height = options.outHeight;
		final int width = options.outWidth;

		int inSampleSize = 1;

		// Example: a 4000x3000 image with a 1000x1000 request gives halves of 2000 and 1500; 1500
		// > 1000 and 2000 > 1000 doubles the size to 2; 750 > 1000 fails, so 2 is returned and the
		// image decodes at 2000x1500.
		if(height > reqHeight || width > reqWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
			{
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}
}
