/*
 * Robolectric tests that run DatabaseManager against a real database. They cover JSON-described
 * inserts, updates, queries, update-or-insert and deletes. They also check how booleans and reals
 * are bound and read, that SQL scripts from the web directory run once, and that a reopened
 * database keeps its file name. Each test starts from a reset database, opened after the keystore
 * key pair is in place.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solsator.base.manager.KSC;
import com.solsator.base.manager.SDDNativeManger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

import app.infra.KeyStoreManager;
import app.util.PrefsHelper;
import stubs.host.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private Context context;
    private DatabaseManager db;

    /**
     * Setup order: the keystore provider, the native manager and the key pair come first.
     * ResourceLoader points at the external files directory so getWebDir resolves there. Then
     * reset and init give each test a fresh database.
     */
    @Before
    public void open() {
        context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreProvider.install();
        SDDNativeManger.getInstance(context).r_qn();
        KeyStoreManager.getInstance().initKeyStore(context);
        assertTrue(KeyStoreManager.getInstance().ensureKeyPair(KSC.KSM_a));
        ResourceLoader.getInstance().init(context.getExternalFilesDir(null).getAbsolutePath());
        db = DatabaseManager.getInstance();
        db.reset();
        db.init(context);
    }

    /**
     * org.json accepts the unquoted keys and single-quoted strings used in these literals.
     */
    private static JSONObject op(String json) throws Exception {
        return new JSONObject(json);
    }

    @Test
    public void insertQueryUpdateDeleteThroughTheDatabase() throws Exception {
        db.insertRows(new JSONArray().put(op("{table:tb_sys_recent_use,params:{appid:'55555',used_times:1}}"))
                .put(op("{table:tb_sys_recent_use,params:{appid:'66666',used_times:4}}")));
        // A "column + n" value is written as an increment, other values are bound.
        db.updateRows(new JSONArray().put(op("{table:tb_sys_recent_use,params:{used_times:'used_times + 2'},condition:'appid=?',conditionargs:['55555']}")));
        // Rows are ordered by appid, so row 0 is 55555: 1 + 2 = 3.
        JSONArray rows = db.query(op("{table:tb_sys_recent_use,params:[appid,used_times],orderby:'appid'}"));
        assertEquals(2, rows.length());
        assertEquals(3L, rows.getJSONObject(0).getLong("used_times"));

        // No row has appid 77777, so the update touches 0 rows and the insert runs, giving a
        // positive row id.
        JSONObject updated = db.updateOrInsert(op("{update:{table:tb_sys_recent_use,params:{used_times:9},condition:'appid=?',conditionargs:['77777']},"
                + "insert:{table:tb_sys_recent_use,params:{appid:'77777',used_times:9}}}"));
        assertEquals(0L, updated.getLong("number_rows_affected"));
        assertTrue(updated.getLong("increment_id") > 0);

        // Deleting 66666 affects one row, leaving 55555 and the newly inserted 77777.
        assertEquals(1L, db.deleteRows(op("{table:tb_sys_recent_use,condition:'appid=?',conditionargs:['66666']}")));
        rows = db.query(op("{table:tb_sys_recent_use,params:[appid],orderby:'appid'}"));
        assertEquals("[{\"appid\":\"55555\"},{\"appid\":\"77777\"}]", rows.toString());
    }

    @Test
    public void booleanArgumentIsBoundAndRealValueIsReadWhole() throws Exception {
        db.insertRows(new JSONArray().put(op("{table:tb_gpt_task_user_define,params:{task_name:'on',task_type:1}}"))
                .put(op("{table:tb_gpt_task_user_define,params:{task_name:'off',task_type:0}}"))
                .put(op("{table:tb_sys_recent_use,params:{appid:'88888',recent_use_time:12345678.5}}")));
        // A boolean condition argument is bound as 1.
        JSONObject updated = db.updateRows(new JSONArray().put(op("{table:tb_gpt_task_user_define,params:{task_prompt:'x'},condition:'task_type=?',conditionargs:[true]}")));
        // Only the 'on' row has task_type 1, so one row is updated. The count is keyed by the
        // operation's index in the array, "0".
        assertEquals(1L, updated.getLong("0"));
        JSONArray rows = db.query(op("{table:tb_sys_recent_use,params:[recent_use_time],condition:\"appid='88888'\"}"));
        // Zero tolerance: the stored 12345678.5 must come back whole, not cut to an integer or a
        // float.
        assertEquals(12345678.5, rows.getJSONObject(0).getDouble("recent_use_time"), 0);
    }

    @Test
    public void sqlScriptRunsOnceAndItsEndMarkerIsNotExecuted() throws Exception {
        File sqlDir = new File(ResourceLoader.getInstance().getWebDir(), "sql");
        sqlDir.mkdirs();
        try (FileWriter w = new FileWriter(new File(sqlDir, "001.sql"))) {
            // The first line is a comment carrying a JSON DB_VERSION header; the trailing --END is
            // a marker the test expects not to run as SQL.
            w.write("--{\"DB_VERSION\":1};\ninsert into tb_sys_recent_use(appid) values('10001');\n--END");
        }
        db.applySqlScripts();
        assertEquals(1, db.query(op("{table:tb_sys_recent_use,condition:\"appid='10001'\"}")).length());
        // After applying, the script's preference reads -2 and the file is gone, so a later run
        // finds nothing to repeat.
        assertEquals(-2, PrefsHelper.getInt(context, "zip_sql_db_version_001.sql", 0));
        assertTrue(!new File(sqlDir, "001.sql").exists());
    }

    @Test
    public void reopenedDatabaseKeepsItsNameUnderTheKeystoreKey() throws Exception {
        // The name is kept so the test can check that a reset and init reopen the same file, which
        // still holds row 10002.
        String name = db.dbFileName;
        db.insertRows(new JSONArray().put(op("{table:tb_sys_recent_use,params:{appid:'10002'}}")));
        db.reset();
        db.init(context);
        assertEquals(name, db.dbFileName);
        assertNotNull(db.query(op("{table:tb_sys_recent_use,condition:\"appid='10002'\"}")).optJSONObject(0));
    }
}
