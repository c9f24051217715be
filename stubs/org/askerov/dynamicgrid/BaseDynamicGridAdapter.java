// Stand-in for askerov's DynamicGrid BaseDynamicGridAdapter (not served here): a grid adapter over a list of items with stable ids.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDynamicGridAdapter extends BaseAdapter {
    private final List<Object> items;

    /** The grid's column count comes from its layout, so columnCount is not kept. */
    protected BaseDynamicGridAdapter(Context context, List<?> items, int columnCount) {
        this.items = new ArrayList<>(items);
    }

    /** An item's id is its place in the list given at construction, so it stays with the item. */
    @Override
    public long getItemId(int position) {
        return items.indexOf(getItem(position));
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
