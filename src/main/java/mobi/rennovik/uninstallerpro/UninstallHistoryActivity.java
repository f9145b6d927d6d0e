/*
 * Shows the uninstall history loaded from the database, in the reverse of the order the database
 * returns it, and lets the user open a listed app's market page or wipe the whole history. On
 * creation, binder loads rows through getDataFromDB, which also creates dbService. checkSaveTime
 * then keeps entries up to 30 days old and collects older ones in readyForDelete, which are
 * deleted from the database on a background thread. The trash menu item calls
 * cleanUninstallHistory, which after confirmation deletes every shown entry and empties the
 * adapter. UnHisAdapter renders each row through a recycled view holder.
 */
package mobi.rennovik.uninstallerpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.ArrayList;
import java.util.List;

import mobi.rennovik.common.app.AppInfo;
import mobi.rennovik.common.app.AppListBaseAdapter;
import mobi.rennovik.db.AppInfoDBService;

public class UninstallHistoryActivity extends SherlockActivity implements
		AdapterView.OnItemClickListener 
{

	private List<AppInfo> appList;
	private AppInfoDBService dbService;
	private UnHisAdapter adapter;
	private ListView listView;
	private TextView textView;
	/**
	 * Filled by checkSaveTime while binder runs; onCreate reads it only after binder returns, so
	 * the delete thread sees every expired entry.
	 */
	List<AppInfo> readyForDelete = new ArrayList<AppInfo>();
	
	/**
	 * Item id given to the trash submenu; onMenuItemSelected matches it to start clearing the
	 * history.
	 */
	private static final int MENU_ID = 1;
	Menu mMenu;
	SubMenu mSubMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		// setTheme runs before setContentView so the inflated views pick up the theme.
		setTheme(R.style.Theme_ATMTheme);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.history_activity);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_activity);
		
		// The warning row is made visible only when SettingActivity reports the warning setting
		// on; otherwise it keeps the layout's own visibility.
		if(SettingActivity.getIsWarning(this)){
			LinearLayout warning = (LinearLayout)findViewById(R.id.history_warning_layout);
			warning.setVisibility(View.VISIBLE);
		}
                 
        textView = (TextView)findViewById(R.id.no_history);
        listView = (ListView)findViewById(R.id.uninstalled_history_listview);
        // binder needs textView and listView already looked up, and it fills readyForDelete, so it
        // must run between these lookups and the delete thread.
        binder();
        
        if(readyForDelete.size() != 0){
        	new Thread(){
        		@Override
        		public void run() {
        			super.run();
        			// Each expired entry is deleted by package name off the main thread, using the
        			// dbService created inside getDataFromDB.
        			for(AppInfo app : readyForDelete){
        				dbService.delete(app.getPackageName());
        			}
        		}
        	}.start();
        }
        
        listView.setOnItemClickListener(this);
	}
	
	private void binder() 
	{
		appList = getDataFromDB();
		// With no rows, the empty-state text is shown and no adapter is set, so adapter stays
		// null.
		if(appList.size() == 0){
			textView.setVisibility(View.VISIBLE);
		}else{
			reverse();
			adapter = new UnHisAdapter(this, appList, R.layout.history_list_item);
			listView.setAdapter(adapter);
		}
	}
	
	// Reverses the order of appList in place
	private void reverse()
	{
		// The copy keeps the original order while appList is overwritten; for [A, B, C], i=0 takes
		// C, i=1 takes B and i=2 takes A.
		List<AppInfo> list = new ArrayList<AppInfo>(appList);
		int count = appList.size();
		for(int i = 0; i < count; i++){
			appList.set(i, list.get(count - i - 1));
		}
	}

	private List<AppInfo> getDataFromDB() 
	{
		dbService = new AppInfoDBService(this);
		return checkSaveTime(dbService.getUninstallHistoryData());
	}
	
	// Keeps entries up to 30 days old; older ones are queued for deletion
	private List<AppInfo> checkSaveTime(List<AppInfo> list) 
	{
		List<AppInfo> apps = new ArrayList<AppInfo>();
		for(AppInfo app : list){
			long time = app.getFirstInstalledTime(); 
			long nowTime = Utils.getNowTimeMillis();
			// Integer division by a day truncates, so an entry 30 days and 23 hours
			// old gives 30 and is still kept.
			long gap = (nowTime - time)/DateUtils.DAY_IN_MILLIS;
			
			// For example, an entry 31 days old goes to readyForDelete, while one installed today
			// gives 0 and is kept.
			if(gap <= 30){
				apps.add(app);
			}else{
				readyForDelete.add(app);
			}
		}
		
		return apps;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		mMenu = menu;
		// The trash icon is the item of a submenu created with MENU_ID, so onMenuItemSelected sees
		// that id when it is tapped.
		mSubMenu = menu.addSubMenu(0, MENU_ID, 20, "Menu");
		MenuItem menuItem = mSubMenu.getItem();
		menuItem.setIcon(R.drawable.history_ic_trash);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);  
        return true;
    }
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		// The home id comes from the up arrow enabled in onCreate and closes the screen.
		switch(item.getItemId()){
			case MENU_ID:
				cleanUninstallHistory();
				break;
				
			case android.R.id.home:
				finish();
				break;
		}
		
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// position indexes appList directly, which lines up with the rows because the adapter was
		// built on this same reversed list.
		String packageName = appList.get(position).getPackageName();
		Utils.gotoMarket(this, packageName);
	}
	
	private void cleanUninstallHistory()
	{
		// An empty appList means there is nothing to clear, so only a toast is shown; this also
		// keeps the dialog from reaching the adapter when no rows were loaded.
		if(appList.size() != 0){
			new AlertDialog.Builder(this)
			.setTitle(R.string.history_clean)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
	
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{	
					// Rows are deleted from the database first; then the adapter is cleared so the
					// list empties and the empty-state text takes its place.
					for(AppInfo app : appList){
						dbService.delete(app.getPackageName());
					}
					adapter.clear();
					
					Toast.makeText(getApplicationContext(), R.string.clean_complete, Toast.LENGTH_SHORT).show();
					textView.setVisibility(View.VISIBLE);
				}
				
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
		}else{
			Toast.makeText(getApplicationContext(), R.string.no_history, Toast.LENGTH_SHORT).show();
		}
	}

	/**************************UnHisAdapter****************************/
	
	
	private class UnHisAdapter extends AppListBaseAdapter
	{
		private LayoutInflater mInflater = null;
		private int mId;
		
		/**
		 * id is the row layout resource inflated for each new row.
		 */
		public UnHisAdapter(Context context, List<AppInfo> appList, int id)
		{
			super(context, appList);
			mId = id;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{	
			Holder holder;
			// A null convertView means there is no recycled row, so one is inflated and its three
			// child views are cached in a Holder stored as the tag. Recycled rows reuse that tag
			// and skip findViewById.
			if(convertView == null){
				holder = new Holder();
				convertView = mInflater.inflate(mId, null);
				
				holder.appIconImageView = (ImageView)convertView.findViewById(R.id.un_his_app_icon);
				holder.appNameTextView = (TextView) convertView.findViewById(R.id.un_his_app_title);
				holder.appLastModifiedTextView = (TextView) convertView.findViewById(R.id.un_his_app_last_modified);
				convertView.setTag(holder);
			}else{
				holder = (Holder)convertView.getTag();
			}
			
			AppInfo appInfo = (AppInfo) super.getItem(position);
	        holder.appIconImageView.setImageDrawable(appInfo.getIcon());
	        holder.appNameTextView.setText(appInfo.getTitleWithVersion());
	        holder.appLastModifiedTextView.setText(appInfo.getFormattedFirstInstalledTime());
			return convertView;
		}
		
		class Holder 
		{
	        ImageView appIconImageView;
			TextView appLastModifiedTextView;
			TextView appNameTextView;
		}

	}

}
