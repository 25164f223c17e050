/*
 * Stand-in on this machine for SQLCipher's SQLiteDatabaseHook: SQLiteOpenHelper calls preKey and postKey
 * when it opens a database. No key is set and nothing is encrypted.
 */
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
