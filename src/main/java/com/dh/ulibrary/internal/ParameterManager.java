package com.dh.ulibrary.internal;

import com.dh.ulibrary.internal.data.AssetsData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the channel config read from the assets and the values the SDK records while it runs.
 * A Java class, so that Kotlin callers may read assetsData and call getAssetsData() alike.
 */
public class ParameterManager {
    private static final ParameterManager INSTANCE = new ParameterManager();
    private static final Map<String, Object> DATA = Collections.synchronizedMap(new HashMap<>());

    private volatile AssetsData assetsData;

    public static ParameterManager getInstance() {
        return INSTANCE;
    }

    /** Null until the channel config has been loaded. */
    public AssetsData getAssetsData() {
        return assetsData;
    }

    public void setAssetsData(AssetsData assetsData) {
        this.assetsData = assetsData;
    }

    public static void putData(String key, Object value) {
        DATA.put(key, value);
    }

    public static Object getData(String key) {
        return DATA.get(key);
    }
}
