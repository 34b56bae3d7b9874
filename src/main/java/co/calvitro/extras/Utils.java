/*
 * Gathers static helpers for a chat client: clipboard copy, picker and camera intents, XMPP JID
 * building and checks, MIME guessing from file extensions, dp and sp conversion, an HTTP download
 * with progress callbacks, pressed-state button backgrounds, image recompression and relative-time
 * text. The class holds no mutable state; its only fields are constants. The one internal chain is
 * compressImage calling checkIsImage, which calls isImage, which calls getMimeType. Camera capture
 * pairs dispatchTakePictureIntent with createImageFile, and the caller must keep the returned File
 * to read the photo once the activity result arrives.
 */
package co.calvitro.extras;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.StateSet;
import android.widget.Toast;

import co.calvitro.database.PrefManager;
import co.calvitro.objects.ChatMessage;

import com.melsalix.encodelib.HIPEncoder;
import com.smartanuj.imageutils.MyThumbUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jxmpp.util.XmppStringUtils;

public class Utils{

	/**
	 * Compile-time constant, so when it is false the body of log is dead code and no logging
	 * happens.
	 */
	public static final boolean isLoggerEnabled = true;
	
	/**
	 * Writes msg at info level under one fixed tag whenever isLoggerEnabled is set.
	 */
	public static void log(String tag,String msg) {
		if(isLoggerEnabled) {
			Log.i("Robin",msg);
		}
	}
	
