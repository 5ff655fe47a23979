/*
 * Binds one announcement's image, description and date into a child row, loading the image through
 * the shared ImageLoader that the application configures.
 */
package com.valmetra.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.f.expandable.holder.ChildViewHolder;
import com.valmetra.R;
import com.valmetra.model.Announcement;
import com.valmetra.utils.StringUtils;

public class AnnounceContentViewHolder extends ChildViewHolder {

    private ImageView imageView;
    private TextView contentText;
    private TextView dateText;

    public AnnounceContentViewHolder(View itemView) {
        super(itemView);

        imageView = (ImageView)itemView.findViewById(R.id.iv_image);
        contentText = (TextView)itemView.findViewById(R.id.txt_content);
        dateText = (TextView)itemView.findViewById(R.id.txt_date);
    }

    public void bind(Announcement announce) {

        // Visibility is set in both branches because holders are reused: a row that last showed an
        // image must hide it when the new announcement has none.
        if (!StringUtils.isEmpty(announce.imageUrl)) {
            imageView.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(announce.imageUrl, imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        contentText.setText(announce.description);
        dateText.setText(announce.date);
    }
}
