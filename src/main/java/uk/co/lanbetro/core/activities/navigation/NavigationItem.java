/*
 * Holds the data for one drawer entry. A SECTION is built from a title alone. An ACTION carries
 * either a fragment class or a runnable, plus an argument bundle, an icon and a default flag. The
 * menu builder reads the type, title and icon and writes back the menu item id, which stays 0
 * until it is set. The argument bundle's CONTENT_THEMES list also decides which content themes
 * show the item.
 */
package uk.co.lanbetro.core.activities.navigation;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

/**
 * One entry of the navigation drawer: a section heading, or an action that shows a fragment or
 * runs a runnable. The menu item id is given by NavigationMenuBuilder.
 */
public class NavigationItem
{
    public enum NavigationItemType
    {
        SECTION,
        ACTION
    }

    private NavigationItemType mType;
    private String mTitle;
    /**
     * A value of 0 means no icon; the menu builder sets an icon only when this is non-zero.
     */
    private int mIconRes;
    private Class<?> mFragmentClass;
    private Bundle mBundle;
    private boolean mIsDefault;
    private Runnable mRunnable;
    private int mMenuItemId;

    public NavigationItem(String sectionTitle)
    {
        mType = NavigationItemType.SECTION;
        mTitle = sectionTitle;
    }

    public NavigationItem(String title, int iconRes, Class<?> fragmentClass, Bundle args, boolean isDefault)
    {
        mType = NavigationItemType.ACTION;
        mTitle = title;
        mIconRes = iconRes;
        mFragmentClass = fragmentClass;
        mBundle = args;
        mIsDefault = isDefault;
    }

    public NavigationItem(String title, int iconRes, boolean isDefault, Runnable action, Bundle args)
    {
        mType = NavigationItemType.ACTION;
        mTitle = title;
        mIconRes = iconRes;
        mIsDefault = isDefault;
        mRunnable = action;
        mBundle = args;
    }

    public NavigationItemType getType()
    {
        return mType;
    }

    /**
     * The context is not used; the stored title is returned exactly as it was given.
     */
    public String getTitleString(Context context)
    {
        return mTitle;
    }

    public int getIconRes()
    {
        return mIconRes;
    }

    public Class<?> getFragmentClass()
    {
        return mFragmentClass;
    }

    public Bundle getBundle()
    {
        return mBundle;
    }

    public boolean getIsDefault()
    {
        return mIsDefault;
    }

    public Runnable getRunnable()
    {
        return mRunnable;
    }

    public int getMenuItemId()
    {
        return mMenuItemId;
    }

    public void setMenuItemId(int menuItemId)
    {
        mMenuItemId = menuItemId;
    }

    // Items with no CONTENT_THEMES list are available for every content theme.
    public boolean isAvailableForContentTheme(String contentThemeId)
    {
        if ((mBundle == null) || !mBundle.containsKey("CONTENT_THEMES")) {
            return true;
        }

        // A key that is present but holds null also counts as unrestricted. Otherwise the theme id
        // must appear in the list by equals; for example, a list of ["a","b"] hides the item for
        // theme "c".
        List<String> themeIds = mBundle.getStringArrayList("CONTENT_THEMES");
        return (themeIds == null) || themeIds.contains(contentThemeId);
    }
}
