/*
 * Shows a full-screen pager over image URLs passed in the intent, opening at a chosen index.
 * readIntentExtras must run before initViews, because the adapter count and the arrow setup read
 * imageUrls. With more than one image, left and right arrows move through the pages and wrap
 * around at the ends; with one image, the arrows are hidden. Each page is inflated on demand. GIFs
 * load through Ion, and other images load through Universal Image Loader, which attaches PhotoView
 * zoom once the bitmap arrives.
 */
package com.valmetra.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import uk.co.senab.photoview.PhotoViewAttacher;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valmetra.MyApplication;
import com.valmetra.R;
import com.valmetra.utils.CommonUtils;
import com.valmetra.utils.HackyViewPager;

import java.util.ArrayList;

public class ImageViewActivity extends BaseActivity {
	private MyApplication app;
	
	private HackyViewPager pager;
	private ArrayList<String> imageUrls;
	private int selectedIndex = 0;
	private PagerAdapter pagerAdapter;
	
	private void readIntentExtras() {
		app = (MyApplication) getApplicationContext();
		// Callers must supply extras holding "image_list" and "selected_id"; the list also drives
		// getCount.
		imageUrls = getIntent().getExtras().getStringArrayList("image_list");
		selectedIndex = getIntent().getExtras().getInt("selected_id");
	}
	
	private void initViews() {
		pager = (HackyViewPager) findViewById(R.id.pager);
		pagerAdapter = new ImagePagerAdapter(getApplicationContext());
		pager.setAdapter(pagerAdapter);
		if(imageUrls.size() > 1)
		{
			// the arrows wrap around at both ends
			findViewById(R.id.ivImageLeft).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With 3 images, left from page 0 goes to 2 and right from page 2 goes to 0.
					int left = (pager.getCurrentItem() <= 0) ? pagerAdapter.getCount() - 1 : pager.getCurrentItem() - 1;
					pager.setCurrentItem(left, true);
				}
			});
			
			findViewById(R.id.ivImageRight).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int right = (pager.getCurrentItem() >= pagerAdapter.getCount() - 1) ? 0 : pager.getCurrentItem() + 1;
					pager.setCurrentItem(right, true);
				}
			});
		}
		else
		{
			findViewById(R.id.ivImageLeft).setVisibility(View.GONE);
			findViewById(R.id.ivImageRight).setVisibility(View.GONE);
		}
		// Jumps without smooth scrolling so the pager opens directly on the chosen image; the
		// index is used as given.
		pager.setCurrentItem(selectedIndex, false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);
		
		// FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		
		readIntentExtras();
		initViews();
	}
	
	/**
	 * Pages are built fresh in instantiateItem and removed in destroyItem. The page view itself is
	 * the key object, so isViewFromObject compares the view with it directly.
	 */
	private class ImagePagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;

		public ImagePagerAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object instantiateItem(View view, int position) {
			// Inflated without a parent; it is added to the pager at index 0 once loading has been
			// started.
			View imageLayout = inflater.inflate(R.layout.item_image_view, null);
			ImageView imageView = (ImageView) imageLayout.findViewById(R.id.imageView);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			final ProgressBar progressBar = (ProgressBar) imageLayout.findViewById(R.id.pbLoading);

			// CommonUtils.isGif decides the loader: GIFs go through Ion, and all other URLs go
			// through ImageLoader with progress callbacks.
			if (!CommonUtils.isGif(imageUrls.get(position))) {
				ImageLoader.getInstance().displayImage(imageUrls.get(position), imageView,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								progressBar.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								progressBar.setVisibility(View.GONE);
								// Zoom and pan are attached only after a successful load, so
								// failed or cancelled pages stay plain.
								new PhotoViewAttacher((ImageView) view);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								progressBar.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
								progressBar.setVisibility(View.GONE);
							}
						});
			} else {
				Ion.with(ImageViewActivity.this)
						.load(imageUrls.get(position)).withBitmap()
						.intoImageView(imageView).setCallback(new FutureCallback<ImageView>() {
							@Override
							public void onCompleted(Exception paramException,
									ImageView paramR) {
								// Hides the spinner whether the Ion load succeeded or passed an
								// exception.
								progressBar.setVisibility(View.GONE);
							}
						});
			}

			((ViewPager) view).addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// Saves no state, matching the empty restoreState.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}
}
