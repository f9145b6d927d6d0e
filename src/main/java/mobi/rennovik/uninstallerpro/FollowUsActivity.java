/*
 * Shows a small panel, built entirely in code, that invites the user to follow the app on three
 * social networks. onCreate sets the view returned by getFollowLayout, which nests a see-through
 * full-screen container, a rounded dark box, a title and a row of three colored tiles. Each tile's
 * click handler opens a page through openURL, or through openTwitterProfile for the middle tile,
 * and then finishes the activity. openTwitterProfile prefers the native Twitter app and falls back
 * to the mobile web page when that app is missing or fails to start.
 */
package mobi.rennovik.uninstallerpro;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class FollowUsActivity extends Activity {

	private String FOLLOWTAG = "FollowUS";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(getFollowLayout(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private LinearLayout getFollowLayout(final Context c) {
		WindowManager wm = (WindowManager) c.getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		final int ScreenWidth = display.getWidth();
		final int ScreenHeight = display.getHeight();

		// All box sizes are in dp and go through dip2px, so the box keeps the same physical size
		// across screen densities; at density 1.5 the 288 by 177 dp box is 432 by 266 pixels.
		final int dialogWidth = dip2px(c, 288);
		final int dialogHeight = dip2px(c, 177);
		final int dialogWpadding = dip2px(c, 14);
		final int dialogTopPadding = dip2px(c, 22);
		final int dialogBottomPadding = dip2px(c, 8);
		final int buttonSize = dip2px(c, 70);
		final int buttonMargin = dip2px(c, 5);
		// These two are not converted here, because setTextSize below receives them together with
		// their own units.
		final int titleTextSize = 20;
		final int detailTextSize = 12;

		LinearLayout.LayoutParams LP_FF = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout.LayoutParams LP_FW = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams LP_WF = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		LinearLayout.LayoutParams LP_WW = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams LP_DIALOG = new LinearLayout.LayoutParams(
				dialogWidth, dialogHeight);
		LinearLayout.LayoutParams LP_BUTTON = new LinearLayout.LayoutParams(
				buttonSize, buttonSize);

		// Each of the three columns gets a third of the box's inner width by integer division; at
		// density 1.0 that is (288 - 2 * 14) / 3 = 86 pixels, wide enough for a 70 pixel tile.
		LinearLayout.LayoutParams LP_BUTTON_LAYOUT = new LinearLayout.LayoutParams(
				(dialogWidth - dialogWpadding * 2) / 3,
				LinearLayout.LayoutParams.FILL_PARENT);

		LinearLayout mainLayout = new LinearLayout(c);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setLayoutParams(LP_FF);
		// The alpha byte is zero, so the full-screen container is see-through and only the dialog
		// box shows.
		mainLayout.setBackgroundColor(0x00000001);
		mainLayout.setGravity(Gravity.CENTER);

		LinearLayout dialogLayout = new LinearLayout(c);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setLayoutParams(LP_DIALOG);
		dialogLayout.setGravity(Gravity.TOP);
		// setBackgroundDrawable is deprecated, which is why warnings are suppressed for this
		// method.
		dialogLayout.setBackgroundDrawable(getLayoutDrawable());
		dialogLayout.setPadding(dialogWpadding, dialogTopPadding, dialogWpadding, dialogBottomPadding);

		LinearLayout dialogButtonLayout = new LinearLayout(c);
		dialogButtonLayout.setOrientation(LinearLayout.HORIZONTAL);
		dialogButtonLayout.setLayoutParams(LP_FF);
		dialogButtonLayout.setWeightSum(1.0f);

		LinearLayout dialogButtonLayout1 = new LinearLayout(c);

		dialogButtonLayout1.setLayoutParams(LP_BUTTON_LAYOUT);
		dialogButtonLayout1.setGravity(Gravity.CENTER);

		LinearLayout dialogButtonLayout2 = new LinearLayout(c);
		dialogButtonLayout2.setLayoutParams(LP_BUTTON_LAYOUT);
		dialogButtonLayout2.setGravity(Gravity.CENTER);

		LinearLayout dialogButtonLayout3 = new LinearLayout(c);

		dialogButtonLayout3.setLayoutParams(LP_BUTTON_LAYOUT);
		dialogButtonLayout3.setGravity(Gravity.CENTER);

		LinearLayout facebookLayout = new LinearLayout(c);
		facebookLayout.setOrientation(LinearLayout.VERTICAL);
		facebookLayout.setLayoutParams(LP_BUTTON);
		facebookLayout.setBackgroundColor(0xff3D5D9A);
		facebookLayout.setGravity(Gravity.CENTER);
		facebookLayout.setWeightSum(1.0f);

		LinearLayout twitterLayout = new LinearLayout(c);
		twitterLayout.setOrientation(LinearLayout.VERTICAL);
		twitterLayout.setLayoutParams(LP_BUTTON);
		twitterLayout.setBackgroundColor(0xff238ACB);
		twitterLayout.setGravity(Gravity.CENTER);
		twitterLayout.setWeightSum(1.0f);

		LinearLayout plusLayout = new LinearLayout(c);
		plusLayout.setOrientation(LinearLayout.VERTICAL);
		plusLayout.setLayoutParams(LP_BUTTON);
		plusLayout.setBackgroundColor(0xffC22C0D);
		plusLayout.setGravity(Gravity.CENTER);
		plusLayout.setWeightSum(1.0f);

		ImageView facebookIcon = new ImageView(c);
		facebookIcon.setLayoutParams(LP_WW);
		facebookIcon.setBackgroundResource(R.drawable.facebook);

		ImageView twitterIcon = new ImageView(c);
		twitterIcon.setLayoutParams(LP_WW);
		twitterIcon.setBackgroundResource(R.drawable.twitter);

		ImageView plusIcon = new ImageView(c);
		plusIcon.setLayoutParams(LP_WW);
		plusIcon.setBackgroundResource(R.drawable.googleplus);

		TextView dialogTitleTV = new TextView(c);
		dialogTitleTV.setText("Follow us on SNS");
		// The title uses dip, so it ignores the user's font scale, while the tile labels below use
		// sp and follow it.
		dialogTitleTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
		dialogTitleTV.setTextColor(0xfffffffe);
		dialogTitleTV.setLayoutParams(LP_FW);
		dialogTitleTV.setGravity(Gravity.CENTER);

		TextView facebookTV = new TextView(c);
		facebookTV.setText("Facebook");
		facebookTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, detailTextSize);
		facebookTV.setTextColor(0xfffffffe);
		facebookTV.setLayoutParams(LP_WW);

		TextView twitterTV = new TextView(c);
		twitterTV.setText("Twitter");
		twitterTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, detailTextSize);
		twitterTV.setTextColor(0xfffffffe);
		twitterTV.setLayoutParams(LP_WW);

		TextView plusTV = new TextView(c);
		plusTV.setText("Google+");
		plusTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, detailTextSize);
		plusTV.setTextColor(0xfffffffe);
		plusTV.setLayoutParams(LP_WW);

		facebookLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// finish runs right after the launch so the panel is gone when the user comes
				// back; because openURL swallows errors, the panel also closes when nothing can
				// open the page.
				openURL(c, "http://m.facebook.com/exampleco");
				finish();
			}
		});

		twitterLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openTwitterProfile(c);
				finish();
			}
		});

		plusLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openURL(c, "https://plus.google.com/100000000000000000000");
				finish();
			}
		});

		// The icon sits above its label because each tile layout is vertical.
		facebookLayout.addView(facebookIcon);
		facebookLayout.addView(facebookTV);

		twitterLayout.addView(twitterIcon);
		twitterLayout.addView(twitterTV);

		plusLayout.addView(plusIcon);
		plusLayout.addView(plusTV);

		dialogButtonLayout1.addView(facebookLayout);
		dialogButtonLayout2.addView(twitterLayout);
		dialogButtonLayout3.addView(plusLayout);

		dialogButtonLayout.addView(dialogButtonLayout1);
		dialogButtonLayout.addView(dialogButtonLayout2);
		dialogButtonLayout.addView(dialogButtonLayout3);

		dialogLayout.addView(dialogTitleTV);
		dialogLayout.addView(dialogButtonLayout);

		mainLayout.addView(dialogLayout);
		return mainLayout;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before truncating: 14 dp at density 1.5 gives 21.0
	 * + 0.5 = 21.5, which becomes 21.
	 */
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	private Drawable getLayoutDrawable() {
		// Both gradient stops have the same color, so the fill is solid.
		GradientDrawable mDrawable = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
						0xff252525, 0xff252525 });

		// These bounds are replaced once the drawable becomes a view background, because the view
		// resizes its background to its own size.
		Rect mRect = new Rect(0, 0, 60, 30);
		// 设置矩形
		mDrawable.setShape(GradientDrawable.RECTANGLE);
		mDrawable.setBounds(mRect);
		// 设置矩形的圆角半径
		final float r = 8;
		// The eight values are an x and y radius for each of the four corners, in pixels rather
		// than dp.
		mDrawable.setCornerRadii(new float[] { r, r, r, r, r, r, r, r });
		// 设置描边宽度和颜色
		final int storke = 1;
		mDrawable.setStroke(storke, 0xff636363);

		return mDrawable;
	}

	public static void openTwitterProfile(final Context context) {
		try {
			// check to see if the Twitter app is even installed!
			final Intent intent = new Intent(Intent.ACTION_SEND);
			// The send intent only serves as a probe: listing the activities that can share plain
			// text shows whether the app's post screen is present, and the extra text is never
			// sent.
			intent.putExtra(Intent.EXTRA_TEXT, "this is a tweet");
			intent.setType("text/plain");
			final PackageManager packManager = context.getPackageManager();
			List<ResolveInfo> resolvedInfoList = packManager
					.queryIntentActivities(intent, 0);
			boolean resolved = false;
			final int len = resolvedInfoList.size();
			// Stops at the first activity whose class name matches, so a match anywhere in the
			// list counts.
			for (int i = 0; i < len; i++) {
				if ("com.twitter.android.PostActivity"
						.equals(resolvedInfoList.get(i).activityInfo.name)) {
					resolved = true;
					break;
				}
			}

			if (resolved) {
				// the Twitter app is installed, open the user's profile in the
				// Twitter app!
				final Intent openIntent = new Intent(Intent.ACTION_VIEW);
				// An explicit component is named, so if that class is absent startActivity throws
				// ActivityNotFoundException, and the catch falls through to the web page below.
				openIntent.setClassName("com.twitter.android",
						"com.twitter.android.ProfileActivity");
				openIntent.putExtra("screen_name", "EXAMPLE_CO");
				context.startActivity(openIntent);
				return;

			}
		} catch (ActivityNotFoundException e) {
			// ignore, go to the webpage
			Log.i("twitter", "no twitter native", e);
		}
		// the Twitter app isn't installed, open up the user's web page instead
		// (to prompt app install if desired)
		openURL(context, "https://mobile.twitter.com/EXAMPLE_CO");
	}

	private static void openURL(Context c, String url) {
		// Catching Throwable means any failure to launch, such as no app for the URL, only prints
		// a stack trace and returns.
		try {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			c.startActivity(it);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private boolean isTwitterInstalled() {
		return checkAppInstalled("com.android.vending");
	}

	/**
	 * Returns true unless getPackageInfo throws NameNotFoundException, which the package manager
	 * does when no package by that name is installed.
	 */
	private boolean checkAppInstalled(String packName) {
		boolean b = true;
		PackageManager packageManager = getPackageManager(); // 获取packagemanager
		try {
			packageManager.getPackageInfo(packName, 0);

		} catch (PackageManager.NameNotFoundException e) {
			b = false;
		}

		return b;
	}

}
