/*
 * Keeps one private SQLite file per user, named from the username (ali gives notif_ali.db), with a
 * notifications table of autoincrement ids and message text.
 */
package id.lanviza.pro.klikfifa.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Each user's notifications are kept in a database of their own.
 */
public class DB {

    /**
     * Keeps nothing; each call takes its own Context.
     */
    public DB(Context context) {
    }

    /**
     * Creates the user's notification database and its table, if they don't exist yet.
     */
    public void CreateNotifDb(Context context, String username) {
        SQLiteDatabase db = context.openOrCreateDatabase("notif_" + username + ".db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS notifications (id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT)");
        db.close();
    }
}
