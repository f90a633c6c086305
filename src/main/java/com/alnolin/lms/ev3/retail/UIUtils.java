package com.alnolin.lms.ev3.retail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alnolin.lms.ev3.comm.android.R;

import java.text.DecimalFormat;

/**
 * Utility methods used for user interface
 *
 */
public class UIUtils {
	
	public static final String TAG = UIUtils.class.getName(); 

	private static final int SCREENS_PASSKEY_2_CONNECT_HEIGHT_PIXELS = 752;
	
	public static final String LEGO_GRAY_TEXT_COLOR_HEX = "#676767";
	
	public static final String SCREENS_CONNECT = "screens_connect";
	
	private static int screensConnectResId = -1;
	
	public static final String SCREENS_PASSKEY = "screens_passkey";
	
	private static int screensPasskeyResId = -1;
	
	private static View overlayAssistView;

    /**
     * Method that returns screen size
     *
     * @param activity  Activity that is taking the call
     * @return      Return a JSON string with String properties "width", "height", "diagonal" (unit=inches),
     * 		"widthdpi", "heightdpi", "densitydpi" , "density" , "scaleddensity"
     *
     */
    public static String getScreenSize(Activity activity) {

        // Density figures come from the default display's metrics; the pixel counts come from
        // getScreenPixels, which can include system bars that these metrics leave out.
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        Point screenPixels = getScreenPixels(activity);

        // Diagonal in inches from pixels over dpi on each axis, e.g. 1080x1920 at 480 dpi gives
        // 2.25 and 4.0, so sqrt(21.06) is about 4.59.
        double diagonalInch = Math.sqrt(
                Math.pow(screenPixels.x/dm.xdpi, 2) +
                Math.pow(screenPixels.y/dm.ydpi, 2));

        // This pattern prints one digit after the point and no leading zero, e.g. 4.59 becomes
        // "4.6" and 0.5 becomes ".5".
        DecimalFormat twoDecimals = new DecimalFormat("##.0");

        StringBuilder sb = new StringBuilder();
        // Every value, numbers included, is written as a quoted JSON string.
        sb.append("{");
        sb.append("\"width\": ").append("\"").append(screenPixels.x).append("\"");
        sb.append(", ").append("\"height\": ").append("\"").append(screenPixels.y).append("\"");
        sb.append(", ").append("\"diagonal\": ").append("\"").append(twoDecimals.format(diagonalInch)).append("\"");
        sb.append(", ").append("\"widthdpi\": ").append("\"").append((twoDecimals.format(dm.xdpi))).append("\"");
        sb.append(", ").append("\"heightdpi\": ").append("\"").append((twoDecimals.format(dm.ydpi))).append("\"");
        sb.append(", ").append("\"densitydpi\": ").append("\"").append(dm.densityDpi).append("\"");
        sb.append(", ").append("\"density\": ").append("\"").append(dm.density).append("\"");
        sb.append(", ").append("\"scaleddensity\": ").append("\"").append(dm.scaledDensity).append("\"");
        sb.append("}");

        return sb.toString();
    }

