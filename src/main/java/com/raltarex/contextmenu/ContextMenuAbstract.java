/*
 * Base for small image-and-text menus shown as a centred dialog. showMenuDialog inflates the list,
 * lets the subclass fill it, and shows the dialog. Each row is bound here, tagged with its holder,
 * and its clicks are passed to the subclass's handleMenuItem.
 */
package com.raltarex.contextmenu;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selnerix.list.ISetViewValueForHolder;
import com.raltarex.formatter.Common;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;

public abstract class ContextMenuAbstract implements View.OnClickListener, ISetViewValueForHolder<MenuItemHolder> {

	protected abstract void populateList(Context context, ListView listView);
	protected abstract boolean handleMenuItem(View view);
	/**
	 * Replaced on every showMenuDialog call; subclasses dismiss it after handling a click.
	 */
	protected Dialog dialog;

	protected void showMenuDialog(View view) {
		Context context = view.getContext();
		dialog = new Dialog(context) {
			@Override
			public void onWindowFocusChanged(boolean hasFocus) {
				super.onWindowFocusChanged(hasFocus);

				// Losing window focus, for example to another window, closes the menu.
				if (!hasFocus)
					dismiss();
			}

		};
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = LayoutInflater.from(context);
		View listView = inflater.inflate(R.layout.layout_image_menu_list, null);
		LinearLayout contextMenuLayout = (LinearLayout) listView.findViewById(R.id.llImageMenuList);
		ThemeUtil.setBackgroundColorForDrawableShapeToPrimary(contextMenuLayout);

		ListView lvImageMenu = (ListView) listView.findViewById(R.id.lvImageMenu);
		// The subclass fills the list before the view is set as content; when its adapter is given
		// this as the setter, each row's binding comes back to setViewValueForHolder.
		populateList(context, lvImageMenu);

		dialog.setContentView(listView);

		//Set gravity and size of dialog
		Window window = dialog.getWindow();
	    window.setGravity(Gravity.CENTER);
	    window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
	    // A transparent window background lets only the themed menu layout show.
	    window.getDecorView().setBackgroundResource(android.R.color.transparent);

	    dialog.show();
	}

	@Override
	public void onClick(View view) {
		// The handler's boolean result is ignored.
		handleMenuItem(view);
	}

	@Override
	public void setViewValueForHolder(int position, View view, MenuItemHolder holder) {
		Context context = view.getContext();
		//Set the text
		TextView tvImageMenuText = (TextView) view.findViewById(R.id.tvImageMenuText);
		tvImageMenuText.setText(holder.text);
		// Text size, font and icon tint follow the user's formatter preferences.
		tvImageMenuText.setTextSize(Common.getFormatter(context).getPreferences().getFontSize());
		tvImageMenuText.setTypeface(Common.getFormatter(context).getPreferences().getFontFamilyTypeface());

		//Set the image and it's color
		ImageView ivImageMenuImage = (ImageView) view.findViewById(R.id.ivImageMenuImage);
		ivImageMenuImage.setImageResource(holder.image);
		ivImageMenuImage.setColorFilter(Common.getFormatter(context).getPreferences().getThemeAccentColor());

		//Save the holder for the click
		View llImageMenu = view.findViewById(R.id.llImageMenu);
		llImageMenu.setOnClickListener(this);
		// The tag carries the holder, so the click handler knows which entry was chosen.
		llImageMenu.setTag(holder);
	}
}
