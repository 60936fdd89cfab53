/*
 * Lets WsClient attach the active credentials to a request before serializing it.
 */
package com.valmelia.booking.lib.network;

import com.valmelia.booking.lib.model.AuthenticationInfo;

public interface RequestWithAuthInfo {
    public abstract void setAuthInfo(AuthenticationInfo authenticationInfo);
}
