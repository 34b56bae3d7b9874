package co.calvitro.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import co.calvitro.AppTestBase;
import co.calvitro.TestActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ListPopupTest extends AppTestBase {

	/** Shown without an anchor, a tap passes on the index of the item; a title row is no item. */
	@Test
	public void dialogListPassesItemIndexesAndSkipsTheTitle() {
		TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
		List<Integer> taps = new ArrayList<>();
		for (String title : new String[] { null, "Send Files" }) {
			ListPopup pop = new ListPopup(a);
			pop.addItem(-1, "Photo");
			pop.addItem(-1, "Video");
			pop.setTitle(title);
			pop.show(null, (parent, view, position, id) -> taps.add(position));
			ListView lv = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
			lv.performItemClick(null, 0, 0);
			lv.performItemClick(null, 1, 1);
		}
		assertEquals(Arrays.asList(0, 1, 0), taps);
	}

	/** Until one is picked, the color read is the one shown. */
	@Test
	public void colorPickerStartsWithTheColorItShows() {
		ColorPicker picker = new ColorPicker(app);
		assertEquals(0xff4caf50, picker.getSelectedColor());
	}
}
