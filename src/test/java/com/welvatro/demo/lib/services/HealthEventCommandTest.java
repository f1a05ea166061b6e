package com.welvatro.demo.lib.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.welvatro.demo.HealthService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HealthEventCommandTest {
    @Test
    public void eventReachesTheHealthLogThroughTheServiceBinder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        HealthService service = Robolectric.buildService(HealthService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(HealthServiceImpl.getServiceIntent(app),
                new ComponentName(app, HealthService.class), service.onBind(null));
        Bundle extras = new Bundle();
        extras.putString("shelf", "A3");
        new SimpleTemporaryServiceConnection(app, new HealthEventCommand("customer_pickup", extras)).begin();
        shadowOf(Looper.getMainLooper()).idle();
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "_log_persist_health_service.json").toPath()));
        assertTrue(log, log.contains("customer_pickup") && log.contains("A3"));
    }
}
