package co.calvitro;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import co.calvitro.extras.BaseActivity;

/**
 * Lets the user keep or remove the app's launcher icon (the .LauncherIconActivity alias) when the
 * app can also be opened from another app of ours. Started by SplashActivity, it goes on to log in;
 * started by SettingsActivity (extra intentFromSettings), it returns RESULT_OK.
 */
public class RemoveOrKeepLaunchIconActivity extends BaseActivity implements View.OnClickListener {

	private boolean fromSettings;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_remove_or_keep_launch_icon);
		setTitle("Launcher icon");
		fromSettings = getIntent().getBooleanExtra("intentFromSettings", false);
		findViewById(R.id.keep_icon).setOnClickListener(this);
		findViewById(R.id.remove_icon).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		boolean keep = v.getId() == R.id.keep_icon;
		getPackageManager().setComponentEnabledSetting(
				new ComponentName(getPackageName(), getPackageName() + ".LauncherIconActivity"),
				keep ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
		if (fromSettings) {
			setResult(RESULT_OK);
		} else {
			startActivity(new Intent(this, LoginOrRegisterActivity.class));
		}
		finish();
	}
}
