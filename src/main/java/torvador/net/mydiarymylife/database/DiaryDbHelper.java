/*
 * Process-wide SQLite helper for the diary database. getInstance hands out one shared instance
 * built on the application context, and onCreate lays down the six tables the first time the
 * database file is created. A Diary row carries the date. Text, location and media rows point back
 * to their diary through entry_id. The three media tables also keep an addedTime and a deleted
 * flag next to their file paths.
 */
package torvador.net.mydiarymylife.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the diary database, creating the tables DiaryDao reads and writes. entry_id is the _id
 * of the owning Diary row.
 */
public final class DiaryDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "diary.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade instead of onCreate on an existing
     * database.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Created lazily in getInstance, which holds the class lock so two threads cannot build two
     * helpers.
     */
    private static DiaryDbHelper instance;

    public static synchronized DiaryDbHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is used so that a helper living as long as the process does
            // not hold on to an activity.
            instance = new DiaryDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DiaryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Diary (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "entry_date INTEGER, entry_date_string TEXT)");
        db.execSQL("CREATE TABLE Entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "entry_id INTEGER, entry_text TEXT)");
        db.execSQL("CREATE TABLE Location (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "entry_id INTEGER, lat REAL, lang REAL)");
        db.execSQL("CREATE TABLE Video (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "entry_id INTEGER, video_path TEXT, thumb_path TEXT, addedTime INTEGER, "
                + "deleted INTEGER)");
        db.execSQL("CREATE TABLE Image (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "entry_id INTEGER, thumb_location TEXT, full_resolution_image TEXT, "
                + "phone_image TEXT, addedTime INTEGER, deleted INTEGER)");
        db.execSQL("CREATE TABLE Audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "entry_id INTEGER, path TEXT, description TEXT, addedTime INTEGER, "
                + "deleted INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
