/*
 * Robolectric tests for OptionsActivity and AboutActivity. One test changes each kind of setting
 * on the options screen and checks both the stored preference and its effect. The effects covered
 * are the widget colour preview and broadcast, the theme choice and AppCompat's default night
 * mode, the service restart for notifications, units, and the language of the about text. The
 * other test checks the about text, its styling and the up arrow.
 */
package com.talbebex.meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    /**
     * A night mode change recreates every activity that AppCompat still holds, so the screens left
     * from earlier tests in this sandbox are let go first.
     */
    @Before
    public void forgetEarlierScreens() throws Exception {
        // The field is read by reflection. If AppCompat renames it, getDeclaredField throws
        // NoSuchFieldException and every test here fails in setup. Passing null to get works
        // because the field is static.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    /**
     * setProgress fires no touch callbacks. A down and an up at the same point (10, 5) make the
     * bar start and stop tracking, and the colour broadcast is checked only after this.
     */
    static void lift(SeekBar bar) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, 5, 0));
    }

    @Test
    public void settingsAreStoredAndTakeEffect() {
        Application app = RuntimeEnvironment.getApplication();
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        // The preview starts as alpha 0x55 over red, green and blue of 0x32 each. Setting red to
        // 200 (0xC8) and opacity to 255 then gives 0xFFC83232.
        assertEquals(0x55323232, ((ColorDrawable) options.findViewById(R.id.colorLayout).getBackground()).getColor());
        SeekBar red = options.findViewById(R.id.sb_r);
        red.setProgress(200);
        assertEquals(200, prefs().getInt("widgetR", 0));
        ((SeekBar) options.findViewById(R.id.sb_o)).setProgress(255);
        assertEquals(0xFFC83232, ((ColorDrawable) options.findViewById(R.id.colorLayout).getBackground()).getColor());
        lift(red);
        // The broadcast must have action CHANGE_COLORS and be addressed to MeteoWidget's class;
        // anyMatch skips every other recorded intent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "CHANGE_COLORS".equals(i.getAction())
                && MeteoWidget.class.getName().equals(i.getComponent().getClassName())));

        Switch system = options.findViewById(R.id.packT);
        assertTrue(system.isChecked());
        // Picking a fixed theme clears the follow-system choice, unticks the switch and gives the
        // tile a GradientDrawable background.
        options.findViewById(R.id.theme3).performClick();
        assertEquals(3, prefs().getInt("themeN", 0));
        assertFalse(prefs().getBoolean("systemTh", true));
        assertFalse(system.isChecked());
        assertTrue(options.findViewById(R.id.theme3).getBackground() instanceof GradientDrawable);
        // Each night-mode check comes after an AboutActivity is built. Theme 3 gives night, theme
        // 4 gives day, and ticking the system switch gives follow-system.
        Robolectric.buildActivity(AboutActivity.class).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        options.findViewById(R.id.theme4).performClick();
        Robolectric.buildActivity(AboutActivity.class).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        system.setChecked(true);
        assertTrue(prefs().getBoolean("systemTh", false));
        Robolectric.buildActivity(AboutActivity.class).setup();
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());

        ((Switch) options.findViewById(R.id.startup)).setChecked(false);
        assertFalse(prefs().getBoolean("startupd", true));
        ((Switch) options.findViewById(R.id.notifF)).setChecked(true);
        assertTrue(prefs().getBoolean("notifFcst", false));
        // Turning the forecast notification on restarts WidgetService, so a stop is recorded first
        // and then a start.
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(WidgetService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ((Switch) options.findViewById(R.id.notifCW)).setChecked(false);
        assertFalse(prefs().getBoolean("notif\u0421urrW", true));

        options.findViewById(R.id.km_h).performClick();
        options.findViewById(R.id.mb).performClick();
        assertFalse(prefs().getBoolean("wind_ms", true));
        assertFalse(prefs().getBoolean("pres_mm", true));
        options.findViewById(R.id.radioUac).performClick();
        assertEquals("ua", prefs().getString("langUser", ""));
        // A freshly built options screen must show the saved language, and the about text must
        // switch to the Ukrainian wording.
        OptionsActivity reopened = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        assertTrue(((RadioButton) reopened.findViewById(R.id.radioUac)).isChecked());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.txt_about)).getText().toString().contains("Прогноз погоди"));
    }

    @Test
    public void aboutShowsHtmlTextUnderUpArrow() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        CharSequence text = ((TextView) about.findViewById(R.id.txt_about)).getText();
        assertTrue(text.toString().startsWith("Метеопост\nПрогноз погоды"));
        // At least one StyleSpan shows that the about text was parsed as HTML rather than set as
        // plain text.
        assertTrue(((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length > 0);
        assertTrue((about.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }
}
