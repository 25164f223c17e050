/*
 * Holds the create statements for seven system tables, each array element combining one CREATE
 * TABLE with the CREATE INDEX statements for that table in a single semicolon-separated string. By
 * their columns the tables store package keys with md5 values, app versions, usage counts per
 * appid, records of input and output per appid, settings text per appid, search keywords per user,
 * and fetched files with an md5 and a fetch frequency.
 */
package app.database;

/**
 * Nothing here executes SQL; the strings are only data, so whatever runs them decides their order
 * and how a string holding several statements is executed. The create_time and create_ym indexes
 * are declared descending.
 */
public class SysTableSchema {
    /**
     * Every statement uses if not exists, so re-running a string on a database that already has
     * the table or index leaves it as is. Within each string the table comes before its indexes,
     * which name it. tb_sys_recent_use declares appid UNIQUE, so a second insert with the same
     * appid fails the constraint rather than adding a row. In tb_sys_js_updgrade, freq defaults to
     * 1 and frequnit to 'D', while create_ts has no default and stays null when an insert omits
     * it. Most time columns default to 0, so an omitted time reads as 0 rather than null.
     */
    public static String createSql[]={
        "create table if not exists tb_sys_package_key"+
                "("+
                "id INTEGER primary key autoincrement,"+
                "package_time varchar(30) default '',"+
                "key varchar(512) default '',"+
                "md5 varchar(64) default '',"+
                "pk_md5 varchar(64) default '',"+
                "create_time INTEGER default 0"+
                ");"+
                "create index if not exists idx_package_time on tb_sys_package_key(package_time);"+
                "create index if not exists idx_create_time on tb_sys_package_key(create_time desc);"
,
        "create table if not exists tb_sys_app_ver"+
                "("+
                "          id INTEGER primary key autoincrement,"+
                "          package_time varchar(30) default '',"+
                "         appver varchar(64) default '',"+
                "        create_time INTEGER default 0"+
                ");"+
                "create index if not exists idx_package_time on tb_sys_app_ver(package_time);"+
                "create index if not exists idx_create_time on tb_sys_app_ver(create_time desc);"
,
        "create table if not exists tb_sys_recent_use"+
                "("+
                "       id INTEGER primary key autoincrement,"+
                "        appid varchar(30) default '' UNIQUE,"+
                "        user_id INTEGER default 0,"+
                "        used_times INTEGER default 0,"+
                "        recent_use_time INTEGER default 0,"+
                "        create_time INTEGER default 0"+
                "    );"+
                "create index if not exists idx_appid on tb_sys_recent_use(appid);"+
                "create index if not exists idx_create_time on tb_sys_recent_use(create_time desc);"
,
        "create table if not exists tb_sys_sdd_record"+
                "("+
                "        id INTEGER primary key autoincrement,"+
                "        appid varchar(30) default '',"+
                "        appname text default '',"+
                "        icon text default '',"+
                "        user_id INTEGER default 0,"+
                "        input text default '',"+
                "        output text default '',"+
                "        remark text default '',"+
                "        options text default '',"+
                "        create_ym  INTEGER default 0,"+
                "        create_time INTEGER default 0"+
                "      );"+
                "create index if not exists idx_appid on tb_sys_sdd_record(appid);"+
                "create index if not exists idx_create_ym on tb_sys_sdd_record(create_ym desc);"+
                "create index if not exists idx_create_time on tb_sys_sdd_record(create_time desc);"
,
        "create table if not exists tb_sys_miniapp_setting"+
                "("+
                "                    id INTEGER primary key autoincrement,"+
                "                    appid varchar(30) default '',"+
                "                    setting text default '',"+
                "                    create_time INTEGER default 0"+
                "                );"+
                "create index if not exists idx_appid on tb_sys_miniapp_setting(appid);"+
                "create index if not exists idx_create_time on tb_sys_miniapp_setting(create_time desc);"
,
        "create table if not exists tb_sys_search_history"+
                "("+
                "                  id INTEGER primary key autoincrement,"+
                "                  user_id INTEGER default 0,"+
                "                  keyword text default '',"+
                "                  create_time INTEGER default 0"+
                "               );"+
                "            create index if not exists idx_keyword on tb_sys_search_history(keyword);"+
                "            create index if not exists idx_create_time on tb_sys_search_history(create_time desc);"
,
        "create table if not exists tb_sys_js_updgrade"+
                "("+
                "          id integer primary key autoincrement,"+
                "          app_id BIGINT default 0,"+
                "         filename text default '',"+
                "        js_fetch_time BIGINT default 0,"+
                "        js_file_update_time varchar(30) default 0,"+
                "        md5 text default '',"+
                "        freq INTEGER default 1,"+
                "        frequnit char(1) default 'D',"+
                "        create_ts BIGINT"+
                ");  "+
                " create index if not exists idx_app_id on tb_sys_js_updgrade (app_id);"
    };
}
