/*
 * Tests the Localiser singleton: shipped strings, translation of {$Id$} tokens, downloaded data
 * replacing shipped strings, and choosing the language from the system locale. Because the one
 * instance outlives each test, every test starts and ends with the downloaded en and fr data
 * replaced by empty objects. The locale test restores the default locale and runs setup again, so
 * later tests see the usual language.
 */
package uk.co.lanbetro.core.localisation;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LocaliserTest {
    private final Localiser localiser = Localiser.INSTANCE;
    private Context ctx() { return RuntimeEnvironment.getApplication(); }

    // The object outlives each test's application: no downloaded data is carried in or out
    @Before @After public void forgetDownloadedData() {
        // Empty objects leave only the shipped strings, which the first test expects.
        localiser.updateLocalisationData(null, new JSONObject(), "en");
        localiser.updateLocalisationData(null, new JSONObject(), "fr");
    }

    @Test public void shippedStringsAndTokens() {
        assertEquals("OK", localiser.stringForIdentifier("BaseOK"));
        assertNull(localiser.stringForIdentifier("NoSuchString"));
        // Known tokens are replaced and unknown ones stay exactly as written.
        assertEquals("Press OK or Cancel, not {$NoSuchString$}", localiser.translate("Press {$BaseOK$} or {$BaseCancel$}, not {$NoSuchString$}"));
        assertEquals("", localiser.translate(null));
        // An identifier comes back only when the whole string, apart from surrounding spaces, is
        // one token. Any other text around it gives null.
        assertEquals("PageBody", localiser.rawIdentifierFrom(" {$PageBody$} "));
        assertNull(localiser.rawIdentifierFrom("Read {$PageBody$}"));
    }

    @Test public void downloadedDataReplacesTheShippedStrings() throws Exception {
        localiser.updateLocalisationData(ctx(), new JSONObject("{BaseOK: 'Okay'}"), "en");
        assertEquals("Okay", localiser.stringForIdentifier("BaseOK"));
        // Downloaded data replaces strings key by key, and keys it lacks still fall back to the
        // shipped strings.
        assertEquals("Cancel", localiser.stringForIdentifier("BaseCancel"));
        assertEquals("Okay?", localiser.translate("{$BaseOK$}?"));
    }

    @Test public void systemLanguageUsesItsStoredDataThenEnglish() throws Exception {
        File folder = new File(ctx().getFilesDir(), "localisation");
        folder.mkdirs();
        // A stored localisation/fr.json in the files directory supplies the French strings.
        Files.write(new File(folder, "fr.json").toPath(), "{\"BaseOK\": \"D'accord\"}".getBytes("UTF-8"));
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.FRANCE);
            localiser.setupCurrentLanguageFromSystem(ctx());
            assertEquals("fr", localiser.getCurrentLanguage());
            assertFalse(localiser.isDefaultLanguage());
            assertEquals("D'accord", localiser.stringForIdentifier("BaseOK"));
            assertEquals("Cancel", localiser.stringForIdentifier("BaseCancel"));
            // The changed flag stays true across repeated setups until it is cleared. After that,
            // setting up the same language leaves it false.
            assertTrue(localiser.getLanguageChanged());

            localiser.setupCurrentLanguageFromSystem(ctx());
            assertTrue(localiser.getLanguageChanged());
            localiser.setLanguageChanged(false);
            localiser.setupCurrentLanguageFromSystem(ctx());
            assertFalse(localiser.getLanguageChanged());

            // Japanese has no stored file, so setup falls back to English and the shipped strings.
            Locale.setDefault(Locale.JAPAN);
            localiser.setupCurrentLanguageFromSystem(ctx());
            assertEquals("en", localiser.getCurrentLanguage());
            assertEquals("OK", localiser.stringForIdentifier("BaseOK"));
        } finally {
            // Restores the locale and reruns setup so the singleton does not stay on a language
            // this test chose.
            Locale.setDefault(locale);
            localiser.setupCurrentLanguageFromSystem(ctx());
        }
    }
}
