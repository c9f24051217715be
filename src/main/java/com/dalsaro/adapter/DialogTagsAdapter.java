/*
 * Keeps a fixed tag list plus a list of the tag indexes now shown. filter rebuilds that index
 * list, and onBindViewHolder maps each row position back through it, so the checked states in
 * checkBoxStateArr stay tied to tags rather than to rows. The constructor sizes the state array
 * from the tag list and runs an empty filter. The list is held by reference and the array is sized
 * only once, so the tag list must not change size while the adapter is in use.
 */
package com.dalsaro.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;

import java.util.ArrayList;

// Checkable hash-tag list of the tags dialog, narrowed by filter.
public class DialogTagsAdapter extends RecyclerView.Adapter<DialogTagsAdapter.ViewHolder> {
    // Indexed like the list given to the constructor, whatever the filter shows.
    public boolean[] checkBoxStateArr;
    private final ArrayList<String> tags;
    private final ArrayList<Integer> shownIndexes = new ArrayList<>();
    private final LayoutInflater inflater;

    public DialogTagsAdapter(ArrayList<String> tags, Context context) {
        this.tags = tags;
        this.inflater = LayoutInflater.from(context);
        checkBoxStateArr = new boolean[tags.size()];
        // An empty query is contained in every string, so every index from 0 to size-1 is shown at
        // first.
        filter("");
    }

    // Shows the tags that contain text, ignoring case; a hidden tag keeps its checked state.
    public void filter(String text) {
        // Only the query is trimmed, not the tags: filter(" Food ") searches for "food", so a tag
        // "#FoodBill" keeps its index.
        String query = text.toLowerCase().trim();
        shownIndexes.clear();
        for (int i = 0; i < tags.size(); i++) {
            if (tags.get(i).toLowerCase().contains(query)) {
                shownIndexes.add(i);
            }
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder((CheckBox) inflater.inflate(R.layout.row_dialog_check, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position counts shown rows only; with tags [a, b, c] and a filter leaving [0, 2], row 1
        // binds tag index 2.
        final int index = shownIndexes.get(position);
        // The old listener is removed before setChecked, or a recycled view would write this row's
        // state into the slot of the tag it showed before.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setText(tags.get(index).trim());
        holder.checkBox.setChecked(checkBoxStateArr[index]);
        // index is captured for this bind, so a toggle writes the slot of the tag this view now
        // shows.
        holder.checkBox.setOnCheckedChangeListener((button, checked) -> checkBoxStateArr[index] = checked);
    }

    @Override
    public int getItemCount() {
        return shownIndexes.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        ViewHolder(CheckBox checkBox) {
            super(checkBox);
            this.checkBox = checkBox;
        }
    }
}
