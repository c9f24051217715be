/*
 * Callback reporting the view and row position of a long click.
 */
package com.dalsaro.interfaces;

import android.view.View;

public interface OnItemLongClickListener {
    void onItemLongClick(View view, int position);
}
