/*
 * Process-wide singleton that opens an SQLCipher-encrypted database and runs JSON-described
 * insert, update, upsert, delete and query requests against it. init stores the Context and calls
 * openDatabase, which recovers or generates the password and file name kept in preferences,
 * encrypted through KeyStoreManager, and then builds an EncryptedDbHelper with three table
 * schemas. The write methods check the initialized flag, get a writable database with dbPassword
 * and wrap their work in one transaction. updateRow and deleteRows build SQL text and bind values
 * through executeUpdate. applySqlScripts reads versioned SQL files from the web directory, runs
 * new statements through execSqlStatements and records progress per file.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import app.infra.KeyStoreManager;
import app.util.ActivityHolder;
import app.util.JsonUtils;
import app.util.Md5Util;
import app.util.PrefsHelper;

import com.solsator.base.manager.KSC;
import com.solsator.base.storage.DBSelectParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteConstraintException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseManager {

    /**
     * Passed to every getWritableDatabase and getReadableDatabase call; filled by openDatabase
     * from stored info or by saveDbInfo, and null before that.
     */
    public String dbPassword = null;
    public String dbFileName = null;
    /**
     * Preferences key whose value is the Base64 text of the key-store-encrypted
     * "password$fileName" payload.
     */
    public String dbInfoKey = "sdd_db_info";
    public EncryptedDbHelper database;
    /**
     * Set by the first init and cleared by reset; the write methods return early while it is
     * false, but query does not check it.
     */
    public AtomicBoolean initialized = new AtomicBoolean(false);
    public Context context;

    /**
     * INSTANCE is created when this holder class is first loaded, which happens on the first
     * getInstance call.
     */
    public static class DatabaseHolder {
        public static DatabaseManager INSTANCE = new DatabaseManager();

        public static DatabaseManager getInstance() {
            return INSTANCE;
        }
    }

    public static DatabaseManager getInstance() {
        return DatabaseHolder.getInstance();
    }

    private DatabaseManager() {
    }

    public DBSelectParams newSelectParams() {
        return new DBSelectParams();
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Keys each statement group by its 1-based insertion position, so in a LinkedHashMap the
     * groups keep the order they were added: on an empty map the first call uses "1", the next
     * "2". Returns the same map it was given.
     */
    public final Map<String, String[]> putStatements(Map<String, String[]> statementsMap, String[] statements) {
        String key = "" + (statementsMap.size() + 1);
        statementsMap.put(key, statements);
        return statementsMap;
    }

    /**
     * Generates a random password and a file name stamped with the current time in milliseconds,
     * joins them with "$", encrypts the payload with the key store public key and stores it
     * Base64-encoded; openDatabase later splits on that "$". Because the file name is new, the
     * helper built afterwards uses a new file name.
     */
    public void saveDbInfo() {
        String dbPass = Md5Util.randomString(5, 32);
        String dbFileName = "sdd_e_" + System.currentTimeMillis() + ".db";
        String payload = dbPass + "$" + dbFileName;
        KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();
        byte[] encryptBytes = keyStoreManager.encryptWithPublicKey(KSC.KSM_a, payload.getBytes());
        String encrypted = Base64.encodeToString(encryptBytes, Base64.NO_WRAP);
        PrefsHelper.putString(context, dbInfoKey, encrypted);

        // 设置
        this.dbPassword = dbPass;
        this.dbFileName = dbFileName;
    }

    /**
     * Returns 0 before init and -1 when no helper can be opened, otherwise the rows deleted.
     * Example: {"table":"t","condition":"id=?","conditionargs":[5]} runs "DELETE FROM t WHERE
     * id=?" with 5 bound; with no condition every row goes and conditionargs is ignored.
     */
    public long deleteRows(JSONObject delete) {
        if (!initialized.get()) return 0L;
        EncryptedDbHelper dbHelper = getHelper();
        if (dbHelper == null) {
            return -1L;
        }
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase(this.dbPassword);
        long numberRowsAffected = 0L;
        String table = JsonUtils.getString(delete, "table");
        StringBuilder stringBuilder = new StringBuilder(120);
        stringBuilder.append("DELETE FROM ").append(table);
        List<Object> conditionArgs = new ArrayList<>();
        String condition = delete.optString("condition", "");
        if (!TextUtils.isEmpty(condition)) {
            stringBuilder.append(" WHERE ").append(condition);
            JSONArray conditionArgsJson = delete.optJSONArray("conditionargs");
            if (conditionArgsJson != null) {
                for (int i = 0, z = conditionArgsJson.length(); i < z; ++i) {
                    Object arg = JsonUtils.getAt(conditionArgsJson, i);
                    conditionArgs.add(arg);
                }
            }
        }
        // A failure ends the transaction without marking it successful, so the delete rolls back,
        // and it reaches the caller wrapped in RuntimeException instead of as a count.
        try {
            sqLiteDatabase.beginTransaction();
            String sql = stringBuilder.toString();
            numberRowsAffected = executeUpdate(sqLiteDatabase, sql, conditionArgs);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return numberRowsAffected;
    }

    /**
     * Runs every statement in one transaction. "UNIQUE constraint failed" and "duplicate column
     * name" errors are logged and tolerated, so re-running inserts of existing rows or ADD COLUMN
     * statements does not fail. Any other error stops the loop at the next statement, rolls back
     * the batch and throws. Returns false only when not initialized or without a helper; an empty
     * array commits an empty transaction and returns true.
     */
    public boolean execSqlStatements(String[] statements) {
        if (!initialized.get()) return false;
        EncryptedDbHelper dbHelper = getHelper();
        if (dbHelper == null) return false;
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase(this.dbPassword);
        boolean exeSuccess = true;

        sqLiteDatabase.beginTransaction();
        for (int i = 0; i < statements.length; i++) {
            try {
                if (exeSuccess) sqLiteDatabase.execSQL(statements[i]);
                else break;
            } catch (SQLiteConstraintException e) {
                if (!e.getMessage().startsWith("UNIQUE constraint failed:")) {
                    exeSuccess = false;
                }
                e.printStackTrace();
            } catch (SQLiteException sle) {
                if (!sle.getMessage().startsWith("duplicate column name:")) {
                    exeSuccess = false;
                }
                sle.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
                exeSuccess = false;
            }
        }

        // Ending without setTransactionSuccessful rolls back the statements that already ran.
        if (!exeSuccess) {
            sqLiteDatabase.endTransaction();
            throw new RuntimeException("exeSQL fail");
        }
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
        return exeSuccess;
    }

    /**
     * Applies the files in the web directory's sql folder in ascending name order. Per file,
     * preferences key zip_sql_db_version_<name> holds the last applied DB_VERSION, or -2 once the
     * file ended with a final "--END" segment, after which it is skipped. Text is split on ";", so
     * a semicolon inside a string literal splits a statement.
     */
    public void applySqlScripts() {
        String webDir = ResourceLoader.getInstance().getWebDir();
        String[] sqlPaths = ResourceLoader.getInstance().listFilesSorted("sql", new Comparator<String>() {

            @Override
            public int compare(String s1, String s2) {
                // Comparing s2 to s1 and then flipping the sign gives ascending order, e.g.
                // "1.sql" before "2.sql".
                int result = s2.compareTo(s1);
                if (result < 0)
                    return 1;
                else if (result > 0)
                    return -1;
                return 0;
            }
        });
        List<String> sqlStatements = new ArrayList<>();
        for (int i = 0; i < sqlPaths.length; i++) {
            String keyName = "zip_sql_db_version_" + sqlPaths[i];
            int sqlZipVersion = PrefsHelper.getInt(context, keyName, 0);
            if (sqlZipVersion == -2) {
                continue;
            }
            String sqlContent = ResourceLoader.getInstance().readText("sql/" + sqlPaths[i]);
            sqlContent = sqlContent.trim();
            if ("".equals(sqlContent)) continue;
            String sentences[] = sqlContent.split(";");
            int index = -1;
            int next_version = -1;
            for (int j = 0, z = sentences.length; j < z; ++j) {
                String sqlSentence = sentences[j];
                sqlSentence = sqlSentence.trim();
                if ("".equals(sqlSentence)) continue;
                // "--END" counts only as the last segment; anywhere else it falls into the plain
                // "--" comment branch.
                if (sqlSentence.equals("--END") && j == z - 1) {
                    next_version = -2;
                    continue;
                } else {
                    // A segment is judged as a whole, so a marker such as --{"DB_VERSION":3} needs
                    // its own closing ";"; otherwise the statement after it in the same segment is
                    // skipped with it.
                    if (sqlSentence.startsWith("--{\"DB_VERSION\"")) {
                        String versionJson = sqlSentence.substring(2);
                        JSONObject jsonObject = JsonUtils.toJsonObject(versionJson);
                        index = JsonUtils.getInt(jsonObject, "DB_VERSION");
                        continue;
                    } else if (sqlSentence.startsWith("--")) continue;
                }
                // Statements before any marker keep index -1 and never run. Example: stored
                // version 1, markers 1 and 2: only statements under marker 2 run and next_version
                // becomes 2.
                boolean needExec = sqlZipVersion < index;
                if (needExec) {
                    sqlStatements.add(sqlSentence);
                    next_version = index;
                }
            }
            String[] sqls = new String[sqlStatements.size()];
            sqlStatements.toArray(sqls);
            // execSqlStatements throws on a fatal error, which ends this loop and leaves this and
            // later files unrecorded; false only means the database was not ready.
            boolean queryResult = this.execSqlStatements(sqls);
            if (queryResult) {
                // -1 means nothing ran and there was no end marker, so the stored version stays.
                if (next_version != -1) {
                    PrefsHelper.putInt(context, keyName, next_version);
                }
                // The applied file is deleted, so a later run only sees a newly delivered file of
                // that name, whose stored version decides which blocks still run.
                File file = new File(webDir + "/sql/" + sqlPaths[i]);
                file.delete();
            }
            // Emptied so the next file's batch starts fresh.
            sqlStatements.clear();
        }
    }

    /**
     * Binds data at 1-based positions in list order, so the list must follow the order of the ?
     * placeholders. Values of other types, null included, stay unbound, which SQLite treats as
     * NULL. Returns the rows changed by executeUpdateDelete; the statement is closed even on
     * failure and errors are rethrown as RuntimeException.
     */
    public final int executeUpdate(SQLiteDatabase db, String sql, List<Object> data) {
        SQLiteStatement statement = db.compileStatement(sql);
        try {
            for (int i = 0; i < data.size(); i++) {
                Object obj = data.get(i);
                if (obj instanceof String) {
                    statement.bindString(i + 1, obj.toString());
                } else if (obj instanceof Integer || obj instanceof Long) {
                    // Integer and Long values go through bindDouble after conversion to a long.
                    statement.bindDouble(i + 1, Long.valueOf(obj.toString()));
                } else if (obj instanceof Double || obj instanceof Float) {
                    statement.bindDouble(i + 1, Double.valueOf(obj.toString()));
                } else if (obj instanceof Boolean) {
                    // Bound as 1 or 0, as SQLite keeps booleans.
                    statement.bindDouble(i + 1, (Boolean) obj ? 1 : 0);
                }
            }
            return statement.executeUpdateDelete();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            statement.close();
        }
    }

    /**
     * Opens lazily; can still return null when openDatabase found no Context.
     */
    public EncryptedDbHelper getHelper() {
        if (database == null) {
            openDatabase();
        }
        return database;
    }

    public void init(Context context) {
        // compareAndSet lets only the first call store the context and open; later calls do
        // nothing until reset. The flag turns true even if openDatabase could not open.
        if (initialized.compareAndSet(false, true)) {
            this.context = context;
            openDatabase();
        }
    }

    /**
     * Being synchronized with the null check means concurrent callers build at most one helper.
     */
    public final synchronized void openDatabase() {
        if (database != null) return;
        // Falls back to the current activity when init gave no context, e.g. when getHelper runs
        // first.
        if (context == null) {
            context = ActivityHolder.getInstance().getActivity();
        }
        if (context == null) {
            return;
        }

        String webDir = ResourceLoader.getInstance().getWebDir();
        String targetFileName = webDir + "/sdd.db";
        File dir = new File(webDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // dbinfo
        String dbInfoEncrypted = PrefsHelper.getString(context, dbInfoKey, "");
        // No stored info yet, so a new password and file name are generated and saved.
        if ("".equals(dbInfoEncrypted)) {
            saveDbInfo();
        } else {
            byte[] payload = new byte[0];
            try {
                KeyStoreManager keyStoreManager = KeyStoreManager.getInstance();
                byte[] dbInfo = Base64.decode(dbInfoEncrypted, Base64.NO_WRAP);
                // A decryption error is swallowed, leaving the empty payload that the next check
                // treats like missing info.
                payload = keyStoreManager.decryptWithPrivateKey(KSC.KSM_a, dbInfo);
            } catch (Exception e) {
            }
            if (payload.length == 0) {
                saveDbInfo();
            } else {
                String dbInfo = new String(payload);
                String[] arr = dbInfo.split("\\$");
                // A payload that does not split into exactly a password and a file name is
                // replaced as well, which brings a new file name.
                if (arr.length != 2) {
                    saveDbInfo();
                } else {
                    this.dbPassword = arr[0];
                    this.dbFileName = arr[1];
                }
            }
        }
        // Schema groups are keyed "1", "2", "3" in this order, system table first.
        Map<String, String[]> statementsMap = new LinkedHashMap<>();
        putStatements(statementsMap, SysTableSchema.createSql);
        putStatements(statementsMap, UserSettingSchema.createSql);
        putStatements(statementsMap, GptTaskSchema.createSql);
        // SQLCipher's native libraries must be loaded before the helper opens the database.
        SQLiteDatabase.loadLibs(context);
        database = new EncryptedDbHelper(context, this.dbFileName, statementsMap);
    }

    /**
     * Inserts the request's "params" object as column values into "table" and returns the new row
     * id, or -1 when SQLiteDatabase.insert reports failure; it runs in the caller's transaction.
     */
    public long insertRow(JSONObject insert, SQLiteDatabase db) {
        String table = JsonUtils.getString(insert, "table");
        JSONObject jso = JsonUtils.getJsonObject(insert, "params");
        ContentValues cv = JsonUtils.toContentValues(jso);
        return db.insert(table, null, cv);
    }

    /**
     * Inserts all requests in one transaction and returns their row ids in request order. An
     * exception rolls back every row and yields an empty array, as does the not-initialized case;
     * a -1 id from a failed insert does not throw, so it is kept and the rest commit.
     */
    public JSONArray insertRows(JSONArray insert) {
        JSONArray results = new JSONArray();
        if (!initialized.get()) return results;
        EncryptedDbHelper dbHelper = getHelper();
        if (dbHelper == null) return results;
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase(this.dbPassword);
        int z = insert.length();
        sqLiteDatabase.beginTransaction();
        try {
            for (int i = 0; i < z; ++i) {
                JSONObject row = JsonUtils.getJsonObjectAt(insert, i);
                long rowId = insertRow(row, sqLiteDatabase);
                results.put(rowId);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return results;
    }

    /**
     * Runs the "update" part and, only if it changed no rows, the "insert" part in the same
     * transaction. Example: an update matching nothing gives
     * {"number_rows_affected":0,"increment_id":7} with 7 the new row id; one matching two rows
     * gives {"number_rows_affected":2}.
     */
    public JSONObject updateOrInsert(JSONObject update_or_insert) {
        JSONObject results = new JSONObject();
        if (!initialized.get()) return results;
        EncryptedDbHelper dbHelper = getHelper();
        if (dbHelper == null) return results;
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase(this.dbPassword);
        sqLiteDatabase.beginTransaction();

        try {
            JSONObject update = JsonUtils.getJsonObject(update_or_insert, "update");
            long affected_rows = updateRow(update, sqLiteDatabase);
            JsonUtils.putLong(results, "number_rows_affected", affected_rows);
            if (affected_rows == 0) {
                JSONObject insert = JsonUtils.getJsonObject(update_or_insert, "insert");
                long inserted_id = insertRow(insert, sqLiteDatabase);
                JsonUtils.putLong(results, "increment_id", inserted_id);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            // Rolled back, so no counts are reported.
            return new JSONObject();
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return results;
    }

    /**
     * Clears the flag, context and helper reference so the next init opens again; nothing is
     * called on the old helper.
     */
    public void reset() {
        initialized.set(false);
        context = null;
        database = null;
    }

    /**
     * Missing params selects all columns through a null column list; condition and conditionargs
     * become the selection and its string arguments; orderby and limit default to "" through
     * optString. Each row becomes a JSON object keyed by column name.
     */
    public JSONArray query(JSONObject query) {
        JSONArray result = new JSONArray();
        String table = JsonUtils.getString(query, "table");
        JSONArray columnsJson = query.optJSONArray("params");
        String[] columns = null;
        if (columnsJson != null) {
            columns = new String[columnsJson.length()];
            for (int i = 0, z = columnsJson.length(); i < z; ++i) {
                columns[i] = columnsJson.optString(i, null);
            }
        }
        // condition
        String selection = query.optString("condition", null);
        JSONArray selectionArgsJson = query.optJSONArray("conditionargs");
        String[] selectionArgs = null;
        if (selectionArgsJson != null) {
            selectionArgs = new String[selectionArgsJson.length()];
            for (int i = 0, z = selectionArgsJson.length(); i < z; ++i) {
                selectionArgs[i] = selectionArgsJson.optString(i, null);
            }
        }
        // orderBy
        String orderBy = query.optString("orderby");
        // limit
        String limit = query.optString("limit");

        EncryptedDbHelper dbHelper = getHelper();
        if (dbHelper == null) return result;
        SQLiteDatabase sqLiteDatabase = dbHelper.getReadableDatabase(this.dbPassword);
        // 获取游标
        Cursor cursor = sqLiteDatabase.query(table, columns, selection, selectionArgs, null, null, orderBy, limit);
        String[] cols = cursor.getColumnNames();
        // 遍历数据表
        while (cursor.moveToNext()) {
            JSONObject row = new JSONObject();
            for (int i = 0, z = cols.length; i < z; ++i) {
                String columnName = cols[i];
                int idx = cursor.getColumnIndex(columnName);
                int type = cursor.getType(idx);
                try {
                    if (type == Cursor.FIELD_TYPE_STRING) {
                        String val = cursor.getString(idx);
                        row.put(columnName, val);
                    } else if (type == Cursor.FIELD_TYPE_FLOAT) {
                        double val = cursor.getDouble(idx);
                        row.put(columnName, val);
                    } else if (type == Cursor.FIELD_TYPE_INTEGER) {
                        Long val = cursor.getLong(idx);
                        row.put(columnName, val);
                    } else if (type == Cursor.FIELD_TYPE_NULL) {
                        row.put(columnName, "");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            result.put(row);
        }
        cursor.close();
        return result;
    }

    /**
     * Builds "UPDATE table SET a=?,b=?" from "params" plus an optional WHERE clause, adding SET
     * values before condition args so they line up with the placeholders. Runs in the caller's
     * transaction and returns the rows changed.
     */
    public long updateRow(JSONObject update, SQLiteDatabase sqLiteDatabase) {
        String table = JsonUtils.getString(update, "table");
        JSONObject jso = JsonUtils.getJsonObject(update, "params");
        ContentValues cv = JsonUtils.toContentValues(jso);

        long numberRowsAffected = 0L;
        StringBuilder stringBuilder = new StringBuilder(120);
        stringBuilder.append("UPDATE ").append(table).append(" SET ");
        List<Object> params = new ArrayList<>();
        int i = 0;
        for (String key : cv.keySet()) {
            stringBuilder.append((i++ > 0 ? "," : "") + key);
            Object value = cv.get(key);
            if (value instanceof String) {
                String text = value.toString();
                // a value like "col + 1" is written into the SQL as an increment instead of bound
                String regex = "^\\s*" + key + "\\s*[\\+|\\-]\\s*\\d+\\s*$";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(text);
                boolean substitute = m.find();
                if (substitute) {
                    stringBuilder.append("=" + text);
                } else {
                    params.add(value);
                    stringBuilder.append("=?");
                }
            } else {
                params.add(value);
                stringBuilder.append("=?");
            }
        }
        // Condition args are added only when a condition is present.
        String condition = update.optString("condition", "");
        if (!TextUtils.isEmpty(condition)) {
            stringBuilder.append(" WHERE ").append(condition);
            JSONArray conditionArgs = update.optJSONArray("conditionargs");
            if (conditionArgs != null) {
                for (int j = 0, z = conditionArgs.length(); j < z; ++j) {
                    Object arg = JsonUtils.getAt(conditionArgs, j);
                    params.add(arg);
                }
            }
        }
        String sql = stringBuilder.toString();
        numberRowsAffected = executeUpdate(sqLiteDatabase, sql, params);
        return numberRowsAffected;
    }

    /**
     * Applies each update in one transaction and returns {"0":n0,"1":n1,...}, rows changed per
     * request index. With no catch, a failing update rolls back the earlier ones and its exception
     * reaches the caller.
     */
    public JSONObject updateRows(JSONArray updates) {
        JSONObject results = new JSONObject();
        if (!initialized.get()) return results;
        EncryptedDbHelper dbHelper = getHelper();
        if (dbHelper == null) return results;
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase(this.dbPassword);
        int z = updates.length();
        sqLiteDatabase.beginTransaction();
        long num_rows_affected = 0;
        try {
            for (int i = 0; i < z; ++i) {
                JSONObject update = JsonUtils.getJsonObjectAt(updates, i);
                num_rows_affected = updateRow(update, sqLiteDatabase);
                try {
                    results.put(String.valueOf(i), num_rows_affected);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return results;
    }

}
