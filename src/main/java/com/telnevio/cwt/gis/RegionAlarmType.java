/*
 * Defines region alarm codes IN (0) and OUT (1), with NAMES mapping each code to its label.
 */
package com.telnevio.cwt.gis;

import java.util.HashMap;
import java.util.Map;

public class RegionAlarmType {
    public final static int IN = 0;

    public final static int OUT = 1;
    
    public final static Map<Integer, String> NAMES = new HashMap<Integer, String>();
    
    static {
        NAMES.put(IN, "进入区域");
        NAMES.put(OUT, "越出区域");
    }
}
