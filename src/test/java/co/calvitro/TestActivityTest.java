/*
 * Checks that TestActivity's content root is a LinearLayout whose first child is the toolbar and
 * whose second child is a TextView reading "Test screen".
 */
package co.calvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The test screen opens with its layout under its toolbar. */
public class TestActivityTest extends AppTestBase {

	@Test
	public void opensWithItsLayout() {
		TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
		LinearLayout root = (LinearLayout) ((android.view.ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertSame(a.findViewById(R.id.toolbar), root.getChildAt(0));
		assertEquals("Test screen", ((TextView) root.getChildAt(1)).getText().toString());
	}
}
