/*
 * Keeps the chosen light or dark theme in private shared preferences and applies it to a context.
 * It also adds a View submenu whose two items switch the theme. Choosing an item saves the value
 * and restarts the current activity, so setTheme(Context) can apply the new value while that
 * activity is created.
 */
package bme.ui.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import biz.velrilix.budgetlib.R;

public class MenuView
{
    /**
     * The preferences file and the key inside it are both named theme.
     */
    private static String PREFERENCES_NAME = "theme";
    private static String PREFERENCES_THEME = "theme";
    public static final int THEME_LIGHT = 1;
    public static final int THEME_DARK = 2;

    /**
     * Falls back to THEME_LIGHT when nothing has been saved.
     */
    public static int getTheme( Context context )
    {
        SharedPreferences prefs = context.getSharedPreferences( PREFERENCES_NAME, context.MODE_PRIVATE );
        return prefs.getInt( PREFERENCES_THEME, THEME_LIGHT );
    }
    private static void saveTheme( Context context, int theme )
    {
        SharedPreferences.Editor editor = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE ).edit();
        editor.putInt( PREFERENCES_THEME, theme );
        editor.commit();
    }
    /**
     * Any stored value other than THEME_DARK, unknown ones included, selects the light style.
     * Android applies a theme only to views inflated after this call, so it belongs before
     * setContentView.
     */
    public static int setTheme( Context context )
    {
        int theme = getTheme( context );
        if ( theme == THEME_DARK )
            context.setTheme( R.style.BudgetBlitzTheme );
        else 
            context.setTheme( R.style.BudgetBlitzTheme_Light );
        return theme;
    }
    /**
     * Saves the theme and recreates this same activity, whereas the menu path starts a fresh
     * instance.
     */
    public static void setTheme( Activity activity, int theme )
    {
        saveTheme( activity, theme );
        activity.recreate();
    }
    public static void refreshActvity( Activity activity )
    {
        // Starts a new instance of the same activity class and finishes this one; the new intent
        // carries none of the original intent's extras.
        Intent i = new Intent( activity, activity.getClass() );
        activity.startActivity( i );
        activity.finish();
    }
    public static void onCreateOptionsMenu( Context context, Menu menu, int iGroupId )
    {
        SubMenu mnu = menu.addSubMenu( 0, 0, iGroupId, R.string.menu_group_view );
        mnu.getItem().setShowAsAction( MenuItem.SHOW_AS_ACTION_NEVER );
        MenuHelper.setSubmenuIcon( context, mnu );
        mnu.add( 0, R.string.menu_group_view_light, 0, R.string.menu_group_view_light ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT );
        mnu.add( 0, R.string.menu_group_view_dark, 0, R.string.menu_group_view_dark ).setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT );
    }
    /**
     * Returns false for ids other than the two theme items, so the caller can hand the item on.
     */
    public static boolean onOptionsItemSelected( Activity activity, MenuItem item )
    {
        boolean ret = true;
        int id = item.getItemId();
        if ( id == R.string.menu_group_view_light )
        {
            saveTheme( activity, THEME_LIGHT );
            refreshActvity( activity );
        } else if ( id == R.string.menu_group_view_dark )
        {
            saveTheme( activity, THEME_DARK );
            refreshActvity( activity );
        }
        else
            ret = false;
        return ret;
    }
}
