/*
 * Robolectric tests that drive both widget providers the way a host would. Each test writes one
 * widget's keys into PREF_SETTINGS and sends ACTION_APPWIDGET_UPDATE or ACTION_APPWIDGET_DELETED
 * to that widget's provider. It then inspects the views the shadow manager holds for that widget.
 * Between them they cover text placement, colour and size, the alarm and cat icons, and the masked
 * background's size and margin. They also cover the maximum width, the tap's intent, per-widget
 * deletion and the decode sample size.
 */
package tc.engsoft.catmemo_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatMemoAppWidgetProviderTest {
	final Application context = RuntimeEnvironment.getApplication();
	final AppWidgetManager manager = AppWidgetManager.getInstance(context);
	/**
	 * The same preferences file the settings screen writes, so the values stored here are the ones
	 * the providers read.
	 */
	final SharedPreferences settings = context.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);

	/** Stores a placed widget's settings (suffix, value, ...), then sends the host's update for it. */
	View update(int id, Object... suffixesAndValues) {
		SharedPreferences.Editor editor = settings.edit();
		for (int i = 0; i < suffixesAndValues.length; i += 2) {
			String key = "WIDGETID" + id + suffixesAndValues[i];
			Object value = suffixesAndValues[i + 1];
			if (value instanceof String) {
				editor.putString(key, (String) value);
			} else if (value instanceof Boolean) {
				editor.putBoolean(key, (Boolean) value);
			} else {
				editor.putInt(key, (Integer) value);
			}
		}
		// Committed before the update so the provider reads these values.
		editor.commit();
		// Delivered through onReceive with an EXTRA_APPWIDGET_IDS array, as a host broadcast would
		// be, so the framework's routing to onUpdate is exercised too.
		shadowOf(manager).getAppWidgetProviderFor(id).onReceive(context,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		return shadowOf(manager).getViewFor(id);
	}

	/**
	 * Expects the background view's drawable to be a BitmapDrawable and returns the bitmap the
	 * provider composed for it; any other drawable throws ClassCastException.
	 */
	static Bitmap background(View view) {
		return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.BackgroundimageView)).getDrawable()).getBitmap();
	}

	/** Places a widget, checks that it shows its memo, and returns the intent that a tap on it starts. */
	Intent assertShowsMemoAndTap(Class<? extends AppWidgetProvider> provider, int layout, int root, Class<?> config, int width, int height) {
		int id = shadowOf(manager).createWidget(provider, layout);
		View view = update(id, "TEXT", "buy milk", "TEXTCOLOR", Color.BLUE, "TEXTSIZE", 20, "ALARMSET", true);

		TextView text = view.findViewById(R.id.TexttextView);
		assertEquals("buy milk", text.getText().toString());
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals(View.INVISIBLE, view.findViewById(R.id.TexttextView2).getVisibility());
		assertEquals(Color.BLUE, text.getCurrentTextColor());
		assertEquals(20f, text.getTextSize(), 0.01f);
		assertEquals(View.VISIBLE, view.findViewById(R.id.alarmImageView).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.FrontimageView).getVisibility());
		assertTrue(((ImageView) view.findViewById(R.id.FrontimageView)).getDrawable() != null);
		Bitmap background = background(view);
		assertEquals(width, background.getWidth());
		assertEquals(height, background.getHeight());

		// The click fires the pending intent set on the layout's root, which the shadow context
		// records as a started activity.
		view.findViewById(root).performClick();
		Intent started = shadowOf(context).getNextStartedActivity();
		assertEquals(config.getName(), started.getComponent().getClassName());
		// The -1 default makes a missing id extra fail rather than match.
		assertEquals(id, started.getIntExtra("EXTRA_APPWIDGET_ID", -1));
		return started;
	}

	@Test
	public void widget4x4ShowsItsMemoAndATapOpensItsConfig() {
		Intent started = assertShowsMemoAndTap(CatMemoAppWidgetProvider_4x4.class, R.layout.widget4x4, R.id.widget4x4relativelayout, CatMemoConfig_s.class, 256, 256);
		// Only the 4x4 tap is checked for the size extra; the 5x2 case ignores its return value.
		assertEquals(4, started.getIntExtra("EXTRA_APPWIDGET_SIZE", -1));
	}

	@Test
	public void widget5x2ShowsItsMemoAndATapOpensItsConfig() {
		assertShowsMemoAndTap(CatMemoAppWidgetProvider_5x2.class, R.layout.widget5x2, R.id.widget5x2relativelayout, CatMemoConfig_5x2.class, 200, 80);
	}

	@Test
	public void deletingAWidgetClearsOnlyItsSettings() {
		// Two widgets of one provider, so the delete can be shown to leave the other's keys alone.
		int[] ids = shadowOf(manager).createWidgets(CatMemoAppWidgetProvider_4x4.class, R.layout.widget4x4, 2);
		update(ids[0], "TEXT", "gone", "MARGIN", 2, "CENTRAL", true);
		update(ids[1], "TEXT", "kept");

		// Sends the singular EXTRA_APPWIDGET_ID; AppWidgetProvider turns it into an onDeleted call
		// for that one id.
		shadowOf(manager).getAppWidgetProviderFor(ids[0]).onReceive(context,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));

		assertFalse(settings.contains("WIDGETID" + ids[0] + "TEXT"));
		assertFalse(settings.contains("WIDGETID" + ids[0] + "MARGIN"));
		assertFalse(settings.contains("WIDGETID" + ids[0] + "CENTRAL"));
		assertEquals("kept", settings.getString("WIDGETID" + ids[1] + "TEXT", null));
	}

	@Test
	public void centralPicksTheCentredTextAndCatIconZeroHidesTheCat() {
		int id = shadowOf(manager).createWidget(CatMemoAppWidgetProvider_5x2.class, R.layout.widget5x2);
		// ALARMSET is not set here, so the alarm icon must stay invisible alongside the hidden
		// cat.
		View view = update(id, "TEXT", "centred", "CENTRAL", true, "CATICON", 0);

		assertEquals(View.INVISIBLE, view.findViewById(R.id.TexttextView).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.TexttextView2).getVisibility());
		assertEquals("centred", ((TextView) view.findViewById(R.id.TexttextView2)).getText().toString());
		assertEquals(View.GONE, view.findViewById(R.id.FrontimageView).getVisibility());
		assertEquals(View.INVISIBLE, view.findViewById(R.id.alarmImageView).getVisibility());
	}

	@Test
	public void marginPicksTheMaskAndThePictureShowsOnlyInsideIt() {
		int id = shadowOf(manager).createWidget(CatMemoAppWidgetProvider_4x4.class, R.layout.widget4x4);
		// mask_p3_s leaves a 24 px transparent margin, mask_p4_s one of 32 px.
		Bitmap p3 = background(update(id, "MARGIN", 3));
		assertEquals(0, Color.alpha(p3.getPixel(20, 20)));
		assertEquals(Color.parseColor("#FFF3B0"), p3.getPixel(28, 28));
		assertEquals(Color.parseColor("#FFF3B0"), p3.getPixel(128, 128));

		// A value outside 1 to 3 takes mask_p4_s.
		Bitmap p4 = background(update(id, "MARGIN", 0));
		// With the 32 px margin, (28, 28) is now transparent and (36, 36) is the first point
		// checked inside.
		assertEquals(0, Color.alpha(p4.getPixel(28, 28)));
		assertEquals(Color.parseColor("#FFF3B0"), p4.getPixel(36, 36));
	}

	@Test
	public void maxWidthComesFromTheOptionsOrElseTheWidgetInfo() {
		int id = shadowOf(manager).createWidget(CatMemoAppWidgetProvider_4x4.class, R.layout.widget4x4);
		// Without widget info no max width is set.
		assertEquals(Integer.MAX_VALUE, ((ImageView) shadowOf(manager).getViewFor(id).findViewById(R.id.BackgroundimageView)).getMaxWidth());

		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(context, CatMemoAppWidgetProvider_4x4.class);
		info.minWidth = 250;
		shadowOf(manager).putWidgetInfo(id, info);
		// Calls updateAppWidget directly rather than through onReceive. With only widget info
		// present, info.minWidth (250) becomes the maximum width.
		CatMemoAppWidgetProvider_4x4.updateAppWidget(context, manager, id);
		assertEquals(250, ((ImageView) shadowOf(manager).getViewFor(id).findViewById(R.id.BackgroundimageView)).getMaxWidth());

		Bundle options = new Bundle();
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
		manager.updateAppWidgetOptions(id, options);
		// Once the options carry OPTION_APPWIDGET_MIN_WIDTH (300), that value wins over
		// info.minWidth.
		CatMemoAppWidgetProvider_4x4.updateAppWidget(context, manager, id);
		assertEquals(300, ((ImageView) shadowOf(manager).getViewFor(id).findViewById(R.id.BackgroundimageView)).getMaxWidth());
	}

	@Test
	public void sampleSizeNeverEnlargesNorDecodesBelowTheRequest() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = 1024;
		options.outHeight = 1024;
		// From 1024 px to 256 px the expected factor is 2, giving a 512 px decode, not 4, which
		// would land exactly on 256.
		assertEquals(2, CatMemoAppWidgetProvider_4x4.calculateInSampleSize(options, 256, 256));
		options.outWidth = 960;
		options.outHeight = 385;
		// 960×385 to 192×77 expects 4, giving 240×96; a factor of 8 would give 120 px wide, below
		// the request.
		assertEquals(4, CatMemoAppWidgetProvider_5x2.calculateInSampleSize(options, 192, 77));
		options.outWidth = 100;
		options.outHeight = 40;
		// A source already smaller than the request gets 1, so it is never scaled up.
		assertEquals(1, CatMemoAppWidgetProvider_5x2.calculateInSampleSize(options, 192, 77));
	}
}
