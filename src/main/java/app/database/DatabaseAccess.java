/*
 * Abstract ContextTask subtype with no members, a shared supertype for database work.
 */
package app.database;

import app.task.ContextTask;

public abstract class DatabaseAccess extends ContextTask {
}
