/*
 * Stand-in on this machine for SQLCipher's SQLiteStatement: hands each call on to
 * android.database.sqlite.SQLiteStatement. Does NOT encrypt anything.
 */
package net.sqlcipher.database;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    public int executeUpdateDelete() {
        try {
            return statement.executeUpdateDelete();
        } catch (android.database.sqlite.SQLiteException e) {
            throw SQLiteDatabase.translate(e);
        }
    }

    public void close() {
        statement.close();
    }
}
