/*
 * Stand-in on this machine for SQLCipher's net.sqlcipher.Cursor (its native library has no build for
 * this JVM). It is android.database.Cursor under SQLCipher's name; it does NOT encrypt anything.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
