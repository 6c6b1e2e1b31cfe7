/*
 * Holds two JSON configuration strings with the same keys, named release and debug. They are
 * public static and non-final, so any code can read or reassign them. Every scalar value is a
 * quoted string, numbers included, and block holds a list of objects.
 */
package com.samsung.android.dqagent.util;

public class ServerConfig {
    static public String releaseConfig =    "{\"oq3g\":\"3\",\"dom\":\"upload.example\",\"chks\":\"\","
                                                + "\"rint\":\"1\",\"block\":[{\"ftr\":[\"TEST\"],\"cmpnt\":\"AP\"},"
                                                + "{\"ftr\":[\"TEST\"],\"cmpnt\":\"Battery\"}],\"ccls\":\"-1\","
                                                + "\"dqw\":\"1024\",\"uint\":\"1440\",\"dq3g\":\"0\",\"rc\":\"1000\","
                                                + "\"oqw\":\"3\",\"arint\":\"7\",\"connto\":\"2000\",\"rdto\":\"10000\","
                                                + "\"dqem\":\"1024\",\"bat_uri\":\"/dls2/dtransf/rtb\",\"oqem\":\"40\"}";

    /**
     * Differs from releaseConfig only in dom, dqw (10240 instead of 1024) and dq3g (10240 instead
     * of 0).
     */
    static public String debugConfig =      "{\"oq3g\":\"3\",\"dom\":\"upload-dev.example\",\"chks\":\"\","
                                                + "\"rint\":\"1\",\"block\":[{\"ftr\":[\"TEST\"],\"cmpnt\":\"AP\"},"
                                                + "{\"ftr\":[\"TEST\"],\"cmpnt\":\"Battery\"}],\"ccls\":\"-1\","
                                                + "\"dqw\":\"10240\",\"uint\":\"1440\",\"dq3g\":\"10240\",\"rc\":\"1000\","
                                                + "\"oqw\":\"3\",\"arint\":\"7\",\"connto\":\"2000\",\"rdto\":\"10000\","
                                                + "\"dqem\":\"1024\",\"bat_uri\":\"/dls2/dtransf/rtb\",\"oqem\":\"40\"}";
}
