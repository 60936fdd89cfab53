/*
 * Second step of the entry flow: the user picks a private or a business account. The auth_mode
 * extra set by LoginRegisterActivity decides where the choice leads: 1 opens LoginActivity, 2
 * opens RegistryActivity, each with the chosen account type under its MODE_KEY.
 */
package com.valmelia.booking.lib.activities;

import android.os.Bundle;
import android.view.View;

import com.valmelia.booking.lib.R;
import com.valmelia.booking.lib.utils.navigation.NavigationToken;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.a_login_register_profile)
public class LoginRegisterProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key that carries AUTH_MODE_LOGIN or AUTH_MODE_REGISTER.
     */
    public static final String EXTRA_AUTH_MODE = "com.valmelia.booking.lib.auth_mode";

    public static final int AUTH_MODE_LOGIN = 1;
    public static final int AUTH_MODE_REGISTER = 2;

    @InjectView(R.id.lrp_private)
    private View privateView;
    @InjectView(R.id.lrp_business)
    private View businessView;

    private int authMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        privateView.setOnClickListener(this);
        businessView.setOnClickListener(this);
        // getExtras() must be non-null; LoginRegisterActivity always passes the mode.
        authMode = getIntent().getExtras().getInt(EXTRA_AUTH_MODE);
        switch (authMode) {
            case AUTH_MODE_LOGIN:
                getSupportActionBar().setTitle(R.string.menu_login);
                break;
            case AUTH_MODE_REGISTER:
                getSupportActionBar().setTitle(R.string.menu_register);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lrp_private:
                openProfileScreen(false);
                break;
            case R.id.lrp_business:
                openProfileScreen(true);
                break;
        }
    }

    private void openProfileScreen(boolean business) {
        switch (authMode) {
            case AUTH_MODE_LOGIN:
                getNavigationManager().open(new NavigationToken(LoginActivity.class).putParam(LoginActivity.MODE_KEY,
                        business ? LoginActivity.MODE_BUSINESS : LoginActivity.MODE_PRIVATE));
                break;
            case AUTH_MODE_REGISTER:
                getNavigationManager().open(new NavigationToken(RegistryActivity.class).putParam(RegistryActivity.MODE_KEY,
                        business ? RegistryActivity.MODE_BUSINESS : RegistryActivity.MODE_PRIVATE));
                break;
        }
    }
}
