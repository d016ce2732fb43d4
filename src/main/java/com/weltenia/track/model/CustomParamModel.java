package com.weltenia.track.model;

import java.util.Map;

/**
 * App-defined parameters that WelteniaTracker.sendId sends under the key "custom".
 */
public class CustomParamModel {

    private final Map<String, Object> customParams;

    public CustomParamModel(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