    /**
     * Method for getting the size of the physical screen in pixels
     *
     * @param activity  Activity that is calling this in order to get WindowManager
     * @return          Return the width and height;
     * 					@x	the width of all pixels on the screen
     * 					@y  the height of all pixels on the screen
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static Point getScreenPixels(Activity activity) {
        // Stays null unless getRealSize succeeds; the fallback below then builds the result from
        // the width and height held at that point.
        Point p = null;
        int widthPixels = 0;
        int heightPixels = 0;

        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // Metrics sizes can leave out system decorations such as the navigation bar; they are kept
        // as the fallback.
        widthPixels = dm.widthPixels;
        heightPixels = dm.heightPixels;

        // API 14 to 16 have no public call for the raw size, so it is reached by reflection; any
        // failure is swallowed and the values already held are kept.
        if (android.os.Build.VERSION.SDK_INT >= 14 && android.os.Build.VERSION.SDK_INT < 17) {
            try {
                widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        }
        // From API 17 the full display size comes from getRealSize; if that call fails, the width
        // and height above are used.
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                p = realSize;
            } catch (Exception ignored) {
            }
        }

        if (p == null) {
            p = new Point(widthPixels, heightPixels);
        }
        return p;
    }

    /**
     *
     * Launch a progress bar dialog that can be canceled and dismissed by using the CANCEL button.
     *
	 * @param activity It needs to know which activity that launched it
	 * @param title The title that will show in the progress bar
	 * @param message The message that will show in the progress bar
	 * @param cancelButtonDescription The description of the CANCEL button
	 * @param progressStart Not used; the progress always starts at 0
	 * @param maxSeconds The maximum progress value of the progress bar
	 * @param indeterminate Whether the progress bar is indeterminate
	 * @param onDismissListener The behavior of this onDismiss method will determine what should happen when dialog is dismissed
	 * @param onClickListener The behavior of this onClick method will determine what should happen when the "cancel" button is pressed
	 *
	 * @return The ProgressDialog object will be returned
	 */
	public static ProgressDialog launchBarDialog(Activity activity, String title, String message,
													String cancelButtonDescription, int progressStart, int maxSeconds,
													boolean indeterminate,
													OnDismissListener onDismissListener,
													OnClickListener onClickListener) {

		new Handler();

	    // The back button cancels the dialog but touches outside it do not; a cancel also
	    // dismisses it, so onDismissListener runs for every close.
	    ProgressDialog barProgressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_LIGHT);
	    barProgressDialog.setCancelable(true);
	    barProgressDialog.setCanceledOnTouchOutside(false);
	    barProgressDialog.setTitle(title);
	    barProgressDialog.setMessage(message);
	    barProgressDialog.setIndeterminate(indeterminate);
	    barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	    // Progress always starts at 0; progressStart is not read.
	    barProgressDialog.setProgress(0);
	    barProgressDialog.setMax(maxSeconds);
	    // The negative button runs onClickListener and also dismisses the dialog, which then fires
	    // onDismissListener.
	    barProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonDescription, onClickListener);
	    barProgressDialog.setOnDismissListener(onDismissListener);

	    barProgressDialog.show();

	    return barProgressDialog;
	}

	/**
	 * Adds a window over the activity with the title and two text-and-image steps; the static field
	 * keeps only the latest view, so pair each call with removeAssistingSteps.
	 */
	public static View showAssistingSteps(Activity activity, String title, String iconizedSection1, String iconizedSection2) {
		Log.d(TAG, "showAssistingSteps - enter");
		OnDismissListener onDismissListener = new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d(TAG, "showAssistingSteps being dismissed");
			}
		};

		// Create linear layout
		LinearLayout verticalLayout = new LinearLayout(activity);
		verticalLayout.setOrientation(LinearLayout.VERTICAL);
		verticalLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
		verticalLayout.setGravity(Gravity.CENTER);

		// Determine screen size
		Point size = getScreenPixels(activity);
		DisplayMetrics dm = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	// Side padding is an eighth of the full width, e.g. 1080 px gives 135 px on each side.
    	int leftRightPadding = size.x / 8;
    	// Scale relative to a 752 px tall screen, e.g. 1920 px gives about 2.55; images are scaled
    	// by the same factor.
    	double screenScale = size.y / (double) SCREENS_PASSKEY_2_CONNECT_HEIGHT_PIXELS;
    	// Truncated to an int, e.g. 16 * 2.55 gives 40; setTextSize reads it as sp.
    	final int baseTextSize = (int) (16.0d * screenScale);

		TextView titleTextView = new TextView(activity);
		// The title is parsed as HTML, so markup in it is interpreted.
		titleTextView.setText(Html.fromHtml("<h4>" + title + "</h4>"));
		titleTextView.setTextColor(Color.parseColor(LEGO_GRAY_TEXT_COLOR_HEX));
		titleTextView.setPadding(leftRightPadding, 0, leftRightPadding, 0);
		titleTextView.setTextSize(baseTextSize);
		verticalLayout.addView(titleTextView);

		// Resource ids are resolved once and cached in static fields.
		if (screensConnectResId == -1) {
			screensConnectResId = R.drawable.screens_connect;
		}

		if (screensPasskeyResId == -1) {
			screensPasskeyResId = R.drawable.screens_passkey;
		}

		verticalLayout.addView(getTextView(activity, iconizedSection1, screensConnectResId, screenScale, leftRightPadding, baseTextSize));
		verticalLayout.addView(getTextView(activity, iconizedSection2, screensPasskeyResId, screenScale, leftRightPadding, baseTextSize));

		overlayAssistView = verticalLayout;

		if (overlayAssistView != null) {
			// This constructor gives the overlay window MATCH_PARENT width and height. It is an
			// application window, which needs no overlay permission.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_APPLICATION);

			WindowManager wm = (WindowManager) activity.getSystemService(Service.WINDOW_SERVICE);

			wm.addView(overlayAssistView, params);
			Log.d(TAG, "showAssistingSteps - view added");
		} else {
			Log.e(TAG, "showAssistingSteps - Unable to add view - overlayAssistView is null");
		}

		return overlayAssistView;
	}

	/**
	 * Gets the resource id from the name, defType and package name.
	 * 
	 * @param activity The current activity
	 * @param name The name of the the resource, i.e "screens_connect"
	 * @param clazz The class of the R.drawable.* or R.string.*
	 * @return The int you normally obtain from activity.getResources().getIdentifier(...)
	 */
	public static int getResourceIdUnityWorkaround(Activity activity, String name, Class<?> clazz) {
		// defType is the simple name of the class passed, e.g. R.drawable.class gives "drawable".
		Resources resources = activity.getResources();
		String defPackage = activity.getPackageName();
		String defType = clazz.getSimpleName();

		int identifier = resources.getIdentifier(name, defType, defPackage);

		Log.d(TAG, "Got identifier '" + identifier + "' for name: '" + name + "', defPackage: '" + defPackage + "', defType: '" + defType + "'");
		// getIdentifier returns 0 when nothing matches; callers receive that 0 as well, after the
		// warning.
		if (identifier == 0) {
			Log.w(TAG, "Did not find resource '" + name + "' as '" + defType + "' resource type in package '" + defPackage + "'");
		}

		return identifier;
	}

	private static TextView getTextView(final Activity activity, String section, int resId, final double scale, final int leftRightPadding, final int baseTextSize) {
    	
    	// A getter is made for each call, so the images use this call's activity and scale.
	        ImageGetter getter = new ImageGetter() {
	
				@Override
				public Drawable getDrawable(String source) {
					// The img source is the decimal resource id written by getHtmlText.
					Drawable d = activity.getResources().getDrawable(Integer.parseInt(source));
					if (d != null) {
						int width = d.getIntrinsicWidth();
						int height = d.getIntrinsicHeight();
						int scaledWidth = (int) (d.getIntrinsicWidth() * scale);
						int scaledHeight = (int) (d.getIntrinsicHeight() * scale);
						Log.d(TAG, "Scale: " + scale + " --- Orig img width,height = (" + width + ", " + height + ") <---> Scaled width,height = (" + scaledWidth + ", " + scaledHeight + ")");
		                // The image span sizes itself from these bounds, e.g. a 200x100 drawable
		                // at scale 2.55 becomes 510x255.
		                d.setBounds(0, 0, scaledWidth, scaledHeight);
					}
					return d;
				}
			};
		

		TextView sectionView = new TextView(activity);
		sectionView.setTextSize(baseTextSize);
		sectionView.setPadding(leftRightPadding, 0, leftRightPadding, 0);
		sectionView.setTextColor(Color.parseColor(LEGO_GRAY_TEXT_COLOR_HEX));
		sectionView.setText(Html.fromHtml(getHtmlText(section, resId).toString(), getter, null));
		sectionView.setGravity(Gravity.CENTER_VERTICAL);
		
		return sectionView;
	}

	/**
	 * Builds the step text, a line break, an image whose source is the resource id, and another
	 * line break; the step text is parsed as HTML too.
	 */
	private static CharSequence getHtmlText(String stepText, int stepResId) {
		StringBuilder htmlBuilder = new StringBuilder();
		htmlBuilder.append(stepText);
		htmlBuilder.append("<br />");
		htmlBuilder.append("<img src=\"").append(stepResId).append("\" />");
		htmlBuilder.append("<br />");

		return htmlBuilder.toString();
	}

	public static void removeAssistingSteps(Activity activity) {
		// Does nothing when no overlay is stored; clearing the field makes repeated calls
		// harmless.
		if (overlayAssistView != null) {
			WindowManager wm = (WindowManager) activity.getSystemService(Service.WINDOW_SERVICE);
			wm.removeView(overlayAssistView);
			overlayAssistView = null;
		}
	}
}
