/*
 * Pairs each named result with its integer code; fromCode does the reverse lookup.
 */
package com.samsung.android.dqagent.util;

public enum ResultCode {
    SUCCESS(1000),

    SUCCESS_AND_INVALID_HC(1202),
    SUCCESS_AND_NULL_TS(1204),
    SUCCESS_AND_NULL_HC(1205),
    SUCCESS_AND_NULL_DM(1208),
    SUCCESS_AND_NULL_MODE(1220),
    SUCCESS_AND_NULL_DV(1221),
    SUCCESS_AND_LATEST_POLICY(1222),

    NOT_COLLECTION_MODEL(1320),
    NOT_COLLECTION_MODEL_SERVER(1321),
    WRONG_REQUEST_FORMAT(2001),
    INVALID_MODE(2007),
    INTERNAL_SERVER_ERROR(3001);

    int code;

    ResultCode(int code) {
        this.code = code;
    }

    /**
     * Scans all constants in declaration order and returns null, not an exception, for a code with
     * no constant, such as 1001.
     */
    public static ResultCode fromCode(int code) {
        for (ResultCode resultCode : ResultCode.values()) {
            if (resultCode.getCode() == code) {
                return resultCode;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
