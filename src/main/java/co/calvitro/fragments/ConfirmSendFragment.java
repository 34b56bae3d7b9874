/*
 * Shows a yes/cancel confirmation dialog titled with the recipient's name, with a preview of the
 * image at imagePath. setData must run before the dialog is built, because onCreateDialog reads
 * name, imagePath and confirmedListener. The bitmap is decoded on a plain background thread, so
 * the dialog opens at once and the image appears once decoding ends.
 */
package co.calvitro.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.smartanuj.imageutils.ImageUtils;

public class ConfirmSendFragment extends DialogFragment {

	String name;
	String imagePath;
	View.OnClickListener confirmedListener;
	
	public ConfirmSendFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returning null leaves all content to onCreateDialog.
		return null;
	}
	
	public void setData(String name, String imagePath , View.OnClickListener confirmed){
		this.name = name;
		this.imagePath = imagePath;
		confirmedListener = confirmed;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).
		setTitle("To: "+name).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// The listener is given null as its View, so it must not rely on its argument.
				confirmedListener.onClick(null);
			}
		}).
		setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		final ImageView iv = new ImageView(getActivity());
		new Thread(){
			@Override
			public void run() {
				final Bitmap bit = ImageUtils.retrieveBitmap(imagePath);
				// post hands the bitmap back to the UI thread, the only thread allowed to touch
				// the ImageView.
				iv.post(new Runnable() {
					
					@Override
					public void run() {
						iv.setImageBitmap(bit);
					}
				});
			}
		}.start();
		b.setView(iv);
		
		return b.create();
	}
}
