package co.calvitro.extras;

import android.app.AlertDialog;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import co.calvitro.R;
import co.calvitro.database.PrefManager;
import co.calvitro.objects.MaterialColorGroup;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Base of the app's screens: the layout's Toolbar (id toolbar) becomes the support action bar, and
 * a tap on it calls onToolbarClicked(). When the theme has no window action bar, a Toolbar exists
 * from onCreate on, so getSupportActionBar() works before setContentView; a layout without its own
 * Toolbar gets that one put above it.
 */
public class BaseActivity extends AppCompatActivity {

	protected Toolbar toolbar;
	private boolean windowActionBar;
	/** Held so Picasso does not lose the avatar target while loading. */
	private Target iconTarget;
	private AlertDialog errorDialog;

	private final View.OnClickListener toolbarClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onToolbarClicked();
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		windowActionBar = getSupportActionBar() != null;
		if (!windowActionBar) {
			Toolbar own = new Toolbar(this);
			TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
			own.setBackgroundColor(a.getColor(0, 0xFF3F51B5));
			a.recycle();
			useToolbar(own);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		setUpToolbar();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		setUpToolbar();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		setUpToolbar();
	}

	private void useToolbar(Toolbar t) {
		toolbar = t;
		if (!windowActionBar) setSupportActionBar(t);
		t.setOnClickListener(toolbarClick);
	}

	private void setUpToolbar() {
		View found = findViewById(R.id.toolbar);
		if (found instanceof Toolbar) {
			if (found != toolbar) useToolbar((Toolbar) found);
			return;
		}
		if (toolbar == null || toolbar.getParent() != null) return;
		// The layout has no Toolbar: put the own one above the content.
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		LinearLayout column = new LinearLayout(this);
		column.setOrientation(LinearLayout.VERTICAL);
		column.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			column.addView(child, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
		}
		content.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** A second setSupportActionBar on the same Toolbar keeps the title the first one wrote: set it here. */
	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		if (toolbar != null && !windowActionBar) toolbar.setTitle(title);
	}

	/** Called when the toolbar is tapped. */
	public void onToolbarClicked() {
	}

	public void setSubtitle(CharSequence subtitle) {
		ActionBar ab = getSupportActionBar();
		if (ab != null) ab.setSubtitle(subtitle);
	}

	private void setLogo(Drawable d) {
		if (toolbar != null && !windowActionBar) {
			toolbar.setLogo(d);
		} else if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setIcon(d);
		}
	}

	public void setIcon(int resId) {
		iconTarget = null;
		setLogo(resId == 0 ? null : getResources().getDrawable(resId));
	}

	/** Shows a remote avatar (round) as the toolbar icon. */
	public void setIcon(String url) {
		final int size = Utils.calculateDpToPixel(this, 36);
		iconTarget = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				if (iconTarget == this) setLogo(new BitmapDrawable(getResources(), bitmap));
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				if (iconTarget == this) setLogo(errorDrawable);
			}

			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
				if (iconTarget == this) setLogo(placeHolderDrawable);
			}
		};
		Constants.getPicasso(this).load(url).resize(size, size).centerCrop().transform(Constants.getTransformation())
				.placeholder(R.drawable.ic_drawer_single_user_chat).error(R.drawable.ic_drawer_single_user_chat).into(iconTarget);
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/** Shows an error message in a dialog; a newer error replaces one still showing. */
	public void showError(String message) {
		if (isFinishing()) return;
		if (errorDialog != null && errorDialog.isShowing()) errorDialog.dismiss();
		errorDialog = new AlertDialog.Builder(this).setTitle("Error").setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
		errorDialog.show();
	}

	/** Colours the toolbar (and status bar) with the colour group of the current title. */
	public void updateToolbarColor() {
		if (PrefManager.getInstance(this).isDisabledColorfulUsers()) return;
		MaterialColorGroup group = MaterialColorGroup.getGroup(String.valueOf(getTitle()));
		if (toolbar != null) {
			toolbar.setBackgroundResource(group.actionbar);
		} else if (getSupportActionBar() != null) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(group.actionbar)));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(group.statusbar));
		}
	}
}
