/*
 * Builds labeled action bar drawables and patches the platform action bar so that wide icons are
 * not shrunk. createActionBarDrawable returns a plain LabeledDrawable, or on API 17 to 20 a
 * subclass that refuses bounds smaller than its measured size. makeCompatible uses reflection on
 * private framework fields to reach the action bar's menu view. handleActionBarViewChild then
 * installs a hierarchy listener and walks the existing children, so each action menu item view,
 * present now or added later, gets an unlimited icon size and its left drawable reset to intrinsic
 * size. Any reflective failure is caught and logged as a warning, and the remaining steps of that
 * pass are skipped.
 */
package com.valmelia.booking.lib.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.utils.StringUtilities;

import java.lang.reflect.Field;

public class JellyBeanActionBarWorkaround {
	private static final String TAG = StringUtilities.tag(JellyBeanActionBarWorkaround.class);
	
	public static Drawable createActionBarDrawable(Context context,
			String text, Drawable drawable, int align, int customColorId) {
		// The bounds guard applies only from API 17 up to, but not including, API 21. On other
		// levels the drawable accepts any bounds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return new LabeledDrawable(context, text, drawable, align, customColorId) {
				@Override
				public void setBounds(int left, int top, int right, int bottom) {
					// Bounds narrower or shorter than the content are dropped. For example, with
					// measured content of 120x40, offered bounds of 64x64 are ignored.
					// mDrawableBounds holds the measured size or the last accepted bounds, because
					// super.setBounds updates it through onBoundsChange.
					if (right-left >= mDrawableBounds.width() && bottom-top >= mDrawableBounds.height())
						super.setBounds(left, top, right, bottom);
				}
			};
		} else {
			return new LabeledDrawable(context, text, drawable, align, customColorId);
		}
	}

	public static Drawable createActionBarDrawable(Context context,
			String text, Drawable drawable, int align) {
		// Passing -1 makes LabeledDrawable take its text color from the themed icon style instead
		// of a color state list resource.
		return createActionBarDrawable(context, text, drawable, align, -1);
	}

	/**
	 * Needs the activity's action bar to exist; a null action bar throws inside the try and is
	 * only logged. Below API 17 the method does nothing.
	 */
	public static void makeCompatible(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				ActionBar actionBar = activity.getActionBar();
				// From API 21 the menu view sits behind the container view and then the action bar
				// view. mMenuView is declared on the superclass of that view's class, hence the
				// getSuperclass call.
				Field mContainerViewField = actionBar.getClass().getDeclaredField("mContainerView");
				mContainerViewField.setAccessible(true);
				Object actionBarContainer = mContainerViewField.get(actionBar);
				Field mActionBarViewField = actionBarContainer.getClass().getDeclaredField("mActionBarView");
				mActionBarViewField.setAccessible(true);
				Object actionBarView = mActionBarViewField.get(actionBarContainer);
				Field mMenuViewField = actionBarView.getClass().getSuperclass()
						.getDeclaredField("mMenuView");
				mMenuViewField.setAccessible(true);
				ViewGroup actionBarViewGroup = (ViewGroup) mMenuViewField.get(actionBarView);
				
				// Both Class objects are later compared for exact equality, so subclasses of these
				// framework views are not patched.
				Class<?> actionMenuViewClass = Class.forName("android.widget.ActionMenuView");
				Class<?> actionMenuItemViewClass = Class.forName("com.android.internal.view.menu.ActionMenuItemView");
				
				handleActionBarViewChild(actionBarViewGroup, actionMenuViewClass, actionMenuItemViewClass);
				
			} catch (Exception e) {
				ApplicationLog.w(TAG, "error", e);
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			try {
				ActionBar actionBar = activity.getActionBar();
				// Before API 21 the action bar holds its action bar view directly in mActionView.
				Field mActionViewField = actionBar.getClass().getDeclaredField("mActionView");
				mActionViewField.setAccessible(true);
				Object actionBarView = mActionViewField.get(actionBar);
				Field mMenuViewField = actionBarView.getClass().getSuperclass()
						.getDeclaredField("mMenuView");
				mMenuViewField.setAccessible(true);
				ViewGroup actionBarViewGroup = (ViewGroup) mMenuViewField.get(actionBarView);
				
				Class<?> actionMenuViewClass = Class.forName("com.android.internal.view.menu.ActionMenuView");
				Class<?> actionMenuItemViewClass = Class.forName("com.android.internal.view.menu.ActionMenuItemView");
				
				handleActionBarViewChild(actionBarViewGroup, actionMenuViewClass, actionMenuItemViewClass);
				
			} catch (Exception e) {
				ApplicationLog.w(TAG, "error", e);
			}
		}
	}
	
	private static void handleActionBarViewChild(View view, Class<?> actionMenuViewClass, final Class<?> actionMenuItemViewClass) {
		try {
			// Only a view whose exact runtime class is the ActionMenuView resolved for this API
			// level is handled; anything else is silently ignored.
			if (view instanceof LinearLayout && view.getClass().equals(actionMenuViewClass)) {
				LinearLayout actionMenuView = (LinearLayout) view;
				// setOnHierarchyChangeListener replaces any listener already on the menu view.
				// Items that the menu adds after this point are patched as they arrive.
				actionMenuView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

					@Override
					public void onChildViewAdded(View parent, View child) {
						handleActionMenuViewChild(child, actionMenuItemViewClass);
					}

					@Override
					public void onChildViewRemoved(View parent, View child) {
					}

				});
				// Children that existed before the listener was installed are patched here,
				// because the listener only sees later additions.
				final int actionMenuViewCount = actionMenuView.getChildCount();
				for (int j = 0; j < actionMenuViewCount; j++) {
					handleActionMenuViewChild(actionMenuView.getChildAt(j), actionMenuItemViewClass);
				}
			}
		} catch (Exception e) {
			ApplicationLog.w(TAG, "error", e);
		}
		
	}
	
	private static void handleActionMenuViewChild(View view, final Class<?> actionMenuItemViewClass) {
		try {
			if (view.getClass().equals(actionMenuItemViewClass)) {
				// A missing field makes getDeclaredField throw. That lands in the catch below and
				// also skips the drawable reset for this view.
				Field mMaxIconSizeField = actionMenuItemViewClass.getDeclaredField("mMaxIconSize");
				if (mMaxIconSizeField != null) {
					mMaxIconSizeField.setAccessible(true);
					// Integer.MAX_VALUE lifts the item view's cap on icon size, so a wide labeled
					// drawable keeps its full width.
					mMaxIconSizeField.set(view, Integer.MAX_VALUE);
				}
			}
			if (view instanceof TextView && view.getClass().equals(actionMenuItemViewClass)) {
				TextView v = (TextView) view;
				// Index 0 is the left compound drawable. If the item has no icon, d is null and
				// the resulting exception is logged.
				Drawable d = v.getCompoundDrawables()[0];
				int w = d.getIntrinsicWidth();
				int h = d.getIntrinsicHeight();
				// Resets the bounds to intrinsic size, overriding any scaled bounds the item view
				// set. For example, a 120x40 LabeledDrawable gets 0,0,120,40.
				d.setBounds(0, 0, w, h);
				v.setCompoundDrawables(d, null, null, null);
				// Top and bottom padding are zeroed so the taller content fits in the bar; left
				// and right padding are kept.
				v.setPadding(v.getPaddingLeft(), 0, v.getPaddingRight(), 0);
			}
			// Every child passed in is invalidated and relaid out, even when its class did not
			// match.
			view.invalidate();
			view.requestLayout();
		} catch (Exception e) {
			ApplicationLog.w(TAG, "error", e);
		}
	}

}
