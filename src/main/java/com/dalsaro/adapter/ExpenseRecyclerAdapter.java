/*
 * Binds a list of receipt paths to square ImageViews built in code. A PDF gets an attachment icon
 * and an image gets a subsampled decode. Taps and long presses go to caller-supplied listeners
 * with the item's position. The click listener is rebuilt with the bound position on each bind,
 * while the long-press listener is made once per view and reads the holder's position when
 * pressed.
 */
package com.dalsaro.adapter;

import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaro.R;
import com.dalsaro.interfaces.OnItemClickListener;
import com.dalsaro.interfaces.OnItemLongClickListener;

import java.util.ArrayList;

// Thumbnails of the receipts attached to an entry; a tap opens one, a long press offers to delete it.
public class ExpenseRecyclerAdapter extends RecyclerView.Adapter<ExpenseRecyclerAdapter.ViewHolder> {
    private final ArrayList<String> imagePathList;
    private final FragmentActivity activity;
    private final OnItemClickListener.OnItemClickCallback clickCallback;
    private final OnItemLongClickListener longClickListener;

    public ExpenseRecyclerAdapter(ArrayList<String> imagePathList, FragmentActivity activity,
                                  OnItemClickListener.OnItemClickCallback clickCallback, OnItemLongClickListener longClickListener) {
        this.imagePathList = imagePathList;
        this.activity = activity;
        this.clickCallback = clickCallback;
        this.longClickListener = longClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The side is the platform thumbnail_width dimension and the end margin is a tenth of it
        // by integer division, so a 96 px side leaves 9 px between thumbnails.
        int size = activity.getResources().getDimensionPixelSize(android.R.dimen.thumbnail_width);
        ImageView imageView = new ImageView(activity);
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(size, size);
        params.setMarginEnd(size / 10);
        imageView.setLayoutParams(params);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ViewHolder holder = new ViewHolder(imageView);
        // Returning true consumes the long press, so the click listener set in onBindViewHolder
        // does not also fire.
        imageView.setOnLongClickListener(view -> {
            longClickListener.onItemLongClick(view, holder.getAdapterPosition());
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String path = imagePathList.get(position);
        // This is the same case-insensitive .pdf test as the pager pages use, so both agree on
        // which files get the icon.
        if (path.toLowerCase().endsWith(".pdf")) {
            holder.imageView.setImageResource(R.drawable.ic_attach);
        } else {
            // Decoded at about a quarter of its size per side; thumbnails need no more.
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 4 keeps every fourth pixel in each direction, so a 4000 x 3000 photo
            // decodes to 1000 x 750 and needs a sixteenth of the memory.
            options.inSampleSize = 4;
            holder.imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
        }
        // The position is fixed at bind time. After an item is removed, the remaining rows must be
        // rebound, or a tap reports the position they had before.
        holder.imageView.setOnClickListener(new OnItemClickListener(position, clickCallback));
    }

    @Override
    public int getItemCount() {
        return imagePathList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        ViewHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }
}
