package de.garmenia.foodlogger;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Adapter für die Alphabetische Index-Liste
 * Zeigt die Buchstaben auf der rechten Seite an
 */
class IndexAdapter extends ArrayAdapter<IndexEntry> {

    /**
     * ID des Layouts
     */
    private int layoutResId;
    /**
     * verfügbare Höhe für die Index-Liste
     */
    private int availableHeight;
    /**
     * Context des App
     */
    private Context context;
    /**
     * Array mit den Buchstaben und ob ein Eintrag für den Buchstaben vorhanden ist
     */
    private IndexEntry[] items = null;

    /**
     * Konstruktor
     *
     * @param context         Context des App
     * @param layoutResID     ID des Layouts
     * @param entries         beinhaltet die Buchstaben
     * @param availableHeight verfügbare Höhe für die Index-Liste
     */
    public IndexAdapter(Context context, int layoutResID, IndexEntry[] entries, int availableHeight) {
        super(context, layoutResID, entries);
        layoutResId = layoutResID;
        this.availableHeight = availableHeight;
        this.context = context;

        // items is the same array given to the superclass, so both see the same entries.
        items = entries;
    }

    /**
     * Erstellt ein View für ein Buchstabe
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        IndexLetterHolder holder = null;

        if (v == null) {
            // wenn ein neues View muss erstellt werden
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            v = inflater.inflate(layoutResId, parent, false);

            holder = new IndexLetterHolder();
            holder.letterView = (TextView) v.findViewById(R.id.index_letter);

            // n Bildpunkte in Abhängigkeit der verfügbaren Pixel
            float n = 1.0f;
            // pixelsN is 1 dp in pixels and textSize_dpi is 1 sp in pixels for the current
            // display.
            float pixelsN = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, n, context.getResources().getDisplayMetrics());
            float textSize_dpi = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, n, context.getResources().getDisplayMetrics());
            // Berechnung der Größe von TextSize
            float textSizeA = availableHeight - pixelsN * 16;
            textSizeA /= items.length * 2 * textSize_dpi;
            // Berechnung der Höhe der Buchstaben
            float textSizeB = 2 * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
            // Each row is fixed at 2 × 16 dp, e.g. 64 px at density 2.0. The int cast truncates
            // fractional pixels.
            holder.letterView.setHeight((int) textSizeB);
            holder.letterView.setMinimumHeight((int) textSizeB);
            // Setzt die Schriftgröße auf 16
            holder.letterView.setTextSize(16);

            // The holder is stored so recycled views skip findViewById and the size setup.
            v.setTag(holder);
        } else {
            // ansonsten einfach bestehenes View verwenden
            holder = (IndexLetterHolder) v.getTag();
        }

        // Text, flag and position are refreshed on every call because the view may have shown another
        // letter.
        IndexEntry item = items[position];
        holder.letterView.setText(item.text);
        holder.hasEntries = item.hasEntries;
        holder.letterView.setText(items[position].text);
        holder.hasEntries = items[position].hasEntries;
        holder.position = items[position].position;

        // Änderungen vornehmen
        if (!holder.hasEntries) {
            // Buchstaben bleiben Grau
            holder.letterView.setTextColor(0x44000000);
        } else {
            // Buchstaben erhalten die Farbe aus dem Theme
            holder.letterView.setTextColor(NutritionPrefs.resolveThemeColor(context, R.attr.alphaIndexTextColor));
        }
        return v;
    }


    /**
     * Helfer Klasse
     */
    static class IndexLetterHolder {
        /**
         * ein TextView Element
         */
        TextView letterView;
        /**
         * ob ein Eintrag für den Buchstaben vorhanden ist
         */
        boolean hasEntries;
        /**
         * Position des ersten Favoriten dieses Buchstabens
         */
        int position;
    }
}
