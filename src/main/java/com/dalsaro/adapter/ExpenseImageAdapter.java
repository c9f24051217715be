/*
 * Turns a shared list of receipt file paths into one ImagePageFragment per path. getItem hands
 * each path over in the fragment's arguments under "path", and the fragment decodes it into an
 * ImageView when its view is created. getItemPosition always answers POSITION_NONE, so
 * notifyDataSetChanged after a change to the list makes the pager drop and recreate its pages.
 * Only the current page is resumed, as the constructor sets.
 */
package com.dalsaro.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

// Pages of the receipt viewer: one page per attached file path of the given list.
public class ExpenseImageAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<String> imagePathList;

    public ExpenseImageAdapter(FragmentManager fragmentManager, ArrayList<String> imagePathList) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // Held, not copied: a caller's edit to the list followed by notifyDataSetChanged is what
        // the pager sees.
        this.imagePathList = imagePathList;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // The path travels in arguments rather than in a constructor, so a fragment that the
        // fragment manager recreates still knows its file.
        args.putString("path", imagePathList.get(position));
        Fragment page = new ImagePageFragment();
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return imagePathList.size();
    }

    // Every page is rebuilt when the list changes, so a deleted receipt is not shown again.
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    // One receipt: an image file, or the first page of a PDF.
    public static class ImagePageFragment extends Fragment {

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            ImageView imageView = new ImageView(inflater.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A null bitmap, from an unreadable image or a failed PDF render, leaves the ImageView
            // blank.
            imageView.setImageBitmap(loadBitmap(requireArguments().getString("path", "")));
            return imageView;
        }

        private static Bitmap loadBitmap(String path) {
            // The extension test ignores case, so "RECEIPT.PDF" is rendered as a PDF. Any other
            // name is decoded as an image at full size.
            if (!path.toLowerCase().endsWith(".pdf")) {
                return BitmapFactory.decodeFile(path);
            }
            // try-with-resources closes the page, then the renderer, then the descriptor, so the
            // page is closed before its renderer.
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor);
                 PdfRenderer.Page page = renderer.openPage(0)) {
                // The bitmap takes the page's own reported size, so a 612 x 792 page gives a 612 x
                // 792 bitmap.
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                // Filled white first, because render draws only the page content and a transparent
                // background would otherwise show through.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
