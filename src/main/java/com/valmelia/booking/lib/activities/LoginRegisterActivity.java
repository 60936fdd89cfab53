/*
 * Entry screen that offers login, registration and an optional fare-checker link. Login and
 * registration both open LoginRegisterProfileActivity and differ only in the auth_mode parameter:
 * 1 for login, 2 for registration.
 */
package com.valmelia.booking.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.utils.StringUtilities;
import com.valmelia.booking.lib.utils.annotations.BActionBar;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;

import roboguice.inject.ContentView;

@ContentView(R.layout.a_login_register)
@BActionBar(home = true)
public class LoginRegisterActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Never disabled from here, so the button's visibility depends only on whether it has
        // text.
        setupFareCheckerButton(this, R.id.lg_fare, false);

        findViewById(R.id.lg_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoLoginScreen();
            }
        });

        findViewById(R.id.lg_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoRegisterScreen();
            }
        });

    }

    private void gotoLoginScreen() {
        getNavigationManager().open(new NavigationToken(LoginRegisterProfileActivity.class)
                .putParam("com.valmelia.booking.lib.auth_mode", LoginRegisterProfileActivity.AUTH_MODE_LOGIN));
    }

    private void gotoRegisterScreen() {
        getNavigationManager().open(new NavigationToken(LoginRegisterProfileActivity.class)
                .putParam("com.valmelia.booking.lib.auth_mode", LoginRegisterProfileActivity.AUTH_MODE_REGISTER));
    }

    /**
     * Hides the button when disabled is true or its text is empty, so a blank label turns the link
     * off. Otherwise a click opens the fare_link URL with ACTION_VIEW, which normally starts a
     * browser. The view found by viewId must be a Button, or the cast fails.
     */
    public static void setupFareCheckerButton(final Activity activity, int viewId, boolean disabled) {
        Button fareView = (Button) activity.findViewById(viewId);
        if (disabled || StringUtilities.isNullOrEmpty(fareView.getText())) {
            fareView.setVisibility(View.GONE);
        } else {
            fareView.setVisibility(View.VISIBLE);
            fareView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.fare_link)));
                    activity.startActivity(browserIntent);
                }
            });
        }
    }
}
