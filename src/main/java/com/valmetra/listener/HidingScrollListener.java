package com.valmetra.listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class HidingScrollListener extends RecyclerView.m {

    private int scrollDistance = 0;
    private boolean controlsVisible = true;

    @Override
    public void a(RecyclerView recyclerView, int dx, int dy) {
        super.a(recyclerView, dx, dy);

        if( ((LinearLayoutManager)recyclerView.getLayoutManager()).m() == 0){
            // on top
            if(!controlsVisible){
                b();
                controlsVisible = true;
            }
        }
        else if (scrollDistance > 20 && controlsVisible) {
            a();
            controlsVisible = false;
            scrollDistance = 0;
        } else if (scrollDistance < -20 && !controlsVisible) {
            b();
            controlsVisible = true;
            scrollDistance = 0;
        }

        if ( (controlsVisible && dy>0) || (!controlsVisible && dy<0)) {
            scrollDistance += dy;
        }
    }

    public abstract void a();
    public abstract void b();
}
