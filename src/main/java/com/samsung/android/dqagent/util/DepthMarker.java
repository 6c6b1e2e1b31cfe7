package com.samsung.android.dqagent.util;

/**
 * Separators of a one-depth record: fields, and key from value. Both are control characters that
 * no value holds, and both differ from the "\u000e" between records.
 */
public enum DepthMarker {
    ONE_DEPTH("\u0001", "\u0002");

    private final String entrySeparator;
    private final String keyValueSeparator;

    DepthMarker(String entrySeparator, String keyValueSeparator) {
        this.entrySeparator = entrySeparator;
        this.keyValueSeparator = keyValueSeparator;
    }

    public String getEntrySeparator() {
        return entrySeparator;
    }

    public String getKeyValueSeparator() {
        return keyValueSeparator;
    }
}
