/*
 * Contract for opening screens from navigation tokens or external URIs; Navigable lets a component
 * expose the manager it uses.
 */
package com.valmelia.booking.lib.utils.navigation;

public interface INavigationManager {
	void open(NavigationToken token);

	void open(NavigationToken token, int flags);
	
	void openForResult(NavigationToken token, int requestCode);
	
	boolean openExternalApp(String appUri, String webUri);
	
	public interface Navigable{
		public INavigationManager getNavigationManager();
	}
	
}
