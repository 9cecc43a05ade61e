/*
 * Places each widget with the shadow manager's createWidget, which runs the provider's first
 * update, then reads the memo the resulting view holds. Each widget and then its settings screen
 * is drawn offscreen at a fixed size. The screen class is looked up from the tap's intent, so each
 * widget opens whichever screen its provider names. It writes files and prints lines and asserts
 * nothing.
 */
package tc.engsoft.catmemo_lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The README's start: a home screen, with Robolectric as the host, that does the launcher's part.
 * It places one widget of each size, prints the memo each shows, draws each to target/home/, then
 * taps it and draws the settings screen that the tap opens. Its name keeps it out of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {
	final Application context = RuntimeEnvironment.getApplication();
	final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(context));

	@Test
	public void placeAndTapTheWidgets() throws Exception {
		// FileOutputStream does not create directories, so the folder must exist before the first
		// draw.
		new File("target/home").mkdirs();
		place(CatMemoAppWidgetProvider_4x4.class, R.layout.widget4x4, R.id.widget4x4relativelayout, "widget4x4", 250, 250);
		place(CatMemoAppWidgetProvider_5x2.class, R.layout.widget5x2, R.id.widget5x2relativelayout, "widget5x2", 320, 110);
	}

	void place(Class<? extends AppWidgetProvider> provider, int layout, int root, String name, int width, int height) throws Exception {
		int id = host.createWidget(provider, layout);
		View widget = host.getViewFor(id);
		// Reads the left-aligned text view only; a widget with CENTRAL set shows its memo in the
		// other one.
		System.out.println(name + " (id " + id + ") shows the memo \"" + ((TextView) widget.findViewById(R.id.TexttextView)).getText() + "\"");
		draw(widget, width, height, name);

		widget.findViewById(root).performClick();
		Intent tap = shadowOf(context).getNextStartedActivity();
		// Narrowed only to Activity, so any screen a tap starts can be built and drawn.
		Activity screen = Robolectric.buildActivity(Class.forName(tap.getComponent().getClassName()).asSubclass(Activity.class), tap).setup().get();
		System.out.println("a tap on " + name + " opened " + screen.getClass().getSimpleName());
		// The decor view is drawn at a fixed 320×480, whatever size a real device would give.
		draw(screen.getWindow().getDecorView(), 320, 480, name + "_config");
	}

	static void draw(View view, int width, int height, String name) throws IOException {
		// A view never attached to a window has no size, so it is measured at exactly the
		// requested size and laid out before drawing.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		view.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/home/" + name + ".png")) {
			// PNG is lossless, so the quality argument of 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("drew target/home/" + name + ".png");
	}
}
