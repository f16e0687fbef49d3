/*
 * Applies one colour filter to each menu item's icon and recurses into sub menus, so nested items
 * are tinted too.
 */
package uk.co.lanbetro.core.utils;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Tints every icon of a menu, sub menus included, with one colour.
 */
public class MenuTintUtils
{
    public static void tintAllIcons(Menu menu, int color)
    {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                // mutate gives this icon its own state, so the tint does not spread to other
                // places sharing the same drawable.
                icon = icon.mutate();
                icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                item.setIcon(icon);
            }
            if (item.hasSubMenu()) {
                // Recursion goes as deep as the sub menus are nested.
                tintAllIcons(item.getSubMenu(), color);
            }
        }
    }
}
