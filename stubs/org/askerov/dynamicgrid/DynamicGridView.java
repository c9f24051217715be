// Stand-in for askerov's DynamicGrid DynamicGridView (not served here): a GridView whose long press starts edit mode.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class DynamicGridView extends GridView {
    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private boolean editMode;
    private OnDragListener dragListener;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void stopEditMode() {
        editMode = false;
    }

    public void setOnDragListener(OnDragListener listener) {
        dragListener = listener;
    }

    /** A long press puts the grid in edit mode with the pressed item picked up, then runs the given listener. */
    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        super.setOnItemLongClickListener((parent, view, position, id) -> {
            editMode = true;
            if (dragListener != null) dragListener.onDragStarted(position);
            return listener == null || listener.onItemLongClick(parent, view, position, id);
        });
    }
}
