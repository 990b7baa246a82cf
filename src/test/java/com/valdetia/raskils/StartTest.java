package com.valdetia.raskils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.valdetia.raskils.raskils.LoginActivity;

import host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherWithNoSavedUserEndsOnLogin() {
        Host host = Host.launch();
        assertTrue(host.waitFor(() -> host.activity() instanceof LoginActivity, 15000));
        assertNotNull(host.view(R.id.ib_sign_in));
        assertNotNull(host.view(R.id.ib_sign_up));
    }
}
