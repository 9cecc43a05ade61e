/*
 * Shows a memo on a home-screen widget, using values stored per widget in the "PREF_SETTINGS"
 * preferences under keys built as "WIDGETID" + id + suffix. The base onReceive passes update
 * broadcasts to onUpdate, which calls updateAppWidget for each id. updateAppWidget reads the text,
 * colour, size, alarm flag, centring flag, cat icon and background/margin choice, then builds a
 * complete RemoteViews and replaces the widget's views with it. The background is a decoded
 * picture combined with a margin mask and turned into a bitmap by the static helpers below.
 * onDeleted removes the same key family, so a deleted widget leaves no settings behind.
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

public class CatMemoAppWidgetProvider_4x4 extends AppWidgetProvider {
	//App更新情報URL//
	static String AppUpdateURL = "http://memo-app-news.example/2018/07/recent-updates2.html";
	/**
	 * Set as the action of every click intent; the 5x2 provider uses its own string, so the two
	 * sizes never share an action.
	 */
	public static String CATMEMO_WIDGET_CLICK = "tc.engsoft.catmemo_lite.CATMEMO_WIDGET_CLICK_4X4";
	/**
	 * Shared static reference. onDeleted and updateAppWidget each reassign it before reading, so
	 * neither depends on the other having run first.
	 */
	static SharedPreferences settings;

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Only the current "PREF_SETTINGS" file is used. Every suffix that updateAppWidget reads
		// is listed below, so a new per-widget key must also be added here or it will outlive the
		// widget.
		settings = context.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);
		for (int appWidgetId : appWidgetIds) {
			// One editor and one commit per id. commit writes synchronously, so the keys are gone
			// before this method returns.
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
			editor.commit();
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Intent configIntent = new Intent(context, CatMemoConfig_s.class);
			configIntent.setAction(CATMEMO_WIDGET_CLICK);
			configIntent.putExtra("EXTRA_APPWIDGET_ID", appWidgetId);
			configIntent.putExtra("EXTRA_APPWIDGET_SIZE", 4);
			// A distinct data URI per id, for example ".../widget/id/17", makes the intents differ
			// under Intent.filterEquals. Each widget therefore gets its own PendingIntent even
			// though all share request code 0, and FLAG_UPDATE_CURRENT does not overwrite another
			// widget's extras.
			Uri data = Uri.withAppendedPath(Uri.parse("ENGSOFTLITE4X4://widget/id/"), String.valueOf(appWidgetId));
			configIntent.setData(data);
					
			PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget4x4);
			views.setOnClickPendingIntent(R.id.widget4x4relativelayout, configPendingIntent);
			// Builds and publishes this widget's views from its stored settings.
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	/**
	 * Static, so it can run without a provider instance. The RemoteViews passed to updateAppWidget
	 * replaces the old views completely, so every visible property must be set on each call.
	 */
	public static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId){
		Intent intent = new Intent(context, CatMemoConfig_s.class);
		intent.setAction(CATMEMO_WIDGET_CLICK);
		intent.putExtra("EXTRA_APPWIDGET_ID", appWidgetId);
		intent.putExtra("EXTRA_APPWIDGET_SIZE", 4);
		Uri data = Uri.withAppendedPath(Uri.parse("ENGSOFTLITE4X4://widget/id/"), String.valueOf(appWidgetId));
		intent.setData(data);

		settings = context.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget4x4);
		views.setOnClickPendingIntent(R.id.widget4x4relativelayout, pendingIntent);
		
		// Both text views get the same text and colour, with "" and black when nothing is stored.
		// Only the one picked by the CENTRAL flag below is shown.
		views.setTextViewText(R.id.TexttextView, settings.getString("WIDGETID" + Integer.toString(appWidgetId) + "TEXT", ""));
		views.setTextColor(R.id.TexttextView, settings.getInt("WIDGETID" + Integer.toString(appWidgetId) + "TEXTCOLOR", Color.BLACK));

		views.setTextViewText(R.id.TexttextView2, settings.getString("WIDGETID" + Integer.toString(appWidgetId) + "TEXT", ""));
		views.setTextColor(R.id.TexttextView2, settings.getInt("WIDGETID" + Integer.toString(appWidgetId) + "TEXTCOLOR", Color.BLACK));

		// The alarm icon is shown only when ALARMSET is true. INVISIBLE keeps its space in the
		// layout, so the text does not shift.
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

		// CATICON defaults to 1, so the icon shows when the key is absent; only 0 hides it. GONE
		// frees the space.
		if (settings.getInt("WIDGETID" + Integer.toString(appWidgetId) + "CATICON", 1) == 0) {
			views.setViewVisibility(R.id.FrontimageView, View.GONE);
		} else {
			String catnum = settings.getString("WIDGETID" + Integer.toString(appWidgetId) + "CATICONID", "cat1");
			// Turns the stored drawable name, default "cat1", into a resource id. getIdentifier
			// returns 0 when the name does not exist.
			int catid = context.getResources().getIdentifier(catnum, "drawable", context.getPackageName());
			views.setImageViewResource(R.id.FrontimageView, catid);
			views.setViewVisibility(R.id.FrontimageView, View.VISIBLE);
		}

		// TEXTSIZE is read as sp and defaults to 12.
		views.setTextViewTextSize(R.id.TexttextView, TypedValue.COMPLEX_UNIT_SP, settings.getInt("WIDGETID" + Integer.toString(appWidgetId) + "TEXTSIZE", 12));
		views.setTextViewTextSize(R.id.TexttextView2, TypedValue.COMPLEX_UNIT_SP, settings.getInt("WIDGETID" + Integer.toString(appWidgetId) + "TEXTSIZE", 12));

		MaskedDrawablePorterDuffSrcIn maskedDrawable = new MaskedDrawablePorterDuffSrcIn();

		//背景//
		String bgnum = settings.getString("WIDGETID" + Integer.toString(appWidgetId) + "BACKGROUNDID", "background1")+"_s";
		// The resource name is the stored id plus "_s", for example the default "background1_s".
		int backgroundid = context.getResources().getIdentifier(bgnum, "drawable", context.getPackageName());

		Bitmap backImg = decodeSampledBitmapFromResource(context.getResources(), backgroundid, 256, 256);

		maskedDrawable.setPictureBitmap(backImg);

		//マージン調整//
		int margin = settings.getInt("WIDGETID" + Integer.toString(appWidgetId) + "MARGIN", 1);
		if(margin == 1){
			int maskid = context.getResources().getIdentifier("mask_p1_s", "drawable", context.getPackageName());
			Bitmap maskImg = decodeSampledBitmapFromResource(context.getResources(), maskid, 256, 256);
			maskedDrawable.setMaskBitmap(maskImg);
			// A RemoteViews cannot carry an arbitrary Drawable, so the masked drawable is drawn
			// into a bitmap first.
			views.setImageViewBitmap(R.id.BackgroundimageView, drawableToBitmap(maskedDrawable));
		} else if(margin == 2){
			int maskid = context.getResources().getIdentifier("mask_p2_s", "drawable", context.getPackageName());
			Bitmap maskImg = decodeSampledBitmapFromResource(context.getResources(), maskid, 256, 256);
			maskedDrawable.setMaskBitmap(maskImg);
			views.setImageViewBitmap(R.id.BackgroundimageView, drawableToBitmap(maskedDrawable));
		} else if(margin == 3){
			int maskid = context.getResources().getIdentifier("mask_p3_s", "drawable", context.getPackageName());
			Bitmap maskImg = decodeSampledBitmapFromResource(context.getResources(), maskid, 256, 256);
			maskedDrawable.setMaskBitmap(maskImg);
			views.setImageViewBitmap(R.id.BackgroundimageView, drawableToBitmap(maskedDrawable));
		} else {
			int maskid = context.getResources().getIdentifier("mask_p4_s", "drawable", context.getPackageName());
			Bitmap maskImg = decodeSampledBitmapFromResource(context.getResources(), maskid, 256, 256);
			maskedDrawable.setMaskBitmap(maskImg);
			views.setImageViewBitmap(R.id.BackgroundimageView, drawableToBitmap(maskedDrawable));
		}

		// 最大サイズ設定//
		float maxwidth = MaxwidthWidget(context, appWidgetId);
		// A result of 0 means the widget info was unavailable, so no width limit is applied.
		// Otherwise dp is converted to px, for example 250 dp at density 2.0 becomes 500 px.
		if (maxwidth != 0) {
			int maxwidth_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, maxwidth, context.getResources().getDisplayMetrics());
			// setInt calls the named setter on the view inside the host process.
			views.setInt(R.id.BackgroundimageView, "setMaxWidth", maxwidth_px);
			views.setInt(R.id.TexttextView, "setMaxWidth", maxwidth_px);
			views.setInt(R.id.TexttextView2, "setMaxWidth", maxwidth_px);
		}
		// Replaces the widget's whole view hierarchy with the views built above.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	
	/**
	 * getAppWidgetOptions needs API level 16, hence the suppression. The method starts from the
	 * provider info's minWidth and uses OPTION_APPWIDGET_MIN_WIDTH (in dp) instead when the host
	 * reports a positive value.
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
	 * Returns the largest power of two that keeps both sides of the decoded image above the
	 * request. Example: 1024x1024 with a 256x256 request gives halves of 512; 512/1 > 256 doubles
	 * to 2, 512/2 = 256 stops the loop, so the result is 2 and the image decodes at 512x512. An
	 * image within both limits returns 1.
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
	 * The first decode only fills outWidth/outHeight and allocates no pixels. inJustDecodeBounds
	 * must be reset, or the second decode returns no bitmap.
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
	 * A BitmapDrawable that holds a bitmap is returned as that same bitmap. Otherwise a new
	 * ARGB_8888 bitmap at the drawable's intrinsic size is made, 1x1 if either side is 0 or below,
	 * and the drawable is drawn across all of it.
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
