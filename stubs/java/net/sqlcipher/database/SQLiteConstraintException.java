/*
 * Stand-in on this machine for SQLCipher's SQLiteConstraintException: SQLiteDatabase throws it for an
 * android.database.sqlite.SQLiteConstraintException, with the same message. Does NOT encrypt anything.
 */
package net.sqlcipher.database;

public class SQLiteConstraintException extends SQLiteException {
    public SQLiteConstraintException(String error) {
        super(error);
    }
}
