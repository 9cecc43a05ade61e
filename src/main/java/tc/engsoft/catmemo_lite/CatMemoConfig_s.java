/*
 * Lets a user edit one widget's memo, text size, colour, centring, cat icon and margin. onCreate
 * fills the fields from PREF_SETTINGS, using the same defaults the providers use. save() checks
 * both numbers first and writes all six keys only if both parse. It then commits, refreshes the
 * widget through updateWidget and closes the screen. Subclasses override updateWidget to refresh a
 * different provider.
 */
package tc.engsoft.catmemo_lite;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

/**
 * Settings screen that a tap on a 4x4 widget opens. It edits the widget's settings in
 * PREF_SETTINGS under the "WIDGETID" + id + suffix keys that the provider reads, and on Save
 * refreshes that widget and closes.
 */
public class CatMemoConfig_s extends Activity {
	/**
	 * Read from the launching intent in onCreate and reused by save(), so both build the same key
	 * prefix.
	 */
	int appWidgetId;
	SharedPreferences settings;
	EditText textEditText;
	EditText textSizeEditText;
	EditText textColorEditText;
	CheckBox centralCheckBox;
	CheckBox catIconCheckBox;
	RadioGroup marginRadioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.catmemo_config);
		// The extra is read under the literal name "EXTRA_APPWIDGET_ID", which is the name the
		// widget's tap intent uses. Without it the id is INVALID_APPWIDGET_ID (0), and the keys
		// become "WIDGETID0…".
		appWidgetId = getIntent().getIntExtra("EXTRA_APPWIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID);
		settings = getSharedPreferences("PREF_SETTINGS", MODE_PRIVATE);
		String id = "WIDGETID" + Integer.toString(appWidgetId);

		textEditText = findViewById(R.id.TextEditText);
		textSizeEditText = findViewById(R.id.TextSizeEditText);
		textColorEditText = findViewById(R.id.TextColorEditText);
		centralCheckBox = findViewById(R.id.CentralCheckBox);
		catIconCheckBox = findViewById(R.id.CatIconCheckBox);
		marginRadioGroup = findViewById(R.id.MarginRadioGroup);

		// The same defaults as the providers' updateAppWidget.
		textEditText.setText(settings.getString(id + "TEXT", ""));
		textSizeEditText.setText(Integer.toString(settings.getInt(id + "TEXTSIZE", 12)));
		// Shows the colour as #AARRGGBB, so Color.BLACK appears as "#FF000000"; Color.parseColor
		// in save() reads this form back.
		textColorEditText.setText(String.format("#%08X", settings.getInt(id + "TEXTCOLOR", Color.BLACK)));
		centralCheckBox.setChecked(settings.getBoolean(id + "CENTRAL", false));
		// CATICON is stored as an int; any nonzero value ticks the box.
		catIconCheckBox.setChecked(settings.getInt(id + "CATICON", 1) != 0);
		// The buttons stand for MARGIN 1 to 4 in order.
		((RadioButton) marginRadioGroup.getChildAt(settings.getInt(id + "MARGIN", 1) - 1)).setChecked(true);

		findViewById(R.id.SaveButton).setOnClickListener(v -> save());
	}

	/**
	 * Each check returns before the editor is opened, so a rejected value writes nothing and
	 * leaves the screen open.
	 */
	void save() {
		int textSize;
		int textColor;
		try {
			// Trimmed, so " 18 " parses, but an empty field throws and is refused.
			textSize = Integer.parseInt(textSizeEditText.getText().toString().trim());
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.bad_text_size, Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// Color.parseColor takes #RRGGBB, #AARRGGBB or a colour name, so "#FF0000" is stored
			// as 0xFFFF0000.
			textColor = Color.parseColor(textColorEditText.getText().toString().trim());
		} catch (IllegalArgumentException e) {
			Toast.makeText(this, R.string.bad_text_color, Toast.LENGTH_SHORT).show();
			return;
		}
		String id = "WIDGETID" + Integer.toString(appWidgetId);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(id + "TEXT", textEditText.getText().toString());
		editor.putInt(id + "TEXTSIZE", textSize);
		editor.putInt(id + "TEXTCOLOR", textColor);
		editor.putBoolean(id + "CENTRAL", centralCheckBox.isChecked());
		editor.putInt(id + "CATICON", catIconCheckBox.isChecked() ? 1 : 0);
		// Stores the checked button's position plus one, so the fourth button gives MARGIN 4. With
		// nothing checked, the id is -1, indexOfChild gets null and returns -1, and 0 is stored.
		editor.putInt(id + "MARGIN", marginRadioGroup.indexOfChild(findViewById(marginRadioGroup.getCheckedRadioButtonId())) + 1);
		// Committed before the refresh so the provider reads the new values.
		editor.commit();

		// Dispatched through the overridable method, so a CatMemoConfig_5x2 screen refreshes the
		// 5x2 provider rather than the 4x4 one.
		updateWidget(AppWidgetManager.getInstance(this), appWidgetId);
		finish();
	}

	/** Refreshes the widget through its provider; CatMemoConfig_5x2 names the 5x2 one. */
	void updateWidget(AppWidgetManager appWidgetManager, int appWidgetId) {
		CatMemoAppWidgetProvider_4x4.updateAppWidget(this, appWidgetManager, appWidgetId);
	}
}
