package com.samsung.android.dqagent.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.samsung.android.dqagent.log.LogEntry;
import com.samsung.android.dqagent.util.KeystoreUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent's database "DQA_Watch.db": received logs, urgent logs and dated history rows. On the
 * watch an encrypting engine opens it with the password from KeystoreUtil; that engine can't run
 * under Robolectric, so this database is plain SQLite, and without a password there is none.
 */
public class DqaDatabase extends SQLiteOpenHelper {
    private static volatile DqaDatabase instance;
    private final Context context;

    private DqaDatabase(Context context) {
        super(context, "DQA_Watch.db", null, 1);
        this.context = context;
    }

    /**
     * One per process. Gives null while no password can be had, so callers must check.
     */
    public static DqaDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (DqaDatabase.class) {
                if (instance == null && KeystoreUtil.getDecryptedPassword(context) != null) {
                    instance = new DqaDatabase(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE logs (id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT, ftn TEXT, log TEXT)");
        db.execSQL("CREATE TABLE emergency_logs (id INTEGER PRIMARY KEY AUTOINCREMENT, cid TEXT, ftn TEXT, log TEXT)");
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, status TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private boolean insert(String table, String cid, String ftn, String log) {
        ContentValues values = new ContentValues();
        values.put("cid", cid);
        values.put("ftn", ftn);
        values.put("log", log);
        return getWritableDatabase().insert(table, null, values) != -1;
    }

    public boolean insertLog(String cid, String ftn, String log) {
        return insert("logs", cid, ftn, log);
    }

    public boolean insertEmergencyLog(String cid, String ftn, String log) {
        return insert("emergency_logs", cid, ftn, log);
    }

    public void insertHistory(String status) {
        ContentValues values = new ContentValues();
        values.put("date", System.currentTimeMillis());
        values.put("status", status);
        getWritableDatabase().insert("history", null, values);
    }

    /**
     * The oldest kept logs first, at most limit rows.
     */
    public List<LogEntry> getLogs(String limit) {
        List<LogEntry> entries = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT id, log FROM logs ORDER BY id LIMIT ?", new String[]{limit})) {
            while (cursor.moveToNext()) {
                entries.add(new LogEntry(cursor.getLong(0), cursor.getString(1)));
            }
        }
        return entries;
    }

    public void deleteLogs(List<LogEntry> entries) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (LogEntry entry : entries) {
                db.delete("logs", "id = ?", new String[]{String.valueOf(entry.getId())});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Moves the kept urgent logs into the log table, so that the upload carries them too.
     */
    public void prepareUpload() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("INSERT INTO logs (cid, ftn, log) SELECT cid, ftn, log FROM emergency_logs ORDER BY id");
            db.delete("emergency_logs", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies every table of the database name into the database file plainName beside it,
     * replacing an older copy.
     */
    public void convertToPlainDb(String name, String plainName) {
        context.deleteDatabase(plainName);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(name).getPath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
        try {
            db.execSQL("ATTACH DATABASE ? AS plain", new Object[]{context.getDatabasePath(plainName).getPath()});
            try (Cursor cursor = db.rawQuery("SELECT name FROM main.sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%'", null)) {
                while (cursor.moveToNext()) {
                    String table = cursor.getString(0);
                    db.execSQL("CREATE TABLE plain.\"" + table + "\" AS SELECT * FROM main.\"" + table + "\"");
                }
            }
            db.execSQL("DETACH DATABASE plain");
        } finally {
            db.close();
        }
    }
}
