package app.database;

import android.content.Context;

import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class EncryptedDbHelper extends SQLiteOpenHelper {
    public Map<String,String[]> sqlByVersion;

    public EncryptedDbHelper(Context context, String name,Map<String,String[]> sqlByVersion) {
        super(context, name, null, sqlByVersion.size(),new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
            }

            @Override
            public void postKey(SQLiteDatabase database) {
                database.execSQL("PRAGMA cipher_page_size = 1024");
                database.execSQL("PRAGMA kdf_iter = 64000");
                database.execSQL("PRAGMA cipher_hmac_algorithm = HMAC_SHA1");
                database.execSQL("PRAGMA cipher_kdf_algorithm = PBKDF2_HMAC_SHA1");
            }
        });
        this.sqlByVersion = sqlByVersion;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // A fresh file runs every array in the map's iteration order, so all versions' statements
        // apply together.
        for(String[] createSql : sqlByVersion.values()){
            for(int i=0;i< createSql.length;i++){
                database.execSQL(createSql[i]);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Example: upgrading from 1 to 3 executes the arrays under "2" then "3", each statement in
        // array order.
        for (int i = oldVersion + 1; i <= newVersion; i++) {
            String[] versionCreateSql = sqlByVersion.get((i + ""));
            for (int j = 0; j < versionCreateSql.length; j++) {
                database.execSQL(versionCreateSql[j]);
            }
        }
    }
}
