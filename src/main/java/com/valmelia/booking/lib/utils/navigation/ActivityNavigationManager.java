/*
 * Starts activities for navigation tokens and external URIs from either an Activity or a support
 * Fragment. Both constructors wrap their host in a private ViewAdapter, so the rest of the class
 * starts intents and gets a Context the same way for either host. A token picks its target either
 * by Class or by a name that RoboGuice resolves to a Class binding; the token's Bundle, if set,
 * becomes the intent extras. openExternalApp tries an app URI and then a web URI, and reports
 * whether either one started.
 */
package com.valmelia.booking.lib.utils.navigation;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.google.inject.Key;
import com.google.inject.name.Names;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.utils.StringUtilities;

import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;

public class ActivityNavigationManager implements INavigationManager {

	private static final String TAG = StringUtilities.tag(ActivityNavigationManager.class);
	/**
	 * Fixed by the constructor; the Fragment variant takes its Context from getActivity.
	 */
	private ViewAdapter adapter;
	
	public ActivityNavigationManager(Activity activity){
		this.adapter = new ActivityAdapter(activity);
	}
	
	public ActivityNavigationManager(Fragment fragment){
		this.adapter = new FragmentAdapter(fragment);
	}
	
	@Override
	public void open(NavigationToken token) {
		// The default flag clears activities above an existing instance of the target in the task.
		open(token, Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
	
	@Override
	public void open(NavigationToken token, int flags) {
		// An explicit class wins over a name; the name is looked up only when no class is set.
		Class viewImplementation = null;
		if(token.getViewItemClass() != null)
			viewImplementation = token.getViewItemClass();
		else if(token.getViewItemName() != null){
			RoboInjector injector = RoboGuice.getInjector(adapter.getContext());
		    // Resolves a binding of Class annotated with @Named(token name), so the module must
		    // bind each screen name to its activity class.
		    Key<Class> key = Key.get(Class.class, Names.named(token.getViewItemName()));
		    viewImplementation = injector.getInstance(key);
		}
		
		// A token with neither class nor name, or with a name bound to null, stops here before any
		// Intent is built.
		if(viewImplementation == null)
			throw new IllegalStateException("Next view item not defined");
		
		Intent intent = new Intent(adapter.getContext(), viewImplementation);
		// setFlags replaces the intent's flags rather than adding to them.
		intent.setFlags(flags);
		if(token.getParams() != null)
			intent.putExtras(token.getParams());
		adapter.startActivity(intent);
	}
	
	@Override
	public void openForResult(NavigationToken token, int requestCode) {
		// Like open, a token with only a name is resolved through its Guice binding.
		Class viewImplementation = token.getViewItemClass();
		if(viewImplementation == null && token.getViewItemName() != null)
			viewImplementation = RoboGuice.getInjector(adapter.getContext()).getInstance(Key.get(Class.class, Names.named(token.getViewItemName())));
		Intent intent = new Intent(adapter.getContext(), viewImplementation);
		if(token.getParams() != null)
			intent.putExtras(token.getParams());
		adapter.startActivityForResult(intent, requestCode);
	}

	@Override
	public boolean openExternalApp(String appUri, String webUri) {
		boolean opened = true;
		
		try {
			openApp(appUri);
		} catch (ActivityNotFoundException ex) {
			ApplicationLog.i(TAG, "Application for " + appUri + " not installed", ex);
			// The web URI is tried only when the app URI has no handler and the web URI is
			// non-empty. Example: the app is not installed and a browser opens the web URI, so the
			// result is true; if both fail or no web URI is given, the result is false.
			if (!StringUtilities.isNullOrEmpty(webUri)) {
				try {
					openApp(webUri);
					return opened;
				} catch (ActivityNotFoundException ex2) {
					ApplicationLog.i(TAG, "Application for " + webUri + " not installed too", ex2);
				}
			}
			opened = false;
		}
		
		return opened;
	}
	
	private void openApp(String appUri) throws ActivityNotFoundException {
		// NEW_TASK lets the view intent open the external handler in its own task.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		adapter.startActivity(intent);
	}
	
	private interface ViewAdapter{
	
		void startActivity(Intent intent);

		void startActivityForResult(Intent intent, int requestCode);
		
		Context getContext();
	}
	
	private static class ActivityAdapter implements ViewAdapter{
		
		private Activity delegate;

		private ActivityAdapter(Activity delegate) {
			this.delegate = delegate;
		}

		@Override
		public void startActivity(Intent intent) {
			delegate.startActivity(intent);
		}

		@Override
		public void startActivityForResult(Intent intent, int requestCode) {
			delegate.startActivityForResult(intent, requestCode);
		}

		@Override
		public Context getContext() {
			return delegate;
		}
	}
	
	private static class FragmentAdapter implements ViewAdapter{
		
		private Fragment delegate;

		private FragmentAdapter(Fragment delegate) {
			this.delegate = delegate;
		}

		@Override
		public void startActivity(Intent intent) {
			delegate.startActivity(intent);
		}

		@Override
		public void startActivityForResult(Intent intent, int requestCode) {
			delegate.startActivityForResult(intent, requestCode);
		}

		@Override
		public Context getContext() {
			// getActivity returns null while the fragment is detached, so a FragmentAdapter needs
			// an attached fragment to navigate.
			return delegate.getActivity();
		}
	}
}
