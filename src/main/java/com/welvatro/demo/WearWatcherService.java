package com.welvatro.demo;

import com.welvatro.demo.lib.WearWatcherServiceImpl;

public class WearWatcherService extends ServiceShell {
    public WearWatcherService() {
        super(new WearWatcherServiceImpl());
    }
}
