package com.dalsaro.util;

import android.graphics.Point;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

/** Showcase target at the centre of a toolbar action item. */
public class ToolbarActionItemTarget implements Target {
    private final Toolbar toolbar;
    private final int menuItemId;

    public ToolbarActionItemTarget(Toolbar toolbar, int menuItemId) {
        this.toolbar = toolbar;
        this.menuItemId = menuItemId;
    }

    /** The item's centre, or the toolbar's while the item is not shown. */
    @Override
    public Point getPoint() {
        View item = toolbar.findViewById(menuItemId);
        return new ViewTarget(item != null ? item : toolbar).getPoint();
    }
}
