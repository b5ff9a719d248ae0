/*
 * Supplies the rows of the navigation drawer list, each with a title and an icon taken from two
 * parallel arrays by position. Every icon is tinted with the theme's drawerIconColor attribute,
 * and the row whose position is checked in the drawer ListView is shown in bold.
 */
package de.garmenia.foodlogger;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

// Adapter für das Navigation Drawer
public class DrawerIconAdapter extends BaseAdapter {

    private Context context;
    private String[] titles;    // Array mit den Titeln
    private int[] icons;        // Array der Icons
    private LayoutInflater inflater;

    TypedValue typedValue;
    Resources.Theme theme;

    /**
     * The context must be an Activity, because its theme is taken through a cast. The icons array
     * needs at least as many entries as titles, since getCount uses only titles.length.
     */
    public DrawerIconAdapter(Context context, String[] titles, int[] icons) {
        this.context = context;
        this.titles = titles;
        this.icons = icons;

        typedValue = new TypedValue();
        theme = ((Activity) this.context).getTheme();
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent is done only when no recycled row is passed in;
            // recycled rows are reused as they are.
            convertView = inflater.inflate(R.layout.drawer_icon_list_item, null);
        }

        TextView title = (TextView) convertView.findViewById(R.id.title);
        ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

        title.setText(titles[position]);
        icon.setImageResource(icons[position]);
        // Icons mit dem Attribut drawerIconColor des Themes einfärben
        theme.resolveAttribute(R.attr.drawerIconColor, typedValue, true);
        // The single TypedValue is reused and overwritten on every call. Its data field holds the
        // resolved color value that is handed to setColorFilter.
        int color = typedValue.data;
        icon.setColorFilter(color);

        // Looks up the drawer ListView under parent by id to ask for the checked state, so the
        // list must carry the id left_drawer_list.
        ListView lv = (ListView) parent.findViewById(R.id.left_drawer_list);
        // Both branches set the typeface, because a recycled row may still be bold from the item
        // it showed before.
        if (lv.isItemChecked(position)) {
            title.setTypeface(null, Typeface.BOLD);
        } else {
            title.setTypeface(null, Typeface.NORMAL);
        }

        return convertView;
    }

}
