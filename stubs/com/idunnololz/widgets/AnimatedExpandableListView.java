/*
 * Small working replacement for com.idunnololz.widgets.AnimatedExpandableListView, a third-party
 * widget that no registry here serves. It is a plain ExpandableListView whose "with animation"
 * members expand and collapse the group at once; expanding the last group scrolls it into view
 * when setLastGroupAnimation(true) was set.
 */
package com.idunnololz.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class AnimatedExpandableListView extends ExpandableListView {

    private boolean mLastGroupAnimation = false;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLastGroupAnimation(boolean lastGroupAnimation) {
        mLastGroupAnimation = lastGroupAnimation;
    }

    /** Groups open and close at once here, so there is no animation to delay. */
    public void setAnimationDelay(int delay) {
    }

    public boolean expandGroupWithAnimation(int groupPos) {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        boolean last = adapter != null && groupPos == adapter.getGroupCount() - 1;
        // The framework's animate flag scrolls the opened group's children into view.
        return expandGroup(groupPos, mLastGroupAnimation && last);
    }

    public boolean collapseGroupWithAnimation(int groupPos) {
        return collapseGroup(groupPos);
    }
}
