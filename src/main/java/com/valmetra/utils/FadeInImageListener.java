package com.valmetra.utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FadeInImageListener extends com.d.a.b.f.c {


    private Handler handler;

    static final List<String> displayedUrls = Collections.synchronizedList(new LinkedList<String>());

    @Override
    public void a(String imageUri, View view) {

    }

    @Override
    public void a(String imageUri, View view, Bitmap loadedImage) {
        if (loadedImage != null) {
            ImageView imageView = (ImageView) view;
            boolean firstDisplay = !displayedUrls.contains(imageUri);
            if (firstDisplay) {
                com.d.a.b.c.b_2.a(imageView, 500);
                displayedUrls.add(imageUri);
            }

            if(handler!=null){
                handler.sendEmptyMessage(2001);
            }
        }
    }

    @Override
    public void b(String imageUri, View view) {

    }

    @Override
    public void a(String imageUri, View view, com.d.a.b.a.b_2 failReason) {

    }

}
