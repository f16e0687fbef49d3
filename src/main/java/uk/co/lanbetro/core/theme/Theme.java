package uk.co.lanbetro.core.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.lanbetro.core.localisation.Localiser;
import uk.co.lanbetro.core.utils.AssetReader;

/**
 * Process-wide access to the JSON theme configuration. Getters return null, 0 or false when a key
 * is missing or has the wrong type.
 */
public class Theme {

    private static Theme mInstance;
    /**
     * Lazy creation has no synchronisation, so it should only be called from one thread, for
     * example the main thread.
     */
    public static Theme getInstance() {
        if (mInstance == null) {
            mInstance = new Theme();
        }
        return mInstance;
    }

    private JSONObject mJson;
    private final Map<String, Typeface> mTypefaces = new HashMap<>();
    private SimpleDateFormat mDateFormatter;

    private Theme() {
        // Theme dates have no zone and are parsed in the device's default time zone.
        mDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.UK);
    }

    public void configureFromFileInAssets(Context context, String file) throws JSONException {
        String data = AssetReader.readFileAsString(context, file);
        mJson = new JSONObject(data);
    }

    public void configureFromString(String string) throws JSONException {
        mJson = new JSONObject(string);
    }

    public Date getDate(String key) {
        String dateString = getString(key);
        if (dateString != null) {
            try {
                return mDateFormatter.parse(dateString);
            } catch (ParseException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * String values go through the localiser, so callers get translated text rather than the raw
     * theme value.
     */
    public String getString(String key) {
        Object value = getData(key, false);
        if (value instanceof String) {
            String stringValue = (String) value;
            String translated = Localiser.INSTANCE.translate(stringValue);
            return translated;
        }
        return null;
    }

    public <T> List<T> getList(String key, Class<T> type) {
        // If the key is missing or not an array, the cast or length() throws. A bad element makes
        // the whole result null.
        JSONArray jsonArray = (JSONArray) getData(key, false);
        List<T> list = new ArrayList<T>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Object o = jsonArray.get(i);
                if (o instanceof String) {
                    String stringValue = (String) o;
                    String translated = Localiser.INSTANCE.translate(stringValue);
                    o = translated;
                }
                list.add((T) o);
            } catch (JSONException e) {
                return null;
            }
        }
        return list;
    }

    /* Colours */

    /**
     * Get the theme color specified for the given key
     * @param key the key of the theme color to find
     * @return the theme color
     */
    public int getColor(String key) {
        // The value can be a literal hex colour or a {name} reference into "colors". A missing
        // leading '#' is added, so "ff0000" parses as "#ff0000".
        String colorName = getString(key);
        String colorValue = getStringLookupValue(colorName, "colors");
        if (!colorValue.startsWith("#")) {
            colorValue = "#" + colorValue;
        }
        return Color.parseColor(colorValue);
    }

    /**
     * Get the color for a key in a specific section
     * @param sectionKey the key of the section
     * @param key the key within the section
     * @return the color identified
     */
    public int getColor(String sectionKey, String key) {
        String colorForKey = getColorKey(sectionKey, key);
        return getColor(colorForKey);
    }

    /**
     * Get the color key for a given value in a section
     * @param sectionKey the key of the section
     * @param key the key within the section
     * @return the color key
     */
    public String getColorKey(String sectionKey, String key) {
        return getColorKey(sectionKey, key, false);
    }

    /**
     * Get the color key for a given section and key
     * @param sectionKey the key of the section
     * @param key the key within the section
     * @param forceColorFormatting use the section key even if the theme doesn't define it
     * @return the color key for the section and key
     */
    public String getColorKey(String sectionKey, String key, boolean forceColorFormatting) {
        if (sectionKey == null) {
            return key;
        }
        // Only the last segment of the key is used. For example, "general.text_color" in section
        // "home" becomes "sections.home.text_color".
        String[] parts = key.split("\\.");
        if (parts.length == 0) {
            return key;
        }
        String colorKey = String.format("sections.%s.%s", sectionKey, parts[parts.length - 1]);
        if (!forceColorFormatting && !has(colorKey)) {
            return key;
        }
        return colorKey;
    }

    public String getColorString(String colorName) {
        String colorString = getString(colorName);
        String colorValue = getStringLookupValue(colorString, "colors");
        if (!colorValue.startsWith("#")) {
            colorValue = "#" + colorValue;
        }
        return colorValue;
    }

    /* Fonts */

    private static final String FONT_ITALIC = "italic";
    private static final String FONT_BOLD = "bold";
    private static final String FONT_LIGHT = "light";

    public Typeface getTypeface(Context context, String key) {
        String fontKey = getString(key);
        if (fontKey == null) {
            return null;
        }
        // Font values have the form "size:descriptor", for example "16:{bold}". The part after ':'
        // selects the face, and a value with no ':' throws.
        String descriptor = TextUtils.split(fontKey, ":")[1];
        return getTypefaceFromDescriptor(context, getStringLookupValue(descriptor, "fonts"));
    }

    private Typeface getTypefaceFromDescriptor(Context context, String font) {
        String fontLabel = getStringLookupValue(font, "fonts");
        // Typefaces are cached by resolved label, so each font resource is loaded once per
        // process.
        Typeface typeface = mTypefaces.get(fontLabel);
        if (typeface == null) {
            typeface = createTypeface(context, fontLabel);
            mTypefaces.put(fontLabel, typeface);
        }
        return typeface;
    }

    private Typeface createTypeface(Context context, String fontLabel) {
        Typeface typeface = null;
        // Labels containing '_' are taken as font resource names. Other labels fall back to
        // built-in sans-serif styles, and plain sans-serif is used when nothing matches or the
        // theme has no such font.
        if (fontLabel != null && fontLabel.contains("_")) {
            String packageName = context.getPackageName();
            int fontResource = context.getResources().getIdentifier(fontLabel, "font", packageName);
            typeface = ResourcesCompat.getFont(context, fontResource);
        } else if (fontLabel != null) {
            switch (fontLabel) {
                case FONT_ITALIC:
                    typeface = Typeface.create("sans-serif", Typeface.ITALIC);
                    break;
                case FONT_BOLD:
                    typeface = Typeface.create("sans-serif", Typeface.BOLD);
                    break;
                case FONT_LIGHT:
                    typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
                    break;
            }
        }

        return typeface == null ? Typeface.create("sans-serif", Typeface.NORMAL) : typeface;
    }

    public int getFontSizeDp(Context context, String key) {
        String fontKey = getString(key);
        return dpToPixels(context, Integer.valueOf(TextUtils.split(fontKey, ":")[0]));
    }

    public int getFontSize(String key) {
        String fontKey = getString(key);
        // The part before ':' is the size. For example, "16:{bold}" gives 16.
        return Integer.valueOf(TextUtils.split(fontKey, ":")[0]);
    }

    /* Numbers and booleans */

    public int getInt(String key) {
        Object value = getData(key, false);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        return 0;
    }

    public double getDouble(String key) {
        Object value = getData(key, false);
        if (value instanceof Double) {
            return (Double) value;
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else {
            return 0;
        }
    }

    public float getFloat(String key) {
        Object value = getData(key, false);
        if (value instanceof Double) {
            return ((Double)value).floatValue();
        } else if (value instanceof Integer) {
            return (Integer) value;
        } else {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        // Lookups are silent, so a missing flag reads as false without logging.
        Object value = getData(key, true);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return false;
    }

    /* Images */

    /**
     * Find the drawable resource for a file name, ignoring its extension
     * @param context the context to resolve the resource in
     * @param filename the file name of the image
     * @return the drawable resource id, or 0 if there is none
     */
    public int getDrawableResourceFromFilename(Context context, String filename) {
        if (filename == null) {
            return 0;
        }
        String[] fileComponents = filename.split("\\.");
        // Everything from the first '.' on is dropped. For example, "map.pin.png" resolves the
        // drawable "map".
        String idPart = fileComponents[0];
        return context.getResources().getIdentifier(idPart, "drawable", context.getPackageName());
    }

    public int getDrawableResource(Context context, String key) {
        try {
            String filename = getString(key);
            return getDrawableResourceFromFilename(context, filename);
        } catch (Exception e) {
            // The file could not be found so return zero
        }
        return 0;
    }

    /* Values */

    public String getValueForKey(String key, String valueKey) {
        String fullValue = getString(key);
        String[] parts = fullValue.split(",");
        for (String pair : parts) {
            // The value is a list of comma-separated key=value pairs, for example "a=1,b=2". An
            // entry without '=' throws when its key matches.
            String[] keyValue = pair.split("=");
            if (valueKey.equals(keyValue[0])) {
                return keyValue[1];
            }
        }
        return null;
    }

    public String getStringLookupValue(String value, String key) {
        // Only values wrapped in braces are looked up. "{bold}" with key "fonts" reads the theme's
        // "fonts.bold" entry, and any other value is returned unchanged.
        if (value == null || !value.startsWith("{")) {
            return value;
        }
        value = value.substring(1, value.length() - 1);
        value = String.format("%s.%s", key, value);
        return getString(value);
    }

    /* Misc */

    public boolean has(String key) {
        return getData(key, true) != null;
    }

    public Object getData(String key, boolean silent) {
        // Dotted keys walk nested objects. If a non-object is reached before the path ends, the
        // walk stops and returns that value instead of null.
        if (key.contains(".")) {
            Object currentPosition = mJson;
            for (String part : key.split("\\.")) {
                if (currentPosition instanceof JSONObject) {
                    try {
                        currentPosition = ((JSONObject) currentPosition).get(part);
                    } catch (JSONException e) {
                        if (!silent) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                } else {
                    break;
                }
            }
            return currentPosition;
        } else {
            try {
                return mJson.get(key);
            } catch (JSONException e) {
                return null;
            }
        }
    }

    /**
     * Apply a color to a text view
     * @param key key to color in json
     * @param textView text view to apply color to
     */
    public void applyColorToTextView(String key, TextView textView) {
        textView.setTextColor(getColor(key));
    }

    /**
     *
     * @param key the color to set the background of the view to
     * @param view the view to apply the theme to
     */
    public void applyColorToView(String key, View view) {
        view.setBackgroundColor(getColor(key));
    }

    /**
     * Applies the color as a tint to the given image
     * @param key the key of the theme color
     * @param imageView the image to tint
     */
    public void applyTintToImage(String key, ImageView imageView) {
        imageView.setColorFilter(getColor(key));
    }

    /**
     * Generate a color state for a button
     * @param normalColorKey theme color key for the default (normal) state
     * @param highlightedColorKey theme color key for the pushed state
     */
    public ColorStateList generateColorStateList(String normalColorKey, String highlightedColorKey) {
        @ColorInt int normalColor = getColor(normalColorKey);
        @ColorInt int highlightedColor = getColor(highlightedColorKey);

        // A ColorStateList uses the first state set that matches. A pressed button is also
        // enabled, so the pressed entry comes first.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed}, // pressed
                new int[] { android.R.attr.state_enabled}, // enabled
                new int[] {-android.R.attr.state_enabled}, // disabled
                new int[] {-android.R.attr.state_checked}  // unchecked
        };

        int[] colors = new int[] {
                highlightedColor,
                normalColor,
                normalColor,
                normalColor
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Apply background color state list to a view
     * @param normalColor the color to use when in the normal state
     * @param highlightedColor the color to use when highlighted
     * @param view the view to apply the color state to
     */
    public void applyColorsToView(String normalColor, String highlightedColor, View view) {
        ColorStateList colorStateList = generateColorStateList(normalColor, highlightedColor);
        ViewCompat.setBackgroundTintList(view, colorStateList);
    }

    public int dpToPixels(Context context, int dp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Apply the theme (font and colors) to a button
     * @param button the button to theme
     * @param prefix the prefix to use for the keys
     */
    public void themeButton(Button button, String prefix) {
        if (prefix == null) {
            prefix = "general.ui_button_primary_";
        }
        applyColorsToView(prefix + "normal_color", prefix + "highlighted_color", button);
        button.setTextColor(getColor(prefix + "text_color"));
        setFontStyle(FontStyle.REGULAR, button);
    }

    public void setFont(String key, TextView textView) {
        textView.setTypeface(getTypeface(textView.getContext(), key));
        setFontSizeSp(key, textView);
    }

    public void setFontSizeSp(String key, TextView textView) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFontSize(key));
    }

    public void setFontSizeSp(String key, Button button) {
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, getFontSize(key));
    }

    public void setFont(String key, Button button) {
        button.setTypeface(getTypeface(button.getContext(), key));
        setFontSizeSp(key, button);
    }

    public void setFontStyle(FontStyle fontStyle, TextView textView) {
        String descriptor = getDescriptorFromFontStyle(fontStyle);
        textView.setTypeface(getTypefaceFromDescriptor(textView.getContext(), descriptor));
    }

    public void setFontStyle(FontStyle style, Button button) {
        String descriptor = getDescriptorFromFontStyle(style);
        button.setTypeface(getTypefaceFromDescriptor(button.getContext(), descriptor));
    }

    private String getDescriptorFromFontStyle(FontStyle style) {
        String descriptor;
        switch (style) {
            // Unknown styles fall through to the regular "{normal}" descriptor.
            default:
            case REGULAR:
                descriptor = "{normal}";
                break;
            case BOLD:
                descriptor = "{bold}";
                break;
            case ITALIC:
                descriptor = "{italic}";
                break;
        }
        return descriptor;
    }

    public Spannable getSpannable(Context context, String text, String key) {
        final Spannable spannable = new SpannableString(text);
        // A key with no font value leaves the text unstyled instead of throwing.
        if (getTypeface(context, key) != null) {
            spannable.setSpan(new CustomTypefaceSpan(getTypeface(context, key)), 0, spannable.length(), 0);
            spannable.setSpan(new AbsoluteSizeSpan(getFontSizeDp(context, key)), 0, spannable.length(), 0);
        }
        return spannable;
    }

    public void applyToTextView(TextView textView, String fontKey, String colorKey) {
        setFont(fontKey, textView);
        applyColorToTextView(colorKey, textView);
    }

}
