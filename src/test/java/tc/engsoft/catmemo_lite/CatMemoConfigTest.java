/*
 * Robolectric tests that open the settings screen the way a user would. A placed widget's root is
 * clicked, and the activity named in the started intent is built from that intent, so the screen
 * gets the widget's id. Fields are typed and Save is pressed. The checks cover the refreshed
 * widget, a second widget that must stay untouched, the values reloaded on the next tap, and
 * refused input.
 */
package tc.engsoft.catmemo_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CatMemoConfigTest {
	final Application context = RuntimeEnvironment.getApplication();
	final AppWidgetManager manager = AppWidgetManager.getInstance(context);

	/** Taps a placed widget's root and builds the screen that the tap started. */
	CatMemoConfig_s tap(int id, int root) throws Exception {
		shadowOf(manager).getViewFor(id).findViewById(root).performClick();
		Intent started = shadowOf(context).getNextStartedActivity();
		// The class comes from the intent's component and is narrowed to CatMemoConfig_s, so the
		// same helper builds CatMemoConfig_5x2 for a 5x2 tap. Passing the started intent makes
		// getIntent() carry the widget id. setup() runs the lifecycle through onCreate.
		return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(CatMemoConfig_s.class), started).setup().get();
	}

	static void type(CatMemoConfig_s screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** Types a memo and options on a widget's screen, presses Save and checks what the widget shows. */
	void assertSavedAndShown(Class<? extends AppWidgetProvider> provider, int layout, int root) throws Exception {
		int id = shadowOf(manager).createWidget(provider, layout);
		// A second widget whose settings and view must stay unchanged by the first widget's Save.
		int other = shadowOf(manager).createWidget(provider, layout);
		CatMemoConfig_s screen = tap(id, root);
		type(screen, R.id.TextEditText, "feed the cat");
		type(screen, R.id.TextSizeEditText, "18");
		type(screen, R.id.TextColorEditText, "#FF0000");
		((CheckBox) screen.findViewById(R.id.CentralCheckBox)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.CatIconCheckBox)).setChecked(false);
		((RadioButton) ((RadioGroup) screen.findViewById(R.id.MarginRadioGroup)).getChildAt(3)).setChecked(true);
		screen.findViewById(R.id.SaveButton).performClick();

		assertTrue(screen.isFinishing());
		View view = shadowOf(manager).getViewFor(id);
		// Refreshed by its own provider, so still its own layout.
		assertEquals(root, view.getId());
		TextView text = view.findViewById(R.id.TexttextView2);
		assertEquals("feed the cat", text.getText().toString());
		assertEquals(View.VISIBLE, text.getVisibility());
		// "#FF0000" parses to 0xFFFF0000, which equals Color.RED.
		assertEquals(Color.RED, text.getCurrentTextColor());
		assertEquals(18f, text.getTextSize(), 0.01f);
		assertEquals(View.GONE, view.findViewById(R.id.FrontimageView).getVisibility());
		// MARGIN 4 is the widest mask: its 12 px (5x2) or 32 px (4x4) margin is transparent at 10, 10.
		assertEquals(0, Color.alpha(CatMemoAppWidgetProviderTest.background(view).getPixel(10, 10)));

		// The other widget only had its first update at creation, so it still shows an empty memo
		// and has no TEXT key.
		assertEquals("", ((TextView) shadowOf(manager).getViewFor(other).findViewById(R.id.TexttextView)).getText().toString());
		assertFalse(context.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE).contains("WIDGETID" + other + "TEXT"));

		// The next tap shows what was saved.
		CatMemoConfig_s again = tap(id, root);
		assertEquals("feed the cat", ((EditText) again.findViewById(R.id.TextEditText)).getText().toString());
		assertEquals("18", ((EditText) again.findViewById(R.id.TextSizeEditText)).getText().toString());
		// The screen reloads the colour in #AARRGGBB form, so the typed "#FF0000" comes back as
		// "#FFFF0000".
		assertEquals("#FFFF0000", ((EditText) again.findViewById(R.id.TextColorEditText)).getText().toString());
		assertTrue(((CheckBox) again.findViewById(R.id.CentralCheckBox)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.CatIconCheckBox)).isChecked());
		assertTrue(((RadioButton) ((RadioGroup) again.findViewById(R.id.MarginRadioGroup)).getChildAt(3)).isChecked());
	}

	@Test
	public void config4x4SavesTheMemoAndRefreshesItsWidget() throws Exception {
		assertSavedAndShown(CatMemoAppWidgetProvider_4x4.class, R.layout.widget4x4, R.id.widget4x4relativelayout);
	}

	@Test
	public void config5x2SavesTheMemoAndRefreshesItsWidget() throws Exception {
		assertSavedAndShown(CatMemoAppWidgetProvider_5x2.class, R.layout.widget5x2, R.id.widget5x2relativelayout);
	}

	@Test
	public void aBadTextSizeOrColourIsRefusedAndTheScreenStays() throws Exception {
		int id = shadowOf(manager).createWidget(CatMemoAppWidgetProvider_4x4.class, R.layout.widget4x4);
		CatMemoConfig_s screen = tap(id, R.id.widget4x4relativelayout);
		type(screen, R.id.TextEditText, "not saved");

		type(screen, R.id.TextSizeEditText, "");
		screen.findViewById(R.id.SaveButton).performClick();
		assertEquals(context.getString(R.string.bad_text_size), ShadowToast.getTextOfLatestToast());

		type(screen, R.id.TextSizeEditText, "14");
		type(screen, R.id.TextColorEditText, "catcolour");
		screen.findViewById(R.id.SaveButton).performClick();
		assertEquals(context.getString(R.string.bad_text_color), ShadowToast.getTextOfLatestToast());

		assertFalse(screen.isFinishing());
		assertFalse(context.getSharedPreferences("PREF_SETTINGS", Context.MODE_PRIVATE).contains("WIDGETID" + id + "TEXT"));
	}
}
