package tc.engsoft.catmemo_lite;

import android.appwidget.AppWidgetManager;

/**
 * Settings screen that a tap on a 5x2 widget opens: the 4x4 screen, refreshing the 5x2 provider.
 */
public class CatMemoConfig_5x2 extends CatMemoConfig_s {
	@Override
	void updateWidget(AppWidgetManager appWidgetManager, int appWidgetId) {
		CatMemoAppWidgetProvider_5x2.updateAppWidget(this, appWidgetManager, appWidgetId);
	}
}
