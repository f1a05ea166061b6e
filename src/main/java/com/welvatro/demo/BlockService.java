package com.welvatro.demo;

import com.welvatro.demo.lib.services.BlockServiceImpl;

public class BlockService extends ServiceShell {
    public BlockService() {
        super(new BlockServiceImpl());
    }
}
