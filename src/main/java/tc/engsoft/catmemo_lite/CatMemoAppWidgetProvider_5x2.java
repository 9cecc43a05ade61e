/*
 * Shows the memo on the 5x2 widget size, reading the same per-widget "PREF_SETTINGS" keys as the
 * 4x4 provider. It differs in the config activity, the action and URI scheme, the "_5x2" resource
 * names and a 192x77 decode target. onUpdate calls updateAppWidget per id, which decodes the
 * background, combines it with a margin mask, caps the view widths and publishes a full
 * RemoteViews. onDeleted clears that id's keys. Every method reads preferences through the shared
 * static field only after assigning it.
 */
package tc.engsoft.catmemo_lite;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.arkadygamza.maskingbitmaps.MaskedDrawablePorterDuffSrcIn;

public class CatMemoAppWidgetProvider_5x2 extends AppWidgetProvider {
	//App更新情報URL//
	static String AppUpdateURL = "http://memo-app-news.example/2018/07/recent-updates2.html";
	/**
	 * Action for this size's click intents, kept separate from the 4x4 string.
	 */
	public static String CATMEMO_WIDGET_CLICK = "tc.engsoft.catmemo_lite.CATMEMO_WIDGET_CLICK_5X2";
	/**
	 * Reassigned on every entry point before use, so the order in which the system calls the
	 * methods does not matter.
	 */
	static SharedPreferences settings;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// The key list matches every suffix read in updateAppWidget. A key added there without
		// being removed here stays stored after the widget is removed.
		settings = context.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);
		for (int appWidgetId : appWidgetIds) {
			SharedPreferences.Editor editor = settings.edit();

			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "TEXT");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "VIBRATE");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "HEADERCOLOR");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "BACKCOLOR");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "ALARMSET");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "ALARMDATE");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "ALARMTIME");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "ALARMSOUND");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "ALARMVIBRATE");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "CATICON");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "CATICONID");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "TEXTCOLOR");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "TEXTSIZE");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "BACKGROUND");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "BACKGROUNDID");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "MARGIN");
			editor.remove("WIDGETID" + Integer.toString(appWidgetId) + "CENTRAL");
			// Synchronous commit, once per deleted id.
			editor.commit();
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Intent configIntent = new Intent(context, CatMemoConfig_5x2.class);
			configIntent.setAction(CATMEMO_WIDGET_CLICK);
			configIntent.putExtra("EXTRA_APPWIDGET_ID", appWidgetId);
			// The id in the data URI keeps each widget's PendingIntent separate despite the shared
			// request code 0. Unlike the 4x4 intent, no size extra is added.
			Uri data = Uri.withAppendedPath(Uri.parse("ENGSOFTLITE5X2://widget/id/"), String.valueOf(appWidgetId));
			configIntent.setData(data);

			PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget5x2);
			views.setOnClickPendingIntent(R.id.widget5x2relativelayout, configPendingIntent);
			// Does the actual view building and publishing for this id.
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	/**
	 * The views given to appWidgetManager replace earlier ones entirely, so every property below
	 * is re-applied on each call, even when unchanged.
	 */
	public static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId){
		Intent intent = new Intent(context, CatMemoConfig_5x2.class);
		intent.setAction(CATMEMO_WIDGET_CLICK);
		intent.putExtra("EXTRA_APPWIDGET_ID", appWidgetId);
		Uri data = Uri.withAppendedPath(Uri.parse("ENGSOFTLITE5X2://widget/id/"), String.valueOf(appWidgetId));
		intent.setData(data);

		settings = context.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget5x2);
		views.setOnClickPendingIntent(R.id.widget5x2relativelayout, pendingIntent);

		// Same text, colour and size on both text views; the CENTRAL flag below decides which one
		// is visible.
		views.setTextViewText(R.id.TexttextView, settings.getString("WIDGETID" + Integer.toString(appWidgetId) + "TEXT", ""));
		views.setTextColor(R.id.TexttextView, settings.getInt("WIDGETID" + Integer.toString(appWidgetId) + "TEXTCOLOR", Color.BLACK));

		views.setTextViewText(R.id.TexttextView2, settings.getString("WIDGETID" + Integer.toString(appWidgetId) + "TEXT", ""));
		views.setTextColor(R.id.TexttextView2, settings.getInt("WIDGETID" + Integer.toString(appWidgetId) + "TEXTCOLOR", Color.BLACK));

		// Only an ALARMSET of true shows the alarm icon. Otherwise it is made INVISIBLE, which
		// keeps the layout stable.
		if(settings.getBoolean("WIDGETID" + Integer.toString(appWidgetId) + "ALARMSET", false) == false){
			views.setViewVisibility(R.id.alarmImageView, View.INVISIBLE);
		} else {
			views.setViewVisibility(R.id.alarmImageView, View.VISIBLE);
		}

		if(settings.getBoolean("WIDGETID" + Integer.toString(appWidgetId) + "CENTRAL", false) == false){
			views.setViewVisibility(R.id.TexttextView, View.VISIBLE);
			views.setViewVisibility(R.id.TexttextView2, View.INVISIBLE);
		} else {
			views.setViewVisibility(R.id.TexttextView, View.INVISIBLE);
			views.setViewVisibility(R.id.TexttextView2, View.VISIBLE);
		}

		// An absent CATICON counts as 1 and shows the icon, while 0 hides it with GONE. The icon
		// name defaults to "cat1".
		if (settings.getInt("WIDGETID" + Integer.toString(appWidgetId) + "CATICON", 1) == 0) {
			views.setViewVisibility(R.id.FrontimageView, View.GONE);
		} else {
			String catnum = settings.getString("WIDGETID" + Integer.toString(appWidgetId) + "CATICONID", "cat1");
			int catid = context.getResources().getIdentifier(catnum, "drawable", context.getPackageName());
			views.setImageViewResource(R.id.FrontimageView, catid);
			views.setViewVisibility(R.id.FrontimageView, View.VISIBLE);
		}

		// Size is in sp, 12 when unset.
		views.setTextViewTextSize(R.id.TexttextView, TypedValue.COMPLEX_UNIT_SP, settings.getInt("WIDGETID" + Integer.toString(appWidgetId) + "TEXTSIZE", 12));
		views.setTextViewTextSize(R.id.TexttextView2, TypedValue.COMPLEX_UNIT_SP, settings.getInt("WIDGETID" + Integer.toString(appWidgetId) + "TEXTSIZE", 12));

		MaskedDrawablePorterDuffSrcIn maskedDrawable = new MaskedDrawablePorterDuffSrcIn();

		//背景//
		String bgnum = settings.getString("WIDGETID" + Integer.toString(appWidgetId) + "BACKGROUNDID", "background1")+"_5x2";
		int backgroundid = context.getResources().getIdentifier(bgnum, "drawable", context.getPackageName());

		// The 192x77 target keeps the decoded size near this widget's wide, short shape.
		Bitmap backImg = decodeSampledBitmapFromResource(context.getResources(), backgroundid, 192, 77);

		maskedDrawable.setPictureBitmap(backImg);

		//マージン調整//
		int margin = settings.getInt("WIDGETID" + Integer.toString(appWidgetId) + "MARGIN", 1);
		if(margin == 1){
			int maskid = context.getResources().getIdentifier("mask_p1_5x2", "drawable", context.getPackageName());
			Bitmap maskImg = decodeSampledBitmapFromResource(context.getResources(), maskid, 192, 77);
			maskedDrawable.setMaskBitmap(maskImg);
			// The masked drawable is rasterised because RemoteViews accepts a bitmap but not a
			// custom Drawable.
			views.setImageViewBitmap(R.id.BackgroundimageView, drawableToBitmap(maskedDrawable));
		} else if(margin == 2){
			int maskid = context.getResources().getIdentifier("mask_p2_5x2", "drawable", context.getPackageName());
			Bitmap maskImg = decodeSampledBitmapFromResource(context.getResources(), maskid, 192, 77);
			maskedDrawable.setMaskBitmap(maskImg);
			views.setImageViewBitmap(R.id.BackgroundimageView, drawableToBitmap(maskedDrawable));
		} else if(margin == 3){
			int maskid = context.getResources().getIdentifier("mask_p3_5x2", "drawable", context.getPackageName());
			Bitmap maskImg = decodeSampledBitmapFromResource(context.getResources(), maskid, 192, 77);
			maskedDrawable.setMaskBitmap(maskImg);
			views.setImageViewBitmap(R.id.BackgroundimageView, drawableToBitmap(maskedDrawable));
		} else {
			int maskid = context.getResources().getIdentifier("mask_p4_5x2", "drawable", context.getPackageName());
			Bitmap maskImg = decodeSampledBitmapFromResource(context.getResources(), maskid, 192, 77);
			maskedDrawable.setMaskBitmap(maskImg);
			views.setImageViewBitmap(R.id.BackgroundimageView, drawableToBitmap(maskedDrawable));
		}

		// 最大サイズ設定//
		float maxwidth = MaxwidthWidget(context, appWidgetId);
		if (maxwidth != 0) {
			// dp is converted to px using the current display density, for example 320 dp at
			// density 1.5 gives 480 px.
			int maxwidth_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxwidth, context.getResources().getDisplayMetrics());
			views.setInt(R.id.BackgroundimageView, "setMaxWidth", maxwidth_px);
			views.setInt(R.id.TexttextView, "setMaxWidth", maxwidth_px);
			views.setInt(R.id.TexttextView2, "setMaxWidth", maxwidth_px);
		}
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Needs API 16 for getAppWidgetOptions. A positive host-reported minimum width overrides the
	 * provider info's minWidth, and missing info yields 0.
	 */
	@SuppressLint("NewApi")
	private static float MaxwidthWidget(Context context, int appWidgetId) {
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
		if (info == null) {
			return 0;
		}
		float maxWidth = info.minWidth;
		Bundle options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId);
		if (options != null && options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) > 0) {
			maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
		}
		return maxWidth;
	}

	/**
	 * Keeps doubling while both halved sides, divided by the current factor, still exceed the
	 * request. Example: 768x308 against 192x77 gives halves of 384 and 154; factor 1 passes,
	 * factor 2 gives 192, which is not above 192, so 2 is returned and the image decodes at
	 * 384x154.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
	/**
	 * The bounds-only pass reads the dimensions without pixel memory. The flag is then cleared so
	 * the second pass returns the subsampled bitmap.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Returns a BitmapDrawable's own bitmap when present. Any other drawable is drawn onto a fresh
	 * ARGB_8888 canvas at its intrinsic size, falling back to 1x1 when a side is 0 or negative.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable){
		Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0){
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
}
