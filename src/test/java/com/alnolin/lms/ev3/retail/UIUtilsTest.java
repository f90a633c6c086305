/*
 * Checks UIUtils helpers inside a started TPAUnityActivity: the screen size JSON built from the
 * display's metrics, the progress bar dialog and its cancel button, the overlay of assisting steps
 * added to the window manager, and the lookup of resource ids by name. Window and display state is
 * read back through Robolectric shadows, and TestSupport.reset after each test clears UIUtils'
 * static overlay so the next test starts without one.
 */
package com.alnolin.lms.ev3.retail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Display;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolin.lms.ev3.comm.android.R;
import com.obnefen.ev3.TestSupport;
import com.obnefen.tpa.unity.TPAUnityActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UIUtilsTest {

	private Activity activity;

	@Before
	public void startApp() {
		activity = Robolectric.buildActivity(TPAUnityActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		TestSupport.reset();
	}

	/**
	 * The activity's window manager is a shadowed WindowManagerImpl whose views list shows which
	 * overlays are currently added.
	 */
	private ShadowWindowManagerImpl windows() {
		return (ShadowWindowManagerImpl) Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
	}

	@Test
	public void screenSizeIsTheDisplaysInJson() throws Exception {
		// All seven display values are set so each JSON key has a known source; 480 dpi both ways
		// makes the diagonal easy to check.
		Display display = activity.getWindowManager().getDefaultDisplay();
		ShadowDisplay shadow = shadowOf(display);
		shadow.setRealWidth(1080);
		shadow.setRealHeight(1920);
		shadow.setXdpi(480);
		shadow.setYdpi(480);
		shadow.setDensityDpi(480);
		shadow.setDensity(3);

		JSONObject size = new JSONObject(UIUtils.getScreenSize(activity));

		// Every value comes back as a string, so the floats read 480.0 and 3.0 while densitydpi
		// reads 480.
		assertEquals("1080", size.getString("width"));
		assertEquals("1920", size.getString("height"));
		// Width 1080 / 480 = 2.25 in and height 1920 / 480 = 4.0 in give √(5.0625 + 16) ≈ 4.589
		// in, shown to one decimal as 4.6.
		assertEquals("4.6", size.getString("diagonal"));
		assertEquals("480.0", size.getString("widthdpi"));
		assertEquals("480.0", size.getString("heightdpi"));
		assertEquals("480", size.getString("densitydpi"));
		assertEquals("3.0", size.getString("density"));
	}

	@Test
	public void barDialogShowsAndItsCancelButtonRunsBothListeners() {
		final List<String> heard = new ArrayList<String>();
		// The test only checks that 30 becomes the bar's maximum and that progress starts at 0.
		ProgressDialog dialog = UIUtils.launchBarDialog(activity, "Downloading", "Please wait", "Cancel", 5, 30, false,
				d -> heard.add("dismissed"), (DialogInterface d, int which) -> heard.add("clicked"));

		assertTrue(dialog.isShowing());
		ShadowAlertDialog shadow = Shadow.extract(dialog);
		assertEquals("Downloading", shadow.getTitle().toString());
		assertEquals("Please wait", shadow.getMessage().toString());
		assertEquals(30, dialog.getMax());
		assertEquals(0, dialog.getProgress());

		// The negative button carries the Cancel text; clicking runs the click listener first and
		// the dismiss listener after, once the looper is idled.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("clicked", "dismissed"), heard);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void assistingStepsAreAnOverlayWithTitleStepsAndImages() {
		// The overlay is a LinearLayout with a title row followed by one row per step.
		LinearLayout overlay = (LinearLayout) UIUtils.showAssistingSteps(activity, "How to connect", "Turn on", "Enter 1234");

		assertTrue(windows().getViews().contains(overlay));
		assertEquals(3, overlay.getChildCount());
		assertEquals("How to connect", ((TextView) overlay.getChildAt(0)).getText().toString().trim());
		for (int i = 1; i < 3; i++) {
			// Each step's text starts with the step and holds exactly one ImageSpan whose source
			// is the drawable id as text, screens_connect for the first and screens_passkey for
			// the second.
			Spanned step = (Spanned) ((TextView) overlay.getChildAt(i)).getText();
			assertTrue(step.toString().startsWith(i == 1 ? "Turn on" : "Enter 1234"));
			ImageSpan[] images = step.getSpans(0, step.length(), ImageSpan.class);
			assertEquals(1, images.length);
			assertEquals(String.valueOf(i == 1 ? R.drawable.screens_connect : R.drawable.screens_passkey), images[0].getSource());
		}

		// Removing the overlay takes it out of the activity's window manager.
		UIUtils.removeAssistingSteps(activity);
		assertFalse(windows().getViews().contains(overlay));

		// Shown again from a new activity on a screen twice as tall, the images are twice as big.
		int height = imageHeight(overlay);
		activity = Robolectric.buildActivity(TPAUnityActivity.class).setup().get();
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getRealSize(size);
		// Only the real height is doubled; the images scale with it, within 1 px of rounding.
		shadowOf(display).setRealHeight(2 * size.y);
		assertEquals(2 * height, imageHeight((LinearLayout) UIUtils.showAssistingSteps(activity, "How to connect", "Turn on", "Enter 1234")), 1);
	}

	/**
	 * Pixel height of the first step's image, taken from its drawable's bounds.
	 */
	private static int imageHeight(LinearLayout overlay) {
		Spanned step = (Spanned) ((TextView) overlay.getChildAt(1)).getText();
		return step.getSpans(0, step.length(), ImageSpan.class)[0].getDrawable().getBounds().height();
	}

	@Test
	public void resourceIdsAreFoundByNameOrZero() {
		// The name is looked up in the given R class; an unknown name gives 0 rather than an
		// exception.
		assertEquals(R.drawable.screens_connect, UIUtils.getResourceIdUnityWorkaround(activity, "screens_connect", R.drawable.class));
		assertEquals(0, UIUtils.getResourceIdUnityWorkaround(activity, "no_such_image", R.drawable.class));
	}
}
