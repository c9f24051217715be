// Stand-in for mirko's TabBarView TabView (not served here): one tab, showing its page's icon or title.
package com.mirko.tbv;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabView extends LinearLayout {
    public TabView(Context context, Drawable icon, CharSequence title) {
        super(context);
        setGravity(Gravity.CENTER);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, 0, pad, 0);
        if (icon != null) {
            ImageView image = new ImageView(context);
            image.setImageDrawable(icon);
            addView(image);
        } else {
            TextView text = new TextView(context);
            text.setText(title);
            addView(text);
        }
    }
}
