package com.welvatro.demo;

import com.welvatro.demo.lib.services.HealthServiceImpl;

public class HealthService extends ServiceShell {
    public HealthService() {
        super(new HealthServiceImpl());
    }
}
