/*
 * Defines where the active authentication info is kept. WsClient reads it before requests and
 * replaces it when it re-registers an anonymous account.
 */
package com.valmelia.booking.lib.network;

import com.valmelia.booking.lib.model.AuthenticationInfo;
import com.valmelia.booking.lib.model.Profile;

public interface AuthDataStorage {

    public AuthenticationInfo getActiveAuthenticationInfo();

    public void saveAuthenticationInfo(AuthenticationInfo info);
    
    public void clearProfile(Profile profile);
    
    public void onUpgradeDataStorage();
    
}
