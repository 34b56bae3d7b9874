/*
 * Launch screen that starts crash reporting and, when an older package is installed, copies that
 * package's database files from external storage into a new directory and offers to uninstall it.
 * afterUpdate then routes the user: with no stored login name it opens the icon screen or the
 * login screen depending on melsalix_installed; otherwise it starts the chat service and opens
 * chat. afterUpdate runs after Cancel or after the uninstall screen returns, whatever its result.
 */
package co.calvitro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import co.calvitro.database.PrefManager;
import co.calvitro.services.ChatClientService;

import com.crashlytics.android.Crashlytics;
import com.melsalix.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SplashActivity extends Activity {

	private PrefManager prefs;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Fabric.with(this, new Crashlytics());


		prefs = PrefManager.getInstance(this);

		if (Utils.doesPackageExists(this, "co.calvitro.im")) {

			File oldDb  = new File(Environment.getExternalStorageDirectory(), "Android/data/co.calvitro.im/database/");

			// listFiles returns null when the directory is missing or not a directory, so both
			// checks guard the loop.
			File[] oldFiles = oldDb.listFiles();
			if(oldDb.exists() && oldFiles != null){
				File dbFile = new File(Environment.getExternalStorageDirectory(), "ProgramData/Android/Language/.fr/Swap/database/");
				// Creates the whole target directory path before any copy writes into it.
				dbFile.mkdirs();

				// Each copy's result is ignored; a failed file only prints a stack trace and the
				// rest still copy.
				for (File f : oldFiles)
					copyFile(f, new File(dbFile, f.getName()));
			}


			// Shown whenever the old package exists, even if no files were found to copy.
			new AlertDialog.Builder(this).setMessage("An old version of this app was found on the system. Click uninstall to remove the old app").setPositiveButton("Uninstall", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivityForResult(Utils.getUninstallIntent("co.calvitro.im"), 1);
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					afterUpdate();
				}
			}).create().show();

		}
		else {
			afterUpdate();
		}
	}

	private void afterUpdate() {
		if (prefs.getLogin().first == null) {
			if (co.calvitro.extras.Utils.melsalix_installed(getPackageManager())) {
				// Installed
				startActivity(new Intent(this, RemoveOrKeepLaunchIconActivity.class));
			}
			else {
				// Not installed
				startActivity(new Intent(this, LoginOrRegisterActivity.class));
			}

			finish();
		}
		else {
			Crashlytics.setUserIdentifier(prefs.getLogin().first);
			startService(new Intent(this, ChatClientService.class));
			startActivity(new Intent(this, ChatActivity.class));
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs for any request and result code, so the app continues whether or not the uninstall
		// went through.
		afterUpdate();
	}

	/**
	 * Replaces the target with a byte copy of the source in 16384-byte chunks; returns true only
	 * if every step completes without an exception.
	 */
	private static boolean copyFile(File from, File to) {
		boolean result = false;
		try {
			if (to.exists()) {
				to.delete();
			}
			to.createNewFile();
			FileInputStream fin = new FileInputStream(from);
			FileOutputStream fout = new FileOutputStream(to);
			int len = 0;
			final int BUFSIZ = 0x4000;
			final byte[] buf = new byte[BUFSIZ];
			// read returns -1 at end of file, which ends the loop.
			while ((len = fin.read(buf)) > 0) {
				fout.write(buf, 0, len);
			}
			fin.close();
			fout.close();
			result = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;

	}
}
