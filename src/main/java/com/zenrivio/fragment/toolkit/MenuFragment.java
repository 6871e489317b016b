/*
 * Asks for options-menu callbacks in onCreate. When the menu is built, it adds one item from the
 * protected menu fields. A selection whose id equals menuItemId runs performAction, and any other
 * id goes to the superclass.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Headless fragment that adds one item to the options menu and performs its action when the item
 * is selected.
 */
public class MenuFragment extends ActionFragment {
    protected int menuItemId = Menu.NONE;
    protected int menuOrder = Menu.NONE;
    protected CharSequence menuTitle = null;
    protected int menuIcon = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call the framework never calls onCreateOptionsMenu for this fragment.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem item = menu.add(Menu.NONE, this.menuItemId, this.menuOrder, this.menuTitle);
        // An icon of 0 means none, so the item shows only its title.
        if (0 != this.menuIcon) {
            item.setIcon(this.menuIcon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == this.menuItemId) {
            return this.performAction();
        }
        return super.onOptionsItemSelected(item);
    }
}
