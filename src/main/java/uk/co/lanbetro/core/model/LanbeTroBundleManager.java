package uk.co.lanbetro.core.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import uk.co.lanbetro.core.storage.StorageManager;

/**
 * Reads the bundles the cms writers stored under the storage folder (container/bundleId) and
 * keeps the loaded ones until clearCache().
 */
public class LanbeTroBundleManager {
    private static final String PREFS = "LanbeTroBundleManager";
    private static final String PREF_SELECTED_CONTENT_THEME_ID = "SelectedContentThemeId";

    private static final Map<String, LanbeTroBundle> sCache = new HashMap<>();

    /**
     * The bundle with that id in the container, or null when it is not on the device or its type
     * is not the one asked for (a null type matches any).
     */
    public static synchronized <T> T getBundle(Context context, String bundleId, String container, String type, Class<T> bundleClass) {
        if (bundleId == null) {
            return null;
        }

        String key = bundleClass.getName() + ":" + container + "/" + bundleId;
        LanbeTroBundle bundle = sCache.get(key);

        if (bundle == null) {
            bundle = createBundle(context, bundleId, type, bundleClass);
            if (bundle == null) {
                return null;
            }
            bundle.setPathToBundle(new File(StorageManager.INSTANCE.getDir(context), container + "/" + bundleId));
            if (!bundle.loadBundle()) {
                return null;
            }
            sCache.put(key, bundle);
        }

        if (type != null && !type.equals(bundle.getBundleType())) {
            return null;
        }

        return bundleClass.cast(bundle);
    }

    /**
     * A new list of every bundle of the container (of that type, when given), sorted by order.
     */
    public static synchronized <T> ArrayList<T> getBundles(Context context, String container, String type, Class<T> bundleClass) {
        ArrayList<LanbeTroBundle> bundles = new ArrayList<>();
        File[] folders = new File(StorageManager.INSTANCE.getDir(context), container).listFiles();

        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                if (folder.isDirectory()) {
                    T bundle = getBundle(context, folder.getName(), container, type, bundleClass);
                    if (bundle != null) {
                        bundles.add((LanbeTroBundle) bundle);
                    }
                }
            }
        }

        Collections.sort(bundles, new Comparator<LanbeTroBundle>() {
            @Override
            public int compare(LanbeTroBundle a, LanbeTroBundle b) {
                return Integer.compare(a.getOrder(), b.getOrder());
            }
        });

        ArrayList<T> result = new ArrayList<>();
        for (LanbeTroBundle bundle : bundles) {
            result.add(bundleClass.cast(bundle));
        }
        return result;
    }

    /**
     * A bundle that is the whole container, e.g. "BadgeGroups"; null when it is not on the
     * device.
     */
    public static synchronized <T> T getSingletonBundle(Context context, String name, Class<T> bundleClass) {
        String key = bundleClass.getName() + ":" + name;
        LanbeTroBundle bundle = sCache.get(key);

        if (bundle == null) {
            bundle = createBundle(context, name, null, bundleClass);
            if (bundle == null) {
                return null;
            }
            bundle.setPathToBundle(new File(StorageManager.INSTANCE.getDir(context), name));
            if (!bundle.loadBundle()) {
                return null;
            }
            sCache.put(key, bundle);
        }

        return bundleClass.cast(bundle);
    }

    public static synchronized void clearCache() {
        sCache.clear();
    }

    /**
     * The id of the content theme the user chose, or null.
     */
    public static String getSelectedContentThemeId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_SELECTED_CONTENT_THEME_ID, null);
    }

    public static void setSelectedContentThemeId(Context context, String contentThemeId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_SELECTED_CONTENT_THEME_ID, contentThemeId).apply();
    }

    private static LanbeTroBundle createBundle(Context context, String bundleId, String type, Class<?> bundleClass) {
        try {
            return (LanbeTroBundle) bundleClass.getConstructor(Context.class, String.class, String.class)
                    .newInstance(context.getApplicationContext(), bundleId, type);
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e(LanbeTroBundleManager.class.getName(), "Cannot create a " + bundleClass.getName(), e);
            return null;
        }
    }
}
