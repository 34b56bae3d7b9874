/*
 * Screen that only shows the activity_test layout over BaseActivity's setup.
 */
package co.calvitro;

import android.os.Bundle;

import co.calvitro.extras.BaseActivity;

public class TestActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
		setContentView(R.layout.activity_test);
	}
}
