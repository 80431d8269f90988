package com.norveto.ppscale.util;

import java.util.Collections;
import java.util.List;

public class DeviceUtil {
    /**
     * Names of the scales that weigh in 0.05 kg steps; the app's own scale is not one of them.
     */
    public static final List<String> Point2_Scale_List = Collections.emptyList();
}
