/*
 * Feeds a Gallery one image per resource id, reusing a recycled ImageView when one is passed in;
 * the item id is the position.
 */
package com.drarano.srd1.lib.ui.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Adapter of the carousel: one ImageView per drawable id, with an explicit size that GalleryFlow
 * reads for its transformation.
 */
public class GalleryAdapter extends BaseAdapter {
	/** Side of one tile in dp. */
	private static final int ITEM_SIZE_DP = 160;
	private Context mContext;
	private Integer[] mImageIds;

	public GalleryAdapter(Context c, Integer[] ImageIds) {
		mContext = c;
		mImageIds = ImageIds;
	}

	@Override
	public int getCount() {
		return mImageIds.length;
	}

	@Override
	public Object getItem(int position) {
		return mImageIds[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView i = (convertView instanceof ImageView) ? (ImageView) convertView : new ImageView(mContext);
		// Converts 160 dp to pixels with rounding: at density 1.33 that is 212.8 + 0.5, stored as
		// 213.
		int size = (int) (ITEM_SIZE_DP * mContext.getResources().getDisplayMetrics().density + 0.5f);
		i.setImageResource(mImageIds[position]);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// Set again on every call, including on reused views, so all tiles stay square and equal.
		i.setLayoutParams(new Gallery.LayoutParams(size, size));
		return i;
	}
}
