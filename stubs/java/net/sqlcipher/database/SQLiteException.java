/*
 * Stand-in on this machine for SQLCipher's SQLiteException: SQLiteDatabase throws it for an
 * android.database.sqlite.SQLiteException, with the same message. Does NOT encrypt anything.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {
    public SQLiteException(String error) {
        super(error);
    }
}
