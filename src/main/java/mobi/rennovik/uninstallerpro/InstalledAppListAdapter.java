/*
 * Binds AppInfo items from the base adapter to rows inflated from a given layout id, showing
 * title, icon, size, install time and selection state. The selection checkbox and bar appear only
 * when SettingActivity reports batch uninstall as enabled. getSelectedAppsCount and
 * getSelectedAppInfos scan every item in adapter order to report those flagged as selected.
 */
package mobi.rennovik.uninstallerpro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.common.app.AppListBaseAdapter;

public class InstalledAppListAdapter extends AppListBaseAdapter {

	/**
	 * Layout resource id inflated for every new row.
	 */
	private int mId;
	private Context mContext;
	
	private LayoutInflater mInflater = null;

	public InstalledAppListAdapter(Context context, List<AppInfo> appList,
			int id) {
		super(context, appList);
		mContext = context;
		mId = id;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Recycled rows are reused as they are, so each branch below must reset every view it
			// changes, as the padding and visibility calls do.
			convertView = mInflater.inflate(mId, null);
		}

		AppInfo appInfo = (AppInfo) super.getItem(position);

		if (appInfo == null) {
			// A missing item yields a null view instead of a row.
			convertView = null;
		} else {
			TextView appTitleTextView = (TextView) convertView
					.findViewById(R.id.app_title);
			ImageView appIconImageView = (ImageView) convertView.findViewById(R.id.app_icon);
			CheckBox appSelectCheckBox = (CheckBox) convertView.findViewById(R.id.app_select);
			TextView appSizeTextView = (TextView) convertView.findViewById(R.id.app_size);
			TextView appLastModifiedTextView = (TextView) convertView
					.findViewById(R.id.app_last_modified);
			LinearLayout appSelectedBar = (LinearLayout) convertView.findViewById(R.id.app_selected_bar);

			appTitleTextView.setText(appInfo.getTitleWithVersion());
			appIconImageView.setImageDrawable(appInfo.getIcon());
			appSizeTextView.setText(appInfo.getFormattedAppSize());
			appLastModifiedTextView
					.setText(appInfo.getFormattedFirstInstalledTime());
			appSelectCheckBox.setChecked(appInfo.isSelected());
			appSelectedBar.setVisibility(appInfo.isSelected() ? View.VISIBLE : View.INVISIBLE);

			// With batch uninstall off, the checkbox leaves the layout and a right padding of 20
			// pixels keeps the size text off the edge; turning it on resets that padding to 0.
			if(!SettingActivity.enableBatchUninstall(mContext)){
				
				appSelectCheckBox.setSelected(false);
				appSelectCheckBox.setVisibility(View.GONE);
				appSelectedBar.setVisibility(View.INVISIBLE);
				appSizeTextView.setPadding(0, 0, 20, 0);
				
			}else{
				appSelectCheckBox.setVisibility(View.VISIBLE);
				appSizeTextView.setPadding(0, 0, 0, 0);
			}
			
		}

		return convertView;
	}

	public int getSelectedAppsCount() {

		int count = 0;
		
		int N = getCount();
		
		// Walks every item on each call, so the cost grows with the list length.
		for(int i = 0;i<N;i++){
			AppInfo appInfo = (AppInfo) getItem(i);
			if(appInfo.isSelected()){
				count = count +1;
			}
		}
		
		return count;
	}

	public List<AppInfo> getSelectedAppInfos() {
		
		List<AppInfo> list = new ArrayList<AppInfo>();
		
		int N = getCount();
		
		for(int i = 0;i<N;i++){
			AppInfo appInfo = (AppInfo) getItem(i);
			if(appInfo.isSelected()){
				// Keeps the adapter's order, so selected apps come back in the same order as in
				// the list.
				list.add(appInfo);
			}
		}
		
		return list;
	}

}
