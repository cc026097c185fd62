/*
 * Settings screen whose title switch starts or stops FloatingService and stores the choice in
 * SharedPreferencesUtil. onCreate maps the annotated views, then initView reads the stored flag
 * into the switch. It then attaches a listener that starts or stops the service and saves the new
 * state. The screen also holds an adapter that lists installed non-system apps, with checkboxes
 * taken from a stored JSON list of package names. getAllApp fills customApps, then wraps it in
 * MyAdapter on mListView. Checkbox state lives in the adapter's position-keyed map, which is
 * rebuilt from preferences whenever the data is set.
 */
package com.tortatix.myscreen.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortatix.myscreen.R;
import com.tortatix.myscreen.service.FloatingService;
import com.tortatix.myscreen.storage.SharedPreferencesUtil;
import com.tortatix.myscreen.ui.common.BaseActivity;
import com.tortatix.myscreen.util.ViewMapping;
import com.tortatix.myscreen.util.ViewMappingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AboutActivity extends BaseActivity {

	public static Intent getLaunchIntent(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, AboutActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fills @ViewMapping fields such as mListView from the root view. It must run before
		// initView or anything else that touches them.
		ViewMappingUtil.mapView(this, getRootView());
		initView(this);
	}

	@ViewMapping(id = R.id.mListView)
	ListView mListView;
	/**
	 * getAllApp appends to this list without clearing it, so each further call adds the same
	 * packages again.
	 */
	List<PackageInfo> customApps = new ArrayList<PackageInfo>();
	PackageManager mPackageManager;
	MyAdapter mAdapter;
	private SharedPreferencesUtil util;

	@Override
	public int getMainLayoutId() {
		return R.layout.activity_window_setting;
	}

	private void initView(Context context) {
		util = SharedPreferencesUtil.getInstance(context);
		mPackageManager = getPackageManager();
		leftBtn.setVisibility(View.VISIBLE);
		setTitleStr(R.string.title_bitrate);
		rightSwitch.setVisibility(View.VISIBLE);
		// The stored state is applied before the listener is attached, so this initial setChecked
		// does not start or stop the service.
		rightSwitch.setChecked(util.IsWindowOpen());
		rightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Intent intent = new Intent(AboutActivity.this,
						FloatingService.class);
				if (isChecked) {
					startService(intent);
				} else {
					stopService(intent);
				}
				// Saved after the service call, so the stored flag follows the last switch
				// position even if the service fails to start.
				util.saveIsWindowOpen(isChecked);
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public class MyAdapter extends BaseAdapter {

		/**
		 * Keyed by list position, not package name, so it is valid only for the current mData
		 * order until initData runs again.
		 */
		private HashMap<Integer, Boolean> mSelectedMap;

		private Context mContext;

		/**
		 * 数据
		 */

		private List<PackageInfo> mData;

		public MyAdapter(Context context, List<PackageInfo> data) {
			mContext = context;
			mData = data;
			mSelectedMap = new HashMap<Integer, Boolean>();
			initData();
		}

		/**
		 * initData overwrites keys for the new positions, but keys past the new size stay in the
		 * map.
		 */
		public void setData(List<PackageInfo> data) {
			mData = data;
			initData();
		}

		/**
		 * Reads the saved package names as a JSON string list; a null result, such as nothing
		 * stored, is treated as an empty list, so every position becomes false. Example: stored
		 * ["a.b"] with mData [x, a.b] gives {0:false, 1:true}.
		 */
		private void initData() {
			Gson gson = new Gson();
			List<String> listStr = gson.fromJson(
					util.getSelectedPackageInfo(),
					new TypeToken<List<String>>() {
					}.getType());
			if (listStr == null) {
				listStr = new ArrayList<String>();
			}
			for (int i = 0; i < mData.size(); i++) {
				// contains is a linear search of the saved list, so the loop costs data size times
				// saved size.
				if (listStr.contains(getItem(i).packageName)) {
					getSelectedMap().put(i, true);
				} else {
					getSelectedMap().put(i, false);
				}
			}
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public PackageInfo getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they are not stable across data changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row keeps its ViewHolder in the tag, so the three findViewById lookups
			// happen once per inflated row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.layout_app_list_item, null);
				holder.mAppIcon = (ImageView) convertView
						.findViewById(R.id.tv_app_icon);
				holder.mAppNameView = (TextView) convertView
						.findViewById(R.id.tv_app_name);
				holder.mCheckBox = (CheckBox) convertView
						.findViewById(R.id.checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			PackageInfo packageInfo = mData.get(position);
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			holder.mAppIcon.setImageDrawable(mPackageManager
					.getApplicationIcon(appInfo));
			holder.mAppNameView.setText(mPackageManager
					.getApplicationLabel(appInfo));
			// Unboxes the map value, so every position must have been filled by initData; a
			// missing key would throw NullPointerException.
			holder.mCheckBox.setChecked(getSelectedMap().get(position));
			return convertView;

		}

		public HashMap<Integer, Boolean> getSelectedMap() {
			return mSelectedMap;
		}

		public void setSelectedMap(HashMap<Integer, Boolean> mSelectedMap) {

		}

	}

	class ViewHolder {
		ImageView mAppIcon;
		TextView mAppNameView;
		CheckBox mCheckBox;
	}

	/**
	 * Builds the list of user-installed apps for the adapter and attaches it to mListView.
	 * mPackageManager must already be set by initView.
	 */
	private void getAllApp() {
		List<PackageInfo> packages = mPackageManager.getInstalledPackages(0);
		for (PackageInfo pi : packages) {
			// FLAG_SYSTEM is a single bit, so the masked value is either 0 or that bit; "<= 0"
			// keeps only packages without the system flag.
			if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
				customApps.add(pi);
			}
		}
		mAdapter = new MyAdapter(AboutActivity.this, customApps);
		mListView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}
}
