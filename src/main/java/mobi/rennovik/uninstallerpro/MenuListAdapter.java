/*
 * Backs a menu list whose rows are maps holding Common.MENU_TEXT and, for the spinner row,
 * Common.MENU_SPINNER. Row layout depends on position, not on item content: positions 0 and 1 are
 * fixed, and the rest depend on UninstallerActivity.isRemindItemOpen. The button row shows the
 * stored required proportion and opens UninstallStorageDialogActivity. The spinner row stores a
 * time type through SettingActivity and dims the button row. The two rows' listeners share isNever
 * and buttonRowView. addCheckItem and removeCheckItem change the caller's list in place.
 */
package mobi.rennovik.uninstallerpro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;

import java.util.HashMap;
import java.util.List;

@SuppressLint("NewApi")
public class MenuListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private static final int TYPE_NORMAL = 0;
	private static final int TYPE_NORMAL_FIRST = 1;
	private static final int TYPE_SPINNER = 2;
	private static final int TYPE_BUTTON = 3;
	private static final int TYPE_COMMUNITY = 4;
	/**
	 * Type values are used as indexes into the list's recycled-view pools, so this count must
	 * exceed each type returned.
	 */
	private static final int TYPE_MAX_COUNT = 5;
	/**
	 * Set by the spinner listener when index 4 is picked; while it is true, clicks on the remind
	 * button do nothing.
	 */
	private boolean isNever;
	private Context mContext;
	private List<HashMap<String, Object>> mMenuList;
	/**
	 * Last inflated button row. The spinner listener finds its two text views here to dim or
	 * restore them, so this row must be inflated before a selection arrives.
	 */
	private View buttonRowView;
	/**
	 * Static handle to the most recently bound remind button, reassigned on each bind of that row.
	 */
	public static Button proportionButton;

	public MenuListAdapter(Context c, List<HashMap<String, Object>> menuList) {
		mContext = c;
		mMenuList = menuList;
		mInflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	class Holder {
		TextView textView;
		ImageView imageView;
		IcsSpinner spinner;
		Button button;
	}

	/**
	 * Appends a row that carries spinner entries. That row gets a working spinner only at the
	 * position getItemViewType maps to TYPE_SPINNER.
	 */
	public void addCheckItem(String[] spinnerItems, String text) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(Common.MENU_SPINNER, spinnerItems);
		map.put(Common.MENU_TEXT, text);
		mMenuList.add(map);
	}

	/**
	 * Positions at or past the size are ignored; this method doesn't call notifyDataSetChanged.
	 */
	public void removeCheckItem(int position) {
		if (position < mMenuList.size()) {
			mMenuList.remove(position);
		}
	}

	@Override
	public int getItemViewType(int position) {

		int type = -1;
		switch (position) {
		case 0:
			type = TYPE_NORMAL_FIRST;
			break;
		case 1:
			type = TYPE_NORMAL;
			break;
		default:
			// With the remind item open, positions 2, 3 and 4 are button, spinner and community;
			// when it is closed, position 2 is community.
			if (UninstallerActivity.isRemindItemOpen) {
				if (position == 2) {
					type = TYPE_BUTTON;
				} else if (position == 3) {
					type = TYPE_SPINNER;
				} else if (position == 4) {
					type = TYPE_COMMUNITY;
				}
			} else {
				if (position == 2) {
					type = TYPE_COMMUNITY;
				}
			}
			break;
		}

		return type;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		return mMenuList == null ? 0 : mMenuList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMenuList == null ? null : mMenuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		Holder holder;
		// A recycled view arrives with its Holder in the tag, and types are positional, so the
		// reused layout matches this position's type.
		if (convertView == null) {
			holder = new Holder();
			switch (type) {
			case TYPE_NORMAL:
				convertView = mInflater.inflate(
						R.layout.menu_list_item_remind, null);
				holder.textView = (TextView) convertView
						.findViewById(R.id.menu_list_text);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.menu_list_item_openImg);
				break;
			case TYPE_NORMAL_FIRST:
				convertView = mInflater.inflate(
						R.layout.menu_list_item_history, null);
				holder.textView = (TextView) convertView
						.findViewById(R.id.menu_list_text);
				break;
			case TYPE_SPINNER:
				convertView = mInflater.inflate(R.layout.menu_list_item_spinner,
						null);
				holder.spinner = (IcsSpinner) convertView
						.findViewById(R.id.menu_list_spinner);
				holder.textView = (TextView) convertView
						.findViewById(R.id.menu_list_spinner_text);
				break;
			case TYPE_BUTTON:
				convertView = mInflater
						.inflate(R.layout.menu_list_item_button, null);
				holder.button = (Button) convertView
						.findViewById(R.id.menu_list_button);
				holder.textView = (TextView) convertView
						.findViewById(R.id.menu_list_button_text);
				buttonRowView = convertView;
				break;
			case TYPE_COMMUNITY:
				convertView = mInflater.inflate(
						R.layout.menu_list_item_community, null);
				holder.textView = (TextView) convertView
						.findViewById(R.id.menu_list_text);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.left_menu_community_img);
				break;
			}

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		// Every layout sets textView. An item lacking MENU_TEXT would therefore throw on toString.
		if (holder.textView != null) {
			// set text
			holder.textView.setText(mMenuList.get(position).get(Common.MENU_TEXT).toString());
		}
		
		// Only the button layout sets holder.button, so this block runs for the remind row alone.
		if (holder.button != null) {
			// set remind type
			proportionButton = holder.button;
			int proportion = SettingActivity
					.getRemindRequireProportion(mContext);
			String blankSign = mContext.getString(R.string.blank_sign);
			// With a stored proportion of 5, the text is "<", the blank_sign string, then "5%".
			holder.button.setText("<" + blankSign + proportion + "%");
			final Holder holderRef = holder;
			holder.button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!isNever) {
						Intent intent = new Intent(mContext,
								UninstallStorageDialogActivity.class);
						String oriStr = holderRef.button.getText().toString();
						// Drops the first two characters and the trailing "%". When blank_sign is
						// one character, "<" plus it are those two, and a label ending in "10%"
						// yields "10". An empty middle leaves pNum at 5, the same default
						// getRemindRequireProportion uses.
						String resultStr = oriStr.substring(2,
								oriStr.length() - 1);
						int pNum = 5;
						if (!resultStr.equals("")) {
							pNum = Integer.parseInt(resultStr);
						}
						intent.putExtra(Common.MENU_BUTTON, pNum);
						mContext.startActivity(intent);
					}
				}
			});
		}

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
				mContext, R.layout.sherlock_spinner_dropdown_item);
		// Rows without spinner entries return below. A row that has entries must be the
		// spinner-typed row, because only that layout sets holder.spinner.
		String[] level = (String[]) mMenuList.get(position).get(Common.MENU_SPINNER);

		if (level != null) {
			for (String o : level) {
				spinnerAdapter.add(o);
			}
		} else {
			return convertView;
		}

		spinnerAdapter.setDropDownViewResource(R.layout.vivid_spinner_simple_item);

		holder.spinner.setAdapter(spinnerAdapter);
		// Restores the stored time type, which is 1 when nothing was saved.
		holder.spinner.setSelection(SettingActivity.getTimeType(mContext));
		holder.spinner
				.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(IcsAdapterView<?> parent,
							View view, int position, long id) {
						// Persists the new index first, then updates the button row's look and
						// isNever together.
						SettingActivity.setTimeType(mContext, position);
						TextView tv1 = (TextView) buttonRowView
								.findViewById(R.id.menu_list_button_text);
						TextView tv2 = (TextView) buttonRowView
								.findViewById(R.id.menu_list_button);
						if (position == 4) {
							isNever = true;
							setAlphaTransparent(tv1, tv2);
						} else {
							setAlphaOpaque(tv1, tv2);
							isNever = false;
						}
					}

					@Override
					public void onNothingSelected(IcsAdapterView<?> parent) {
					}
				});

		return convertView;
	}

	private void setAlphaTransparent(TextView tv1, TextView tv2) {
		// API levels above 10 dim whole views through alpha. Older levels change the text colours
		// instead, to alpha 127 out of 255.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			tv1.setAlpha(0.2f);
			tv2.setAlpha(0.2f);
		} else {
			tv1.setTextColor(Color.argb(127, 153, 153, 153));
			tv2.setTextColor(Color.argb(127, 243, 243, 243));
		}

	}

	private void setAlphaOpaque(TextView tv1, TextView tv2) {
		// Undoes setAlphaTransparent on the same two views, back to full alpha or fully opaque
		// colours.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			tv1.setAlpha(1f);
			tv2.setAlpha(1f);
		} else {
			tv1.setTextColor(Color.argb(255, 153, 153, 153));
			tv2.setTextColor(Color.argb(255, 243, 243, 243));
		}

	}

}
