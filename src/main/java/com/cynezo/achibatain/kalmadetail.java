/*
 * Shows a swipeable pager of full-size images for one category, read from the local database and
 * opened at the item whose id came in the launching intent. onCreate picks a layout by
 * orientation, sets up the shared ImageLoader with a disk cache, reads the intent extras and then
 * calls getListingfromDB, which fills rssItemList and attaches a TouchImageAdapter to the pager.
 * The adapter loads each page's image through ImageLoader and periodically asks the activity to
 * load an interstitial, which shows itself once loaded. Pressing back stores the visible page's
 * _id as "lastBookmark", and the share action reads that page's image back from the disk cache.
 */
package com.cynezo.achibatain;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class kalmadetail extends Activity {
	private DatabaseHandler dbHelper;
	private ArrayList<HashMap<String, String>> rssItemList;
	private static final String TAG = "Detail Page";
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;

	ExtendedViewPager mViewPager;
	static Bitmap shareBitmap;
	AQuery aq;
	public Boolean landScape;
	private static DisplayImageOptions options;
	private String itemId;
	private String categoryId;
	private Config config;
	private AdView adView;
	private InterstitialAd interstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is fixed at creation from the current orientation, and landScape records
		// which one was used.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			setContentView(R.layout.storydetail);
			landScape = false;
		} else {
			setContentView(R.layout.storydetail_landscape);
			landScape = true;
		}
		dbHelper = new DatabaseHandler(getApplicationContext());
		rssItemList = new ArrayList<HashMap<String, String>>();

		this.config = new Config(this);
		pref = getSharedPreferences("achibatien", Context.MODE_PRIVATE);
		editor = pref.edit();

		aq = new AQuery(getApplicationContext());

		// options is static because the static adapter class reads it; RGB_565 stores 2 bytes per
		// pixel instead of ARGB_8888's 4.
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.tile_blank)
				.showImageForEmptyUri(R.drawable.loading)
				.showImageOnFail(R.drawable.noimage).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// The share handler later looks up files in this disk cache by URL, so sharing depends on
		// images having been downloaded through this configuration.
		File cacheDir = StorageUtils.getOwnCacheDirectory(this, "achibatien");

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				this).diskCache(new UnlimitedDiscCache(cacheDir))
				.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.build();
		ImageLoader.getInstance().init(config);

		Intent i = getIntent();
		// Receiving the Data
		itemId = i.getStringExtra("itemID").toString();
		categoryId = i.getStringExtra("category").toString();
		// Must run after itemId and categoryId are set, since the query and the starting page both
		// depend on them.
		getListingfromDB();

		Tracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.set("&cd", "Page No : (" + itemId + ")");
		easyTracker.send(MapBuilder.createAppView().build());
		ActionBar actionBar = getActionBar();
		// showing the back button in action bar
		actionBar.setDisplayHomeAsUpEnabled(true);
		// The " - Offline" suffix only changes the title; pages can still show images already held
		// in the disk cache.
		if (!dbHelper.isNetworkAvailable()) {
			actionBar.setTitle(getString(R.string.app_name) + " - Offline");
		}
		initAds();

	}

	/**
	 * Builds a smart banner whose unit id comes from the "admobFooter" config key and appends it
	 * to the R.id.ad layout.
	 */
	private void initAds() {

		LinearLayout ll = (LinearLayout) findViewById(R.id.ad);
		adView = new AdView(this);
		adView.setAdUnitId(config.getLocal("admobFooter").toString());
		adView.setAdSize(AdSize.SMART_BANNER);
		AdRequest adRequest = new AdRequest.Builder().build();

		if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
			adView.loadAd(adRequest);
		}
		ll.addView(adView);
	}

	/**
	 * Creates a new InterstitialAd on each call; the listener shows it as soon as loading
	 * finishes, so callers need no second step, and a failed load is only logged.
	 */
	public void showInterstitial() {

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(config.getLocal("admobFullscreen").toString());

		AdListener listener = new AdListener() {
			@Override
			public void onAdLoaded() {
				Log.d(TAG, "onAdLoaded");
				displayInterstitial();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.d(TAG, "onAdFailedToLoad (" + getErrorReason(errorCode) + ")");

			}
		};

		interstitial.setAdListener(listener);

		AdRequest adRequestInt = new AdRequest.Builder().build();

		if (interstitial.getAdUnitId() != null) {
			interstitial.loadAd(adRequestInt);
		}

	}

	/**
	 * Turns AdRequest error codes into log text; any other code gives an empty string.
	 */
	private String getErrorReason(int errorCode) {
		String errorReason = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		}
		return errorReason;
	}

	/**
	 * Reached from onAdLoaded; the isLoaded check keeps show from running on an ad that is not
	 * ready.
	 */
	public void displayInterstitial() {
		if (interstitial.isLoaded()) {
			interstitial.show();
			Log.e(TAG, "Show Ad");
		} else {
			Log.e(TAG, "Show Not ready");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// mViewPager stays null when the query returned no rows, in which case no bookmark is
		// written; commit writes synchronously before the activity finishes.
		if (mViewPager != null) {
			HashMap<String, String> shareitem = rssItemList.get(mViewPager.getCurrentItem());
			this.editor.putString("lastBookmark", shareitem.get("_id"));
			this.editor.commit();
		}
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts as an empty map, so without a pager the lookup below uses a URL ending in "null".
		HashMap<String, String> shareitem = new HashMap<String, String>();
		if (mViewPager != null) {
			shareitem = rssItemList.get(mViewPager.getCurrentItem());
		}

		switch (item.getItemId()) {

		case R.id.sharePage:

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			Log.e(TAG,
					"share:http://www.newsimages.example/img/"
							+ shareitem.get("image"));

			// Uses the same URL the adapter built, so sharing finds a file only if that page's
			// image was already downloaded; a missing or undecodable file makes the handler return
			// without sharing.
			File file = ImageLoader.getInstance().getDiskCache()
					.get("http://www.newsimages.example/img/"
							+ shareitem.get("image"));
			Bitmap sharebitmap = BitmapFactory.decodeFile(file.getPath());
			if (!file.exists() || sharebitmap == null) {
				return true;
			}
			// insertImage saves a copy into the device's image store and returns its content URI
			// as a string, which becomes the share stream.
			String path = MediaStore.Images.Media.insertImage(
					getContentResolver(), sharebitmap, "Image Description",
					null);
			Uri screenshotUri = Uri.parse(path);
			sharingIntent.setType("image/jpeg");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
			startActivity(Intent.createChooser(sharingIntent,
					"Share image using"));
			return true;
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// The Up button goes through onBackPressed, so it also saves the bookmark.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads every record of categoryId newest first by serverId; the "image" key is filled from
	 * the textlong column.
	 */
	public void getListingfromDB() {
		try {
			// Doubling single quotes keeps them inside the SQL literal, e.g. a category O'Neil
			// becomes 'O''Neil'.
			String query = "select * from records where category='"
					+ categoryId.replace("'", "''") + "' order by serverId DESC";
			Cursor c = dbHelper.query(query);
			int savedPage = 0;
			if (c != null) {
				if (c.getCount() > 0) {
					int index = 0;
					c.moveToFirst();
					while (!c.isAfterLast()) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("_id",
								c.getString(c.getColumnIndex("_id")));
						map.put("favourite",
								c.getString(c.getColumnIndex("favourite")));
						map.put("title",
								c.getString(c.getColumnIndex("title")));
						map.put("image",
								c.getString(c.getColumnIndex("textlong")));
						// matches treats itemId as a pattern over the whole _id; for plain digits
						// such as "42" it behaves as equality, and savedPage ends at the last
						// matching index.
						if (itemId.matches(c.getString(c.getColumnIndex("_id")))) {
							savedPage = index;
						}

						rssItemList.add(map);
						c.moveToNext();
						index++;
					}

					// The adapter shares this same list, so pager positions index rssItemList
					// directly in the back and share handlers.
					TouchImageAdapter adapter = new TouchImageAdapter(
							kalmadetail.this, rssItemList);

					mViewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
					mViewPager.setAdapter(adapter);

					// Stays on page 0 if no row matched itemId.
					mViewPager.setCurrentItem(savedPage);

				}
				c.close();
			}
		} catch (Exception e) {
			// Any failure is only logged and leaves mViewPager null.
			Log.e(TAG, "getListingfromDB", e);
		}
	}

	/**
	 * Holds the activity as a Context and casts it back to kalmadetail to request interstitials.
	 */
	static class TouchImageAdapter extends PagerAdapter {
		AQuery aq;
		Context cnt;

		private LayoutInflater inflater;

		public ArrayList<HashMap<String, String>> data;
		/**
		 * Counts every page instantiation, including neighbours the ViewPager creates ahead of
		 * time, not only pages the user sees.
		 */
		int pgViewCount = 0;

		public TouchImageAdapter(Activity activity,
				ArrayList<HashMap<String, String>> values) {
			cnt = activity;
			data = values;

			inflater = LayoutInflater.from(activity);
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public View instantiateItem(ViewGroup view, int position) {
			// show an interstitial after every few pages
			pgViewCount++;
			// The counter runs 1 to 11 and resets on reaching 11, so one interstitial is requested
			// per 11 instantiated pages.
			if (pgViewCount > 10) {
				pgViewCount = 0;
				((kalmadetail) cnt).showInterstitial();
			}
			HashMap<String, String> item = data.get(position);

			View imageLayout = inflater
					.inflate(R.layout.detail_item, view, false);
			// Only checked when Java assertions are enabled.
			assert imageLayout != null;
			final TouchImageView imageView = (TouchImageView) imageLayout
					.findViewById(R.id.image);

			final ProgressBar spinner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);

			ImageLoader imageUIL = ImageLoader.getInstance();
			imageUIL.displayImage("http://www.newsimages.example/img/"
					+ item.get("image"), imageView,
					options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							spinner.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {

							spinner.setVisibility(View.GONE);
							// shareBitmap is static and holds the last finished load, which can
							// belong to a preloaded neighbour rather than the visible page.
							shareBitmap = loadedImage;
						}
					});

			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object passed in is the view returned by instantiateItem, which is also why
			// isViewFromObject compares identity.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	static class ViewHolder {
		TouchImageView imageView;
		ProgressBar progressBar;

	}

}
