package com.welvatro.demo;

import com.welvatro.demo.lib.IdleServiceImpl;

public class IdleService extends ServiceShell {
    public IdleService() {
        super(new IdleServiceImpl());
    }
}
