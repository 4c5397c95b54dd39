/*
 * ViewPager adapter that builds one zoomable PhotoView per page and attaches the shared tap, scale
 * and double-tap listeners to it. It passes each page's large and small image URLs to
 * RaldavanDownLoadManager, which loads the image into that view. The page count follows the
 * large-URL list, and the pager creates and removes pages on demand.
 */
package com.raldavan.kind.activity;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.raldavan.business.RaldavanDownLoadManager;

import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 竖屏阅读的ViewPager数据适配器，每页一个可缩放的PhotoView
 */
public class RaldavanKindReaderPagerAdapter extends PagerAdapter {
	private List<String> mListURLs;
	private List<String> mListURLSmalls;
	private PhotoViewAttacher.OnPhotoTapListener mOnPhotoTapListener;
	private PhotoViewAttacher.OnViewScaleListener mOnViewScaleListener;
	private PhotoViewAttacher.OnViewDoubleListener mOnViewDoubleListener;
	private int mIssueid;

	public RaldavanKindReaderPagerAdapter(List<String> listURLs, List<String> listURLSmalls,
			PhotoViewAttacher.OnPhotoTapListener onPhotoTapListener,
			PhotoViewAttacher.OnViewScaleListener onViewScaleListener,
			PhotoViewAttacher.OnViewDoubleListener onViewDoubleListener, int issueid) {
		mListURLs = listURLs;
		mListURLSmalls = listURLSmalls;
		mOnPhotoTapListener = onPhotoTapListener;
		mOnViewScaleListener = onViewScaleListener;
		mOnViewDoubleListener = onViewDoubleListener;
		mIssueid = issueid;
	}

	@Override
	public int getCount() {
		return mListURLs.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		PhotoView photoView = new PhotoView(container.getContext());
		photoView.setOnPhotoTapListener(mOnPhotoTapListener);
		photoView.setOnViewScaleListener(mOnViewScaleListener);
		photoView.setOnViewDoubleListener(mOnViewDoubleListener);
		// 没有页面时只有一个空的大图URL，没有小图
		String smallUrl = position < mListURLSmalls.size() ? mListURLSmalls.get(position) : "";
		// The PhotoView is passed as the load target and is added to the container right away,
		// before any bitmap has to arrive.
		RaldavanDownLoadManager.getInstance().loadBitmap(mListURLs.get(position), smallUrl, mIssueid, position,
				photoView);
		container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return photoView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the PhotoView returned by instantiateItem, so it can be removed directly.
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the page key, so a reference comparison is
		// enough.
		return view == object;
	}
}
