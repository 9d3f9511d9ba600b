package app.util;

import android.content.Context;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the plugins' tables. In every data table column 0 is Id, column 1 State (an ordinal of
 * {@link State}) and column 2 Value, which DatabaseConnection reads by position.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Stored as ordinals, so the order of the constants must not change.
     */
    public enum State {
        NEW,
        SENDING,
        UNCHANGED,
        FOR_DELETE
    }

    public DatabaseHelper(Context context, String path, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, path, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS NEO_EVENT (Id INTEGER PRIMARY KEY AUTOINCREMENT, State INTEGER, Value TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS NEO_POSITION (Id INTEGER PRIMARY KEY AUTOINCREMENT, State INTEGER, Value TEXT)");
        // Date holds the day only, as date('now') writes it, so writeToLog's cleanup compares days.
        db.execSQL("CREATE TABLE IF NOT EXISTS NEO_LOG (Id INTEGER PRIMARY KEY AUTOINCREMENT, State INTEGER, Value TEXT, Date TEXT DEFAULT CURRENT_DATE)");
        db.execSQL("CREATE TABLE IF NOT EXISTS NEO_AUTHORIZATION (ACCESS_TOKEN TEXT, REFRESH_TOKEN TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS NEO_USER_AUTHORIZATION (UserName TEXT, AuthInfo TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables are only ever added, so creating the missing ones brings any version up to date.
        onCreate(db);
    }
}
