/*
 * Binds each search-result item to a row showing its name, manufacturer and details, and
 * highlights rows whose item is marked selected using theme colors. Rows are recycled through a
 * holder stored in the row tag, so the three text views are looked up only when a row is first
 * inflated.
 */
package de.garmenia.foodlogger;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class ProductSearchAdapter extends ArrayAdapter<FoodListItem> {
    private int layoutId = R.layout.product_search_list;
    private Context context;
    /**
     * This is the same array given to the superclass, and getView indexes it directly by position,
     * so it must stay in step with the adapter's data.
     */
    private FoodListItem[] items = null;

    public ProductSearchAdapter(Context p_context, FoodListItem[] p_items) {
        super(p_context, R.layout.product_search_list, p_items);
        this.context = p_context;
        this.items = p_items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ProductViewHolder holder;
        if (row == null) {
            // The context must be an Activity, because its layout inflater is used; any other
            // context fails this cast.
            row = ((Activity) this.context).getLayoutInflater().inflate(layoutId, parent, false);
            holder = new ProductViewHolder();
            holder.nameView = (TextView) row.findViewById(R.id.produkt_name);
            holder.manufacturerView = (TextView) row.findViewById(R.id.hersteller);
            holder.detailsView = (TextView) row.findViewById(R.id.produkt_daten);
            row.setTag(holder);
        } else {
            holder = (ProductViewHolder) row.getTag();
        }

        FoodListItem tmpProduct = this.items[position];
        holder.nameView.setText(tmpProduct.name);
        holder.manufacturerView.setText(tmpProduct.manufacturer);
        holder.detailsView.setText(tmpProduct.details);

        // Both branches set the background and every text color, because a recycled row may still
        // carry the selected look from the item it showed before.
        if (this.items[position].selected) {
            row.setBackgroundColor(NutritionPrefs.resolveThemeColor(this.context, R.attr.listViewSelectedBackground));
            holder.nameView.setTextColor(NutritionPrefs.resolveThemeColor(this.context, R.attr.listViewSelectedTextColor));
            holder.manufacturerView.setTextColor(NutritionPrefs.resolveThemeColor(this.context, R.attr.listViewSelectedTextColor));
            holder.detailsView.setTextColor(NutritionPrefs.resolveThemeColor(this.context, R.attr.listViewSelectedTextColor));
        } else {
            row.setBackgroundColor(NutritionPrefs.resolveThemeColor(this.context, R.color.transparent));
            holder.nameView.setTextColor(NutritionPrefs.resolveThemeColor(this.context, R.attr.listViewTextColor));
            holder.manufacturerView.setTextColor(NutritionPrefs.resolveThemeColor(this.context, R.attr.listViewTextColor));
            holder.detailsView.setTextColor(NutritionPrefs.resolveThemeColor(this.context, R.attr.listViewTextColor));
        }

        return row;
    }

    /**
     * Holds the row's three text views in the row tag so later binds skip findViewById.
     */
    static class ProductViewHolder {
        TextView detailsView;
        TextView manufacturerView;
        TextView nameView;

        ProductViewHolder() {
        }
    }
}
