package com.evnovo.kvs.block2;

/** Holder of RV log reference */
public final class LogHolder {
    RedoLog log;

    public LogHolder(RedoLog log) {
        this.log = log;
    }
}
