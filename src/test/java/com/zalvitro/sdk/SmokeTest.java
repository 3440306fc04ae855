package com.zalvitro.sdk;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmokeTest extends SdkTestBase {
    @Test
    public void initAndLoginScreen() {
        initSdk();
        ZalviTroManager.login(game, null);
        ZalviTroActivity login = openStarted(ZalviTroActivity.class);
        assertTrue(shown(login, R.id.button_register_account));
    }
}
