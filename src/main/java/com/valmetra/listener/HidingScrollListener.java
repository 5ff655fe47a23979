/*
 * Calls onHide or onShow once scrolling against the current state adds up to more than 20 pixels,
 * and shows the controls whenever the first item is at the top. scrollDistance resets to 0 each
 * time the state flips through onHide or onShow.
 */
package com.valmetra.listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {

    private int scrollDistance = 0;
    private boolean controlsVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Requires a LinearLayoutManager or a subclass of it; any other manager type makes this
        // cast throw.
        if( ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0){
            // on top
            if(!controlsVisible){
                onShow();
                controlsVisible = true;
            }
        }
        else if (scrollDistance > 20 && controlsVisible) {
            onHide();
            controlsVisible = false;
            scrollDistance = 0;
        } else if (scrollDistance < -20 && !controlsVisible) {
            onShow();
            controlsVisible = true;
            scrollDistance = 0;
        }

        // Only downward movement counts while the controls are visible, and only upward movement
        // while they are hidden. Example: three scrolls of dy 8 reach 24, and the next call hides
        // the controls.
        if ( (controlsVisible && dy>0) || (!controlsVisible && dy<0)) {
            scrollDistance += dy;
        }
    }

    public abstract void onHide();
    public abstract void onShow();
}
