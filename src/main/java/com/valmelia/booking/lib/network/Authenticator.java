/*
 * Performs the server sign-in step for WsClient, which both creates this object and carries its
 * requests. A successful sign-in marks the AuthenticationInfo as authenticated on the server.
 */
package com.valmelia.booking.lib.network;

import com.valmelia.booking.lib.exception.AuthenticationException;
import com.valmelia.booking.lib.exception.CommunicationException;
import com.valmelia.booking.lib.log.ApplicationLog;
import com.valmelia.booking.lib.model.AuthenticationInfo;
import com.valmelia.booking.lib.model.Contact;
import com.valmelia.booking.lib.model.Profile;
import com.valmelia.booking.lib.utils.StringUtilities;

public class Authenticator {

	private WsClient client;
	
	private static final String TAG = StringUtilities.tag(Authenticator.class);
	
	Authenticator(WsClient client) {
		this.client = client;
	}
	
	/**
	 * Rejects incomplete credentials before any network call. A CommunicationException passes
	 * through unchanged, and any other throwable is logged and wrapped. authenticatedOnServer is
	 * reached only after the request returns normally.
	 */
	protected Contact authenticate(AuthenticationInfo authenticationInfo) throws CommunicationException {
        if (!authenticationInfo.isCorrect()) {
            throw new AuthenticationException();
        }
        Contact contact = null;
        try {
            contact = sendAuthRequest(authenticationInfo);
        } catch (CommunicationException e) {
            throw e;
        } catch (Throwable th) {
        	ApplicationLog.w(TAG, "Something wrong during profile applying", th);
            throw new CommunicationException(th);
        }
        authenticationInfo.authenticatedOnServer();
        return contact;
    }

	/**
	 * Tags the server-generated credentials as anonymous so that WsClient's auto-authentication
	 * recognizes them and re-registers after a later sign-in failure.
	 */
	protected AuthenticationInfo registerAnonymous() throws CommunicationException {
	    AuthenticationInfo authenticationInfo = client.registerPseudoAnonymousUser();
	    authenticationInfo.setProfile(Profile.ANONYMOUS);
	    return authenticationInfo;
    }
	
	private Contact sendAuthRequest(AuthenticationInfo authenticationInfo) throws CommunicationException {
		return client.sendAuthRequest(authenticationInfo);
	}
	
}
