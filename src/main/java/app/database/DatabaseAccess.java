package app.database;

import app.task.ContextTask;

public class DatabaseAccess extends ContextTask {
}