	@SuppressLint("NewApi")
	public static void copyText(Context ctx,String msg) {
	    // The clipboard service returns a different class before and after API 11 (HONEYCOMB), so
	    // the cast must match the running platform; casting to the wrong one throws
	    // ClassCastException.
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) { 
	        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE); 
	        ClipData clip = ClipData.newPlainText("Message", msg);
	        clipboard.setPrimaryClip(clip);
	        
	    } else { 
	        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE); 
	        clipboard.setText(msg);
	    } 
	    Toast.makeText(ctx, "Text copied to clipboard", Toast.LENGTH_SHORT).show();
	}
	
	@SuppressLint("NewApi")
	public static void copyText(Context ctx,ChatMessage msg) {
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) { 
	        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE); 
	        ClipData clip = ClipData.newPlainText("Message", msg.message.getBody());
	        clipboard.setPrimaryClip(clip);
	        
	    } else { 
	        android.text.ClipboardManager clipboard = (android.text.ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE); 
	        clipboard.setText(msg.message.getBody());
	    } 
	    Toast.makeText(ctx, "Text copied to clipboard", Toast.LENGTH_SHORT).show();
	}
	
	public static Intent getPickFileIntentByMimeType(String mime_type) {
		Intent intent = new Intent();
		intent.setType(mime_type);
		intent.setAction(Intent.ACTION_GET_CONTENT);
		Intent promptIntent = Intent.createChooser(intent, "Choose File");
		
		// add melsalix file picker
		Intent MelsaLixPick = new Intent("android.intent.action.PICK_HIP");
		MelsaLixPick.setType("image/*");
		promptIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {MelsaLixPick});

		return promptIntent;
	}
	
	public static Intent getPickImageIntent() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		Intent promptIntent = Intent.createChooser(intent, "Choose image");
		
		// add melsalix file picker
		Intent MelsaLixPick = new Intent("android.intent.action.PICK_HIP");
		MelsaLixPick.setType("image/*");
		promptIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {MelsaLixPick});

		return promptIntent;
	}
	
	public static boolean isBareJid(CharSequence jidcs) {
		String jid = jidcs.toString();

		/* we expect only one @ in the jid */
		int atIndex = jid.indexOf('@');
		// Rejects input with no '@' or with a second one, so "a@b@c" fails before parsing.
		if (atIndex == -1 || jid.indexOf('@', atIndex + 1) != -1) {
			return false;
		}

		// An empty localpart or domain, as in "@host" or "user@", also returns false.
		String localpart = XmppStringUtils.parseLocalpart(jid);
		if (localpart.length() == 0) {
			return false;
		}

		String domainpart = XmppStringUtils.parseDomain(jid);
		if (domainpart.length() == 0) {
			return false;
		}

		return true;
	}
	
	public static boolean isFromMuc(String bare_jid) {
		// Group-chat rooms live on the conference subdomain, so a domain match is the whole test.
		return XmppStringUtils.parseDomain(bare_jid).equals("conference.chatserver.example");
	}
	
	public static String fromRoomNameToJid(String roomName) {
		// escapeLocalpart rewrites characters a localpart may not hold, such as spaces or '@', so
		// any room name yields a well-formed JID.
		return XmppStringUtils.escapeLocalpart(roomName) + "@conference.chatserver.example";
	}
	
	public static String fromUsernameToJid(String username) {
		return username + "@chatserver.example";
	}
	
	public static boolean melsalix_installed(PackageManager pm) {
		Intent i = new Intent("com.smartanuj.melsalix.launch");
		try {
    		// Resolves an implicit intent, so this returns true when any installed activity
    		// handles the launch action, not only one particular package.
    		ComponentName cmp = i.resolveActivity(pm);
    		if(cmp!=null) {
    			return true;
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	
    	return false;
	}
	
	public static boolean doesPackageExists(Context context, String targetPackage){ 
	    PackageManager packageManager = context.getPackageManager();
	    try {
	         // getPackageInfo throws NameNotFoundException for an absent package, and the catch
	         // turns that into false.
	         packageManager.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
	    }catch(PackageManager.NameNotFoundException e) {
	        return false;
	    }
	    return true;
	}
	
	public static boolean launcher_icon_enabled(Context context) {
		ComponentName cname = new ComponentName(context.getPackageName(), context.getPackageName() + ".LauncherIconActivity");
		int cmp = context.getPackageManager().getComponentEnabledSetting(cname);
        // DEFAULT means the state declared in the manifest, which is treated here as enabled; only
        // an explicit DISABLED setting (or another non-default value) gives false.
        if(cmp == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || cmp == PackageManager.COMPONENT_ENABLED_STATE_ENABLED){
        	return true;
        }
        
        return false;
	}
	
	public static String getUserAvatarUrl(String username) {
		return "http://chatserver.example/xmpp/user_avatar.php?u=".concat(username);
	}
	
	/*
	 * This comes in handy if you want to measure in pixels a value that you want to specify in actual size
	 */
	public static int calculateDpToPixel(Context context,float dp){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // 160 dpi is the baseline density. For example, 10 dp on a 480 dpi screen gives 10 × 3 =
	    // 30 px; the cast truncates fractions toward zero.
	    float px = dp * (metrics.densityDpi / 160f);
	    return (int) px;
	}
	
	/*
	 * This comes in handy if you want to measure in pixels a value that you want to specify in actual size
	 */
	public static int calculateSpToPixel(Context context,float sp){
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // scaledDensity also carries the user's font-size setting, so the same sp value grows when
	    // the user enlarges text.
	    float px = sp * metrics.scaledDensity;
	    return (int) px;
	}
	
	public static boolean checkIsImage(String filePath) {
		// Only the name after the last '/' is decoded; the MIME check runs on that decoded name.
		String name = filePath.substring(filePath.lastIndexOf("/") + 1);
		return isImage(HIPEncoder.decodeNameNewOnly(name));
	}

	public static boolean isImage(String path) {
		return getMimeType(path).startsWith("image");
	}
	
	public static String getMimeType(String path) {
		String ext = "";
		// With no dot, lastIndexOf gives -1, so the whole path becomes the extension ("README"
		// gives "application/README"). A path ending in '.' leaves ext empty and gives
		// "application/".
		if (path.length() > path.lastIndexOf(".") + 1)
			ext = path.substring(path.lastIndexOf(".") + 1, path.length());
		if (ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg")
				|| ext.equalsIgnoreCase("png") || ext.equalsIgnoreCase("bmp")) {
			return "image/*";
		} else if (ext.equalsIgnoreCase("mp3") || ext.equalsIgnoreCase("wav")
				|| ext.equalsIgnoreCase("midi") || ext.equalsIgnoreCase("m4a")
				|| ext.equalsIgnoreCase("aac")|| ext.equalsIgnoreCase("amr")) {
			return "audio/" + ext;
		} else if (ext.equalsIgnoreCase("mp4") || ext.equalsIgnoreCase("3gp")
				|| ext.equalsIgnoreCase("3gpp") || ext.equalsIgnoreCase("mpeg")
				|| ext.equalsIgnoreCase("avi") || ext.equalsIgnoreCase("mkv")
				|| ext.equalsIgnoreCase("wmv")) {
			return "video/" + ext;
		}  else if (ext.equalsIgnoreCase("css")) {
			return "text/css";
		} else if (ext.equalsIgnoreCase("js")) {
			return "text/javascript";
		}

		// Any unlisted extension falls through to the application type, e.g. "doc.pdf" gives
		// "application/pdf".
		return "application/" + ext;
	}
	
	public static String getFilenameFromUrl(String url) {
		// Drops every non-word character after the last slash, so "…/my-file.jpg" becomes
		// "myfilejpg", dot included.
		return url.substring(url.lastIndexOf("/")+1).replaceAll("\\W+","");
	}
	
	public static String getJidFromString(String str) {
		int last_index = str.lastIndexOf("/");
		// Strips a resource after the last '/', e.g. "user@host/phone" becomes "user@host". An
		// index of 0 (leading slash) or -1 returns the input unchanged.
		return (last_index>0) ? str.substring(0,last_index) : str;
	}
	
	@SuppressWarnings("deprecation")
	public static String getFilePathFromIntentUri(Context mContext, Uri uri) {
	    String filePath = null;
	    // Only content URIs are queried through the resolver; file and other schemes use the URI's
	    // path directly.
	    if (uri.toString().startsWith("content")) {
	        String[] projection = { MediaStore.Images.Media.DATA,
	                MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE,
	                MediaStore.Images.Media.ORIENTATION };
	        Cursor cursor = mContext.getContentResolver().query(uri,
	                projection, null, null, null);
	        if (cursor != null) {
	            int column_index_data = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
	            int column_index_size = cursor.getColumnIndex(MediaStore.Images.Media.SIZE);
	            int column_index_name = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
	            int orientation_index = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
	            // Returns null when the provider lacks the DATA column or the cursor has no rows;
	            // only the first row is read.
	            if (column_index_data > -1 && cursor.moveToFirst()) {
	                filePath = cursor.getString(column_index_data);
	            }
	            cursor.close();
	        }
	    } else {
	        filePath = uri.getPath();
	    }
	    return filePath;
	}
	
	/**
	 * Runs blocking network and file I/O on the calling thread. downloadStarted fires first, then
	 * downloadProgress per chunk, and downloadError on a non-200 response or any exception.
	 */
	public static void downloadFile(String dUrl,File dFile, Constants.DownloadListener listener) {
	    InputStream input = null; 
	    OutputStream output = null;
	    HttpURLConnection connection = null;
	    try {
	    	listener.downloadStarted();
	        URL url = new URL(dUrl);
	        connection = (HttpURLConnection) url.openConnection();
	        connection.connect();

	        // expect HTTP 200 OK, so we don't mistakenly save error report
	        // instead of the file
	        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	        	listener.downloadError();
	        	return;
	        }

	        // this will be useful to display download percentage
	        // might be -1: server did not report the length
	        long fileLength = connection.getContentLength();

	        // download the file
	        input = connection.getInputStream();
	        // FileOutputStream creates or truncates dFile, so an earlier file at that path is
	        // replaced once the response is 200.
	        output = new FileOutputStream(dFile);

	        byte data[] = new byte[4096];
	        long total = 0;
	        int count;
	        while ((count = input.read(data)) != -1) {
	            total += count;
	            output.write(data, 0, count);
	            // publishing the progress....
	            if (fileLength > 0){ // only if total length is known
	                // Percent is computed in long arithmetic before the cast, so total × 100
	                // cannot overflow int. For example, 4096 of 8192 bytes gives 50.
	                listener.downloadProgress(fileLength, total, (int) (total * 100 / fileLength));
	            }
	        }
	    } catch (Exception e) {
	    	listener.downloadError();
	    } finally {
	        // Streams are closed and the connection released on every path, including the early
	        // return on a non-200 response.
	        try {
	            if (output != null)
	                output.close();
	            if (input != null)
	                input.close();
	        } catch (IOException ignored) { }

	        if (connection != null)
	            connection.disconnect();
	    }
	    return;
	}
	
	public static Drawable getButtonDrawable(Context context,int bgColor,int rasius,int padding) {
		int r = rasius;
        // Eight values give an x and y radius for each of the four corners, so all corners share
        // radius r.
        float []outerR = new float[] {r, r, r, r, r, r, r, r};
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        drawable.getPaint().setColor(bgColor);
        drawable.setPadding(padding, padding, padding, padding);
        
        
        ShapeDrawable drawablepress = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        drawablepress.getPaint().setColor(bgColor);
        // Alpha 192 of 255 makes the pressed copy about 75% opaque against the same colour.
        drawablepress.setAlpha(192);
        drawablepress.setPadding(padding, padding, padding, padding);
        
		StateListDrawable drawStates = new StateListDrawable();
        // StateListDrawable uses the first state that matches, and WILD_CARD matches everything,
        // so the pressed entry must be added before the default.
        drawStates.addState(new int[]{android.R.attr.state_pressed}, drawablepress); // pressed
        drawStates.addState(StateSet.WILD_CARD, drawable); // default
        
        return drawStates;
	}
	
	public static File dispatchTakePictureIntent(Activity activity,int REQUEST_TAKE_PHOTO) {
	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Ensure that there's a camera activity to handle the intent
	    File photoFile = null;
	    // Without a camera activity, or when file creation fails, nothing is launched and null is
	    // returned.
	    if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
	        // Create the File where the photo should go
	        try {
	            photoFile = createImageFile(activity);
	        } catch (IOException ex) {
	            // Error occurred while creating the File
	        	
	        }
	        // Continue only if the File was successfully created
	        if (photoFile != null) {
	            // EXTRA_OUTPUT tells the camera to write the full image into photoFile, so the
	            // result intent need not carry it; the caller reads the returned File after
	            // onActivityResult.
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
	                    Uri.fromFile(photoFile));
	            activity.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
	        }
	    }
	    return photoFile;
	}
	
	private static File createImageFile(Activity activity) throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    
	    File storageDir = PrefManager.getInstance(activity).getSaveLocation();
	    // createTempFile inserts generated characters between prefix and suffix, so two shots in
	    // the same second still get distinct files in the save location.
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    );

	    return image;
	}
	
	public static class UsernameValidator{

		/**
		 * Compiled once for all calls. It accepts 3 to 15 lowercase letters, digits, underscores
		 * or hyphens, and matches() requires the whole string to fit.
		 */
		private static final Pattern pattern = Pattern.compile("^[a-z0-9_-]{3,15}$");

		public static boolean isValidUsername(String username){
			Matcher matcher = pattern.matcher(username);
			return matcher.matches();
		}
	}
	
	public static String customTimeShortner(long timeInMillis){
	
		long diff = (System.currentTimeMillis() - timeInMillis) /1000;
		// A zero timestamp gives an empty string. Otherwise the largest whole unit is used: 90 s
		// gives "1m", 7200 s gives "2h", 90000 s gives "1d".
		return timeInMillis == 0 ? "" : diff < 60l ? diff+"s" :(diff/60) < 60 ? (diff/60)+"m" : (diff/3600) < 24 ? (diff/3600)+"h" : (diff/86400)+"d";
	
	}
	
	public static File compressImage(File uploadFile) throws IOException {
		File mFile;
		// Non-images return null, so callers must check before using the result.
		if(Utils.checkIsImage(uploadFile.getAbsolutePath())) {

			// The image is scaled from 1024 and then written as JPEG at quality 85 into the temp
			// directory.
			Bitmap bit = MyThumbUtil.scaleImage(uploadFile.getAbsolutePath(), 1024, 0);
			mFile = getTempCompressedFile(uploadFile);
			// Creates the hidden temp directory on first use; the output keeps the source file's
			// name, so a later call with the same name overwrites it.
			mFile.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(mFile);
			bit.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
			// Frees the bitmap's pixel memory at once, since only the written file is needed
			// afterwards.
			bit.recycle();

			return mFile;
		}
		
		return null;
	}
	
	private static File getTempCompressedFile(File uploadFile) {
		// Lives under a hidden folder in external storage, separate from the user's save location.
		return new File(new File(Environment.getExternalStorageDirectory() + "/Android/.temp/"),uploadFile.getName());
	}
	
	public static void loghashmap(String logtag,HashMap<String, String> map) {
		Iterator<String> iter=map.keySet().iterator();
		// Logs one "key:value" line per entry; HashMap iteration order is unspecified, so lines
		// may appear in any order.
		while(iter.hasNext()) {   	 //iterating the hash map
            String key=iter.next();
            String val=map.get(key);
            Log.d(logtag, key+":"+val);
        }	
	}
}
