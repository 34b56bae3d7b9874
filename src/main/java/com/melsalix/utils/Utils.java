/*
 * Gathers small static Android helpers that share no state: picking device account names that look
 * like email addresses, converting between EXIF orientation tags and degrees, reading image
 * bounds, re-encoding URLs, converting display units, detecting and uninstalling packages, and
 * resolving a drawable from a theme attribute.
 */
package com.melsalix.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class Utils {
	public static ArrayList<String> listOfPossibleEmailAddressOnDevice(Context context) {
		// Accepts 1 to 256 allowed characters, an @, a label starting with a letter or digit, then
		// one or more dot-separated labels, so a name with no dot after the @ is rejected.
		Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
		Account[] emails = AccountManager.get(context).getAccounts();

		ArrayList<String> list = null;
		
		// The result is null only when the account array is null; with no matching accounts it is
		// an empty list.
		if(emails != null) {
			list = new ArrayList<String>(emails.length);
			
			for(Account account : emails) {
				if(account != null && account.name != null && emailPattern.matcher(account.name).matches()) {
    				list.add(account.name);
    			}
			}
		}
		
		return list;
	}
	
	public static int getImageOrientation(String filePath) {
		int orientation = 0;
		ExifInterface exif = null;
		
		try {
			exif = new ExifInterface(filePath);
			// A missing tag defaults to ORIENTATION_NORMAL, which maps to 0 degrees, as does a
			// failed read.
			int tmp = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			orientation = exifOrientationToDegrees(tmp);

		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return orientation;
	}
	
	public static int exifOrientationToDegrees(int exifOrientation)        { 
	    if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) 
	    	return 90; 
	    else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) 
	    	return 180; 
	    else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
	    	return 270; 
	    
	    // Mirrored and transposed EXIF values also end up here and report 0.
	    return 0; 
	}
	
	public static int degreesToExifOrientation(int degrees)        { 
	    if(degrees == 90) 
	    	return ExifInterface.ORIENTATION_ROTATE_90; 
	    else if(degrees == 180) 
	    	return ExifInterface.ORIENTATION_ROTATE_180; 
	    else if(degrees == 270)
	    	return ExifInterface.ORIENTATION_ROTATE_270; 
	    
	    // Only exactly 90, 180 and 270 map to rotations; e.g. -90 or 360 give ORIENTATION_NORMAL.
	    return ExifInterface.ORIENTATION_NORMAL; 
	}
	
	public static int[] getBimapDimensions(String filepath) {
		int[] dimen = null;
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		
		// decode only the bounds, not the pixels
		bitmapOptions.inJustDecodeBounds = true;
		// Returns no bitmap; only outWidth and outHeight are filled in, and both are -1 if the
		// file cannot be decoded.
		BitmapFactory.decodeFile(filepath, bitmapOptions);
		
		int imageWidth = bitmapOptions.outWidth;
		int imageHeight = bitmapOptions.outHeight;

		dimen = new int[] { imageWidth, imageHeight };
		
		return dimen;
	}
	
	public static String getProperlyEncodedUrl(String urlString) throws URISyntaxException, MalformedURLException {
		URL url      = new URL(urlString);
		// Rebuilding the split URL through the multi-argument URI constructor quotes illegal
		// characters, e.g. a space in the path becomes %20, and toASCIIString percent-encodes
		// non-ASCII characters as UTF-8.
		URI uri      = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
		return uri.toASCIIString();
	}
	
	public static float dipToPixels(Context context, float dipValue) {
	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // Multiplies by the display density, e.g. 16 dp at density 2.0 gives 32 px.
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
	}	
	
	public static float deviceWidthInDp(Context context) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		
		// E.g. 720 px at density 2.0 gives 360 dp.
		return displayMetrics.widthPixels / displayMetrics.density;
	}
	
	public static boolean doesPackageExists(Context context, String targetPackage) {
		PackageManager pm = context.getPackageManager();
		boolean appFound= false;
		
		try {
			// Only the absence of an exception matters; NameNotFoundException means the package is
			// not installed.
			pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
			appFound=true;
		} catch (PackageManager.NameNotFoundException e) {}
		
		return appFound;
	}
	
	@SuppressLint("InlinedApi")
	public static Intent getUninstallIntent(String targetPackage) {
		Uri packageUri = Uri.parse("package:"+targetPackage);
		String action;
		// ACTION_UNINSTALL_PACKAGE exists from API 14, so older devices fall back to
		// ACTION_DELETE; the lint suppression covers that newer constant.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			action = Intent.ACTION_UNINSTALL_PACKAGE;
		} else {
			action = Intent.ACTION_DELETE;
		}
		
		return new Intent(action, packageUri);
	}
	
	public static AlertDialog getUninstallOldPacakgeDialog(final Context context, final String targetPackage) {
		// Returned created but not shown; the caller must call show().
		return new AlertDialog.Builder(context)
			.setMessage("An old version of this app was found on the system. Click uninstall to remove the old app")
			.setPositiveButton("Uninstall", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					context.startActivity(Utils.getUninstallIntent(targetPackage));
				}
			})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
	}
	
	public static Drawable getDrawableFromAttr(Activity act, int resId) {
        int[] attrs = new int[] { resId };
        TypedArray ta = act.obtainStyledAttributes(attrs);
        Drawable d = ta.getDrawable(0);
        // The TypedArray is recycled once the drawable is read; the drawable is null if the theme
        // does not define the attribute.
        ta.recycle();
        
        return d;
	}
}
