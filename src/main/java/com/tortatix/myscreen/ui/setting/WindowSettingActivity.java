/*
 * Lets the user turn the floating window on or off and pick which installed non-system apps are
 * selected, saving both to SharedPreferencesUtil. initView wires the header switch, which starts
 * or stops FloatingService and stores the flag; getAllApp then loads packages into customApps and
 * builds MyAdapter. The adapter keeps a position-to-boolean map seeded from the saved JSON list of
 * package names. Row taps and the select-all button edit that map, and the OK button turns the
 * checked positions back into package names, stores them as JSON and closes the screen. Map keys
 * are indexes into customApps, so that list must keep its order while the screen is open.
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
import android.widget.AdapterView;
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
import java.util.Iterator;
import java.util.List;

public class WindowSettingActivity extends BaseActivity {

    /**
     * Caches a row's child views; getView stores it as the row's tag, and the item click handler
     * reads it back.
     */
    class ViewHolder {
        ImageView mAppIcon;
        TextView mAppNameView;
        CheckBox mCheckBox;
    }

    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, WindowSettingActivity.class);
        return intent;
    }

    @ViewMapping(id = R.id.mListView)
    ListView mListView;

    @ViewMapping(id = R.id.tv_ok)
    TextView mOkView;

    @ViewMapping(id = R.id.tv_select_all)
    TextView mSelectAllView;

    MyAdapter mAdapter;
    /**
     * Filled once by getAllApp and handed by reference to the adapter as its mData.
     */
    List<PackageInfo> customApps = new ArrayList<PackageInfo>();
    PackageManager mPackageManager;
    /**
     * Starts false, so the first select-all tap calls unselectAll; each tap flips the flag after
     * acting.
     */
    private boolean select;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewMappingUtil.mapView(this, getRootView());
        initView(this);
    }

    @Override
    public int getMainLayoutId() {
        return R.layout.activity_window_setting;
    }

    /**
     * Assigned at the start of initView; the adapter's initData reads it, so the adapter must be
     * built after initView has set it.
     */
    private SharedPreferencesUtil util;

    private void initView(Context context) {
        util = SharedPreferencesUtil.getInstance(context);
        mPackageManager = getPackageManager();
        // leftBtn and rightSwitch are header views inherited from BaseActivity.
        leftBtn.setVisibility(View.VISIBLE);
        setTitleStr(R.string.title_float);
        rightSwitch.setVisibility(View.VISIBLE);
        // setChecked runs before the listener is attached, so restoring the stored state does not
        // start or stop the service.
        rightSwitch.setChecked(util.IsWindowOpen());
        rightSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Intent intent = new Intent(WindowSettingActivity.this, FloatingService.class);
                // The service is started or stopped first, then the new state is saved, which
                // SettingActivity reads when this screen returns.
                if (isChecked) {
                    startService(intent);
                } else {
                    stopService(intent);
                }
                util.saveIsWindowOpen(isChecked);
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag set in getView gives the row's checkbox; toggling it and writing its new
                // state into the map keeps the map as the source of truth for getView and the OK
                // button.
                ViewHolder holder = (ViewHolder) view.getTag();
                holder.mCheckBox.toggle();
                mAdapter.getSelectedMap().put(position, holder.mCheckBox.isChecked());
            }
        });
        mOkView.setOnClickListener(onSaveListener);
        mSelectAllView.setOnClickListener(onSelectAllListener);
        // Runs last, after util and all listeners are ready.
        getAllApp();
    }

    private void getAllApp() {
        // Flag 0 asks for basic package info, which still includes the applicationInfo used for
        // the system test, the icon and the label.
        List<PackageInfo> packages = mPackageManager.getInstalledPackages(0);
        for (PackageInfo pi : packages) {
            // only non-system applications are listed
            if ((pi.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) <= 0) {
                customApps.add(pi);
            }
        }
        mAdapter = new MyAdapter(this, customApps);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    View.OnClickListener onSaveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //选中的应用包名称集合
            List<String> selectedPackageList = new ArrayList<String>();
            // Walks every stored position and keeps those mapped to true; for example, {0:true,
            // 1:false, 2:true} yields the package names at list positions 0 and 2. HashMap
            // iteration order is not positional, so the saved list order need not follow the list.
            Iterator<Integer> iterator = mAdapter.getSelectedMap().keySet().iterator();
            while (iterator.hasNext()) {
                Integer position = iterator.next();
                if (mAdapter.getSelectedMap().get(position)) {
                    selectedPackageList.add(mAdapter.getItem(position).packageName);
                }
            }

            // Saved as a JSON array of strings, the same form initData parses on the next visit;
            // the screen then finishes without setting a result.
            Gson gson = new Gson();
            util.saveSelectedPackageInfo(gson.toJson(selectedPackageList));
            finish();
        }
    };

    View.OnClickListener onSelectAllListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Acts only once getAllApp has created the adapter.
            if(mAdapter!=null){
                if(select){
                    mAdapter.selectAll();
                } else{
                    mAdapter.unselectAll();
                }
                // Redraws the rows so the checkboxes follow the map, then flips the flag and the
                // button text for the next tap.
                mAdapter.notifyDataSetChanged();
                select=!select;
                mSelectAllView.setText(select?"全选":"全不选");
            }
        }
    };

    /**
     * Adapter over the package list plus a selection map keyed by list position.
     */
    public class MyAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * Holds one entry per position from 0 to size-1, filled by initData, selectAll and
         * unselectAll; getView unboxes the value, so every position shown needs an entry.
         */
        private HashMap<Integer, Boolean> mSelectedMap;

        private List<PackageInfo> mData;

        public MyAdapter(Context mContext, List<PackageInfo> data) {
            this.mContext = mContext;
            this.mData = data;
            mSelectedMap = new HashMap<Integer, Boolean>();
            // initData fills mSelectedMap, so it must run after the map is allocated.
            initData();
        }

        /**
         * Replacing the data re-seeds the selection from storage, so unsaved ticks are overwritten
         * for every index of the new list.
         */
        public void setData(List<PackageInfo> data) {
            this.mData = data;
            initData();
        }

        // 根据已保存的包名初始化选中状态
        private void initData() {
            Gson gson = new Gson();
            // A null parse result is replaced by an empty list, so every app then starts
            // unchecked.
            List<String> selectedPackageInfo = gson.fromJson(util.getSelectedPackageInfo(), new TypeToken<List<String>>() {
            }.getType());
            if (selectedPackageInfo == null) {
                selectedPackageInfo = new ArrayList<>();
            }

            // Marks position i true only when its package name is in the saved list; for example,
            // saved ["a"] with the list [b, a] gives {0:false, 1:true}.
            for (int i = 0; i < mData.size(); i++) {
                if (selectedPackageInfo.contains(getItem(i).packageName)) {
                    getSelectedMap().put(i, true);
                } else {
                    getSelectedMap().put(i, false);
                }
            }
        }

        public void selectAll() {
            for (int i = 0; i < mData.size(); i++) {
                getSelectedMap().put(i, true);
            }
        }

        public void unselectAll() {
            for (int i = 0; i < mData.size(); i++) {
                getSelectedMap().put(i, false);
            }
        }
        public HashMap<Integer, Boolean> getSelectedMap() {
            return mSelectedMap;
        }

        public void setSelectedMap(HashMap<Integer, Boolean> mSelectedMap) {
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
            // The position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Recycles row views: children are inflated and cached only when no old row is given;
            // otherwise the holder is reused from the row's tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_app_list_item, null);
                holder.mAppIcon = (ImageView) convertView.findViewById(R.id.tv_app_icon);
                holder.mAppNameView = (TextView) convertView.findViewById(R.id.tv_app_name);
                holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PackageInfo packageInfo = mData.get(position);

            ApplicationInfo appInfo = packageInfo.applicationInfo;
            // The icon and label are fetched from the package manager on each bind, and the
            // checkbox is set from the map rather than kept from its recycled state, so reused
            // rows show the right tick.
            holder.mAppIcon.setImageDrawable(mPackageManager.getApplicationIcon(appInfo));
            holder.mAppNameView.setText(mPackageManager.getApplicationLabel(appInfo));
            holder.mCheckBox.setChecked(getSelectedMap().get(position));
            return convertView;
        }
    }
}
