package uk.co.lanbetro.core.activities.navigation;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

/**
 * Fills the drawer menu from the navigation items: each section heading opens a sub menu, and the
 * actions get the ids 1, 2, 3... in the order given.
 */
public class NavigationMenuBuilder
{
    private Context mContext;
    private Menu mMenu;
    private List<NavigationItem> mItems;

    public NavigationMenuBuilder(Context context, Menu menu, List<NavigationItem> items)
    {
        mContext = context;
        mMenu = menu;
        mItems = items;
    }

    // Returns the menu id of the default item, or 0 when there is none.
    public int build(NavigationItem defaultItem)
    {
        mMenu.clear();

        Menu section = mMenu;
        int nextId = 1;

        for (NavigationItem item : mItems) {

            if (item.getType() == NavigationItem.NavigationItemType.SECTION) {
                section = mMenu.addSubMenu(item.getTitleString(mContext));
                continue;
            }

            item.setMenuItemId(nextId);
            MenuItem menuItem = section.add(Menu.NONE, nextId, nextId, item.getTitleString(mContext));
            menuItem.setCheckable(true);
            if (item.getIconRes() != 0) {
                menuItem.setIcon(item.getIconRes());
            }
            nextId++;
        }

        return (defaultItem != null) ? defaultItem.getMenuItemId() : 0;
    }
}
