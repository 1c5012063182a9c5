/*
 * Shows a sticker picker: a ViewPager of three pages, each a three-column grid of the files found
 * in one entry of the sticker directory, chosen by that entry's index in the listing. Tapping a
 * sticker sets RESULT_OK with its path under "sticker" and finishes. Back or the home button sets
 * RESULT_CANCELED. Three image tabs and the pager are kept in step: tab clicks move the pager, and
 * page changes move the highlight, both through resetSelection. On resume, the activity and each
 * page send a last-seen request for friendId, and on start a screen view goes to analytics when
 * Ring.PLAY_STORE is set.
 */
package rs.vallerel.orionring2.proprietary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.androidquery.AQuery;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.vallerel.orionring2.R;
import rs.vallerel.orionring2.internet.AHttpRequest;
import rs.vallerel.orionring2.ui.SquareImageView;

public class StickerActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Read from the "friendId" extra in onCreate and sent with every last-seen request, by the
	 * activity and by its pages; null when the extra is missing.
	 */
	private String friendId;
	private String TAG = "StickerActivity";

	/**
	 * Pager positions; they match the cases of StickerPagerAdapter and the three tab images.
	 */
	private static final int TAB_0 = 0;
	private static final int TAB_1 = 1;
	private static final int TAB_2 = 2;

	private ViewPager stickerPager;

	private ImageView pageOne;
	private ImageView pageTwo;
	private ImageView pageThree;

	/**
	 * Only picks the starting page in onCreate; nothing here changes it afterwards.
	 */
	private int currentTab = TAB_0;

	public ActionBar actionBar;

	/**
	 * Set from the application in onCreate, before onStart uses it.
	 */
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RingApplication application = (RingApplication) getApplication();
		mTracker = application.getTracker(RingApplication.RingTracker.APP_TRACKER);
		setContentView(R.layout.ring_stickers_activity_layout);

		friendId = getIntent().getStringExtra("friendId");

		actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.main_app_color)));
		// The stacked background and the transparent icon are set only on API 14 and up.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ColorDrawable drawable = new ColorDrawable(getResources().getColor(R.color.main_app_color));
			actionBar.setStackedBackgroundDrawable(drawable);
			actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		}
		actionBar.setTitle(R.string.stickers);

		stickerPager = (ViewPager) findViewById(R.id.pager);
		// With three pages, a limit of 2 keeps every page alive from any position, so swiping does
		// not make a page rebuild its view and list the sticker directory again.
		stickerPager.setOffscreenPageLimit(2);
		StickerPagerAdapter adapter = new StickerPagerAdapter(getSupportFragmentManager());
		stickerPager.setAdapter(adapter);
		stickerPager.setCurrentItem(currentTab);

		pageOne = (ImageView) findViewById(R.id.sticker_1);
		pageOne.setOnClickListener(this);
		pageTwo = (ImageView) findViewById(R.id.sticker_2);
		pageTwo.setOnClickListener(this);
		pageThree = (ImageView) findViewById(R.id.sticker_3);
		pageThree.setOnClickListener(this);

		// The page listener is added after setCurrentItem, so the first page gets no
		// onPageSelected call and its tab is highlighted here by hand.
		pageOne.setBackgroundResource(R.drawable.sticker_selector);

		// Fires both for swipes and for setCurrentItem calls made in onClick.
		stickerPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Clearing all three first leaves exactly one tab highlighted; a position outside
				// 0 to 2 would leave none.
				resetSelection();
				if (position == TAB_0) {
					pageOne.setBackgroundResource(R.drawable.sticker_selector);
				} else if (position == TAB_1) {
					pageTwo.setBackgroundResource(R.drawable.sticker_selector);
				} else if (position == TAB_2) {
					pageThree.setBackgroundResource(R.drawable.sticker_selector);
				}
			}

		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		// Other items return false and are left to the default handling.
		return false;
	}

	/**
	 * Pages are made on demand by getItem and kept by the fragment manager; getCount fixes their
	 * number at three.
	 */
	public class StickerPagerAdapter extends FragmentPagerAdapter {

		private final int PAGE_COUNT = 3;

		public StickerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					// Each page keeps its position in its arguments and takes this activity, for its
					// adapter and for friendId, from the one it is attached to.
					return StickersPage.getNewInstance(0, StickerActivity.this);
				case 1:
					return StickersPage.getNewInstance(1, StickerActivity.this);
				case 2:
					return StickersPage.getNewInstance(2, StickerActivity.this);
				default:
					// Not reached while getCount returns 3.
					return null;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title = null;
			switch (position) {
				case 0:
					title = "1";
					break;
				case 1:
					title = "2";
					break;
				case 2:
					title = "3";
					break;
			}
			return title;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		resetSelection();
		if (id == R.id.sticker_1) {
			stickerPager.setCurrentItem(TAB_0);
			pageOne.setBackgroundResource(R.drawable.sticker_selector);
		} else if (id == R.id.sticker_2) {
			stickerPager.setCurrentItem(TAB_1);
			pageTwo.setBackgroundResource(R.drawable.sticker_selector);
		} else if (id == R.id.sticker_3) {
			stickerPager.setCurrentItem(TAB_2);
			pageThree.setBackgroundResource(R.drawable.sticker_selector);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}

	/**
	 * Clears the highlight on all three tabs; callers then set the one they want.
	 */
	private void resetSelection() {
		pageOne.setBackgroundResource(android.R.color.transparent);
		pageTwo.setBackgroundResource(android.R.color.transparent);
		pageThree.setBackgroundResource(android.R.color.transparent);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The start is reported and a screen view named by TAG is sent only when Ring.PLAY_STORE
		// is set, while onStop reports the stop in either case.
		if (Ring.PLAY_STORE) {
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
			mTracker.setScreenName(TAG);
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sends a last-seen update for the current user and friendId, with "1", each time the
		// activity resumes; each page sends the same when it resumes.
		new AHttpRequest().setLastSeen(UserPreferences.getUsername(), friendId, "1");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Page showing the stickers of the sticker directory at its position
	 */
	public static class StickersPage extends Fragment {

		/**
		 * Rebuilt in each onCreateView from the files of the matching directory and handed to the
		 * grid's adapter.
		 */
		private List<Sticker> stickers;
		private int position;
		private StickerActivity activity;

		/**
		 * The position goes in the arguments so it survives re-creation; the activity is set only
		 * on this instance, and onCreateView replaces it with the attached one.
		 */
		public static StickersPage getNewInstance(int position, StickerActivity act) {
			StickersPage sp = new StickersPage();
			Bundle arguments = new Bundle();
			arguments.putInt("position", position);
			sp.setArguments(arguments);
			sp.activity = act;
			return sp;
		}

		/**
		 * Fragments are re-created through this no-argument constructor, which is why the position
		 * lives in the arguments.
		 */
		public StickersPage() {

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			// Inflated without a parent, so the root's layout params from XML are not applied.
			View rootView = inflater.inflate(R.layout.sticker_page, null);
			// a page the system makes again (rotation, restore) has only its arguments and its activity
			position = getArguments().getInt("position");
			activity = (StickerActivity) getActivity();
			stickers = new ArrayList<>();
			File directory = new File(Ring.path_assets_stickers);
			// File.list gives names in no guaranteed order, so which entry a page shows depends on
			// the file system's order.
			String[] files = directory.list();

			int dirIndex = 0;

			GridView gridView = (GridView) rootView.findViewById(R.id.gridView1);
			gridView.setNumColumns(3);

			// dirIndex is the index of dir in files and goes up for every entry, matched or
			// not. If there are fewer entries than position + 1, the grid stays empty.
			for (String dir : files) {
				// Only the entry whose index equals position is read; the three branches differ
				// only in that index. For entries [a, b, c], page 1 lists only the files of b.
				if (position == 0 && dirIndex == 0) {
					if (Ring.DEBUGGING) {
						Ring.debug("StickersPageOne", "dir = "+dir);
					}
					// The entry path is built by plain concatenation onto the base path.
					File stickerDirs = new File(Ring.path_assets_stickers + dir);
					if (stickerDirs.exists()) {
						File stickerDirsFiles[] = stickerDirs.listFiles();
						for (int i =0; i < stickerDirsFiles.length; ++ i) {
							if (Ring.DEBUGGING) {
								Ring.debug("StickersPageOne", "file = "+stickerDirsFiles[i].toString());
							}
							String imagePath = stickerDirsFiles[i].toString();
							// The sticker id is the file's index in its directory listing, and dir
							// is the name of the directory it came from.
							Sticker sticker = new Sticker(i, imagePath, dir);
							stickers.add(sticker);
						}
					}
				} else if (position == 1 && dirIndex == 1) {
					if (Ring.DEBUGGING) {
						Ring.debug("StickersPageOne", "dir = "+dir);
					}
					File stickerDirs = new File(Ring.path_assets_stickers + dir);
					if (stickerDirs.exists()) {
						File stickerDirsFiles[] = stickerDirs.listFiles();
						for (int i =0; i < stickerDirsFiles.length; ++ i) {
							if (Ring.DEBUGGING) {
								Ring.debug("StickersPageOne", "file = "+stickerDirsFiles[i].toString());
							}
							String imagePath = stickerDirsFiles[i].toString();
							Sticker sticker = new Sticker(i, imagePath, dir);
							stickers.add(sticker);
						}
					}
				} else if (position == 2 && dirIndex == 2) {
					if (Ring.DEBUGGING) {
						Ring.debug("StickersPageOne", "dir = "+dir);
					}
					File stickerDirs = new File(Ring.path_assets_stickers + dir);
					if (stickerDirs.exists()) {
						File stickerDirsFiles[] = stickerDirs.listFiles();
						for (int i =0; i < stickerDirsFiles.length; ++ i) {
							if (Ring.DEBUGGING) {
								Ring.debug("StickersPageOne", "file = "+stickerDirsFiles[i].toString());
							}
							String imagePath = stickerDirsFiles[i].toString();
							Sticker sticker = new Sticker(i, imagePath, dir);
							stickers.add(sticker);
						}
					}
				}
				dirIndex++;
			}

			// The adapter gets the attached activity, which it uses to inflate cells and to return
			// the chosen sticker.
			gridView.setAdapter(new StickerActivity.StickersAdapter(activity,
					R.layout.stickers, stickers ));

			return rootView;
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public void onResume() {
			super.onResume();
			// activity is the one the page is attached to, set in onCreateView.
			new AHttpRequest().setLastSeen(UserPreferences.getUsername(), activity.friendId, "1");
		}
	}

	/**
	 * Grid adapter for one page; getView binds each cell to its sticker and makes a tap finish the
	 * activity with that sticker's path.
	 */
	public static class StickersAdapter extends ArrayAdapter<Sticker> {
		private StickerActivity context;
		private List<Sticker> stickers;
		private int resource;
		AQuery aquery;

		public StickersAdapter(StickerActivity activity, int resource,
							   List<Sticker> stickers) {
			super(activity, resource, stickers);
			this.context = activity;
			this.resource = resource;
			this.stickers = stickers;
			// AQuery is built on the application context rather than on the activity.
			aquery = new AQuery(Ring.getApplicationContext());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused; only new cells are inflated, without a parent.
			if (convertView == null) {
				convertView = context.getLayoutInflater().inflate(
						this.resource, null);
			}

			final Sticker sticker = stickers.get(position);
			if (Ring.DEBUGGING) {
				Ring.debug("StickersPageOne", "file = "+sticker.getImagePath());
			}
			SquareImageView imageView;
			imageView = (SquareImageView) convertView
					.findViewById(R.id.icon_image);
			// Loads the image from its file path with memory and file caching on and a fade-in.
			aquery.id(imageView).image(sticker.getImagePath(), true, true, 0, 0,
					null, AQuery.FADE_IN);

			// The listener is set on every bind, so a recycled cell returns the sticker it now
			// shows.
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent resultIntent = new Intent();
					// Return the chosen sticker path to the caller
					resultIntent.putExtra("sticker", sticker.getImagePath());
					// The OK result must be set before finish, or the caller would not receive it.
					context.setResult(Activity.RESULT_OK, resultIntent);
					context.finish();
				}
			});

			return convertView;
		}
	}

}
