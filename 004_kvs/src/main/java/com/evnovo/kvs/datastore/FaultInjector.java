package com.evnovo.kvs.datastore;

import java.util.Random;

public class FaultInjector {
    
    /**
     * Off by default and static, so enabling it affects every caller in the JVM.
     */
    public static boolean injectFaults = false;
    
    // when enabled, throws at random in about one of 2000 calls
    public static void maybeInjectCrash() {
        if (injectFaults && 5 == new Random().nextInt(2000)) {
            throw new RuntimeException("crash during commit");
        }
    }
}
