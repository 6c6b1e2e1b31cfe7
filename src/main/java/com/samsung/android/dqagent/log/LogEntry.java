package com.samsung.android.dqagent.log;

/**
 * One kept log row: its id in the log table and its text.
 */
public class LogEntry {
    private final long id;
    private final String log;

    public LogEntry(long id, String log) {
        this.id = id;
        this.log = log;
    }

    public long getId() {
        return id;
    }

    public String getLog() {
        return log;
    }
}
