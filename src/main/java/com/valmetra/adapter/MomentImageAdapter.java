/*
 * Drives an image strip for composing a moment. Each entry in the shared path list becomes a
 * thumbnail with a delete button, and an entry with an empty path becomes an add slot. Add and
 * delete taps go to the ImageListener. removeItem drops a path and refreshes the rows after it.
 */
package com.valmetra.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetra.R;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.StringUtils;

import java.util.List;

public class MomentImageAdapter extends RecyclerView.Adapter<MomentImageAdapter.ImageHolder> {

    public class ImageHolder extends RecyclerView.ViewHolder {

        public final View rootView;
        public final ImageView imageView;
        public final ImageView addView;
        public final ImageView deleteView;

        public String path;

        public ImageHolder(View view) {
            super(view);
            rootView = view;

            imageView = (ImageView) view.findViewById(R.id.image);
            addView = (ImageView) view.findViewById(R.id.ivAdd);
            deleteView = (ImageView) view.findViewById(R.id.ivDelete);
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    private final List<String> paths;
    /**
     * It is called without a null check in both tap handlers, so it must be non-null once rows can
     * be tapped.
     */
    private ImageListener listener;
    private int selected = -1;

    private Context context;

    public MomentImageAdapter(final List<String> paths, ImageListener listener) {
        this.paths = paths;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    public ImageHolder createHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_moment_image, parent, false);

        ImageHolder holder = new ImageHolder(view);

        return holder;
    }

    public void bindHolder(final ImageHolder holder, final int position) {
        holder.path = paths.get(position);

        holder.addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the holder's current path, which is empty for the add slot.
                listener.onAddClick(holder.path);
            }
        });

        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is captured at bind time. After a removal, the rows that moved must be
                // rebound so their delete taps report the right index; removeItem does that.
                listener.onDeleteClick(position);
            }
        });

        // an empty path is the "add image" slot
        if(StringUtils.isEmpty(holder.path)){
            holder.deleteView.setVisibility(View.GONE);
            holder.addView.setVisibility(View.VISIBLE);
            // Resource 0 clears any image left from an earlier bind of this holder.
            holder.imageView.setImageResource(0);

        }else{
            holder.deleteView.setVisibility(View.VISIBLE);
            holder.addView.setVisibility(View.GONE);

            // Loaded with the image library's default behavior, without the fade-in listener the
            // other adapters pass.
            ImageLoader.getInstance().displayImage(CommonUtils.toThumbnailUrl(holder.path), holder.imageView);
        }
    }

    @Override
    public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ImageHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void removeItem(int position) {
        paths.remove(position);
        notifyItemRemoved(position);
        // Rebinding from the removed position onward refreshes the positions captured by the
        // delete listeners of the rows that moved up.
        notifyItemRangeChanged(position, paths.size());
    }


    public interface ImageListener{
        void onDeleteClick(int position);
        void onAddClick(String path);
    }

}
