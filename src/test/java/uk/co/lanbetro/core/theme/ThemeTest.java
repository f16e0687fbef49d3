/*
 * Checks how the shared Theme resolves values from a configuration string: colours with section
 * overrides and pressed states, fonts written as size and name, strings, lists and dates. Braced
 * references such as '{primary}', '{italic}' and '{$BaseOK$}' resolve to the named colour, font or
 * string resource, as the assertions show. Theme is a singleton, so configure loads it again
 * before every test.
 */
package uk.co.lanbetro.core.theme;

import android.R.attr;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import uk.co.lanbetro.core.R;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    private final Theme theme = Theme.getInstance();
    private Context ctx() { return RuntimeEnvironment.getApplication(); }

    @Before public void configure() throws Exception {
        // Keys are unquoted and strings single-quoted; bold_font refers to {bold}, which no font
        // entry defines.
        theme.configureFromString("{"
                + "colors: {primary: '#112233', pressed: '#445566'},"
                + "fonts: {normal: 'dejavu_sans', italic: 'italic', heading: '{italic}'},"
                + "general: {text_color: '{primary}', plain_color: 'a0b0c0', button_normal: '{primary}', button_pressed: '{pressed}',"
                + "  body_font: '18:{normal}', title_font: '20:{heading}', bold_font: '16:{bold}', title: '{$BaseOK$} title'},"
                + "sections: {home: {text_color: '#00ff00'}},"
                + "enabled_modules: ['home', '{$BaseCancel$}'],"
                + "coords: [57.5, -2],"
                + "modules: {updater: {bundled_content: '2021-03-04T05:06:07', bad_date: '4 March 2021'}}"
                + "}");
    }

    @Test public void coloursByNameAndBySection() {
        // Both '#112233' and 'a0b0c0' without '#' come back fully opaque, with 0xff added as
        // alpha.
        assertEquals(0xff112233, theme.getColor("general.text_color"));
        assertEquals(0xffa0b0c0, theme.getColor("general.plain_color"));
        assertEquals("#112233", theme.getColorString("general.text_color"));
        // The home section's override wins; trails has none and null names no section, so both
        // fall back to general.
        assertEquals(0xff00ff00, theme.getColor("home", "general.text_color"));
        assertEquals(0xff112233, theme.getColor("trails", "general.text_color"));
        assertEquals(0xff112233, theme.getColor(null, "general.text_color"));
        // Without a home override for plain_color the general key is returned, unless the third
        // argument asks for the section key anyway.
        assertEquals("general.plain_color", theme.getColorKey("home", "general.plain_color"));
        assertEquals("sections.home.plain_color", theme.getColorKey("home", "general.plain_color", true));

        ColorStateList states = theme.generateColorStateList("general.button_normal", "general.button_pressed");
        // Pressed and enabled together give the pressed colour; enabled alone, or disabled, gives
        // the normal colour.
        assertEquals(0xff445566, states.getColorForState(new int[]{attr.state_pressed, attr.state_enabled}, Color.RED));
        assertEquals(0xff112233, states.getColorForState(new int[]{attr.state_enabled}, Color.RED));
        assertEquals(0xff112233, states.getColorForState(new int[]{-attr.state_enabled}, Color.RED));
    }

    @Test public void fontsFromSizeAndDescriptor() {
        // In '18:{normal}' the number before the colon is the size.
        assertEquals(18, theme.getFontSize("general.body_font"));
        // title_font goes through {heading} and then {italic} to the italic typeface.
        Typeface italic = theme.getTypeface(ctx(), "general.title_font");
        assertEquals(Typeface.ITALIC, italic.getStyle());
        assertNull(theme.getTypeface(ctx(), "general.missing_font"));

        TextView view = new TextView(ctx());
        theme.setFont("general.body_font", view);
        assertSame(ResourcesCompat.getFont(ctx(), R.font.dejavu_sans), view.getTypeface());
        // The size is applied in sp, so the pixel size depends on the display density.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, ctx().getResources().getDisplayMetrics()), view.getTextSize(), 0.01);

        // the theme has no bold font: plain sans-serif stands in
        theme.setFontStyle(FontStyle.BOLD, view);
        // Because {bold} does not resolve, both setFontStyle and getTypeface fall back to
        // sans-serif in normal style.
        assertEquals(Typeface.create("sans-serif", Typeface.NORMAL), view.getTypeface());
        assertEquals(Typeface.create("sans-serif", Typeface.NORMAL), theme.getTypeface(ctx(), "general.bold_font"));
    }

    @Test public void stringsListsAndDates() {
        assertEquals("OK title", theme.getString("general.title"));
        assertNull(theme.getString("general.missing"));
        // References inside lists resolve too, while numbers stay as they were parsed.
        assertEquals(Arrays.asList("home", "Cancel"), theme.getList("enabled_modules", String.class));
        assertEquals(Arrays.<Object>asList(57.5, -2), theme.getList("coords", Object.class));

        Calendar date = new GregorianCalendar();
        date.setTime(theme.getDate("modules.updater.bundled_content"));
        // An ISO date-time string is read in the default time zone; other formats and missing keys
        // give null.
        assertEquals(new GregorianCalendar(2021, Calendar.MARCH, 4, 5, 6, 7), date);
        assertNull(theme.getDate("modules.updater.bad_date"));
        assertNull(theme.getDate("modules.updater.missing"));
    }
}
