/*
 * Defines five public int state codes as compile-time constants.
 */
package com.unity3d.services.store.core.constants;

public final class StoreConstants {
    /**
     * Java inlines these values into callers, so changing one means recompiling the code that uses
     * it.
     */
    public static final int STATE_CODE_1 = -1846069337;
    public static final int STATE_CODE_2 = -1407401436;
    public static final int STATE_CODE_3 = -1343063802;
    public static final int STATE_CODE_4 = -161433327;
    public static final int STATE_CODE_5 = 760138696;
}
