/*
 * Holds one string that creates the per-user setting table and an index on setting_key, both
 * guarded by if not exists so repeated runs change nothing.
 */
package app.database;

public class UserSettingSchema {
    public static String createSql[]={"create table if not exists tb_sys_user_setting"+
            "("+
            "       id INTEGER primary key autoincrement,"+
            "       user_id int default 0,"+
            "       setting_key varchar(30) default '',"+
            "       setting_value text default '',"+
            "       create_time INTEGER default 0"+
            "   ); "+
            "create index if not exists idx_setting_key on tb_sys_user_setting (setting_key);"
    };
}
