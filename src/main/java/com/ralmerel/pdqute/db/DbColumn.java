/*
 * Plain holder for one column's name, SQL type and primary-key flag.
 */
package com.ralmerel.pdqute.db;

public class DbColumn {
    public String mDbName;
    public String mDbType;
    public boolean mIsPrimaryKey;
}
