/*
 * Row model for the Config table, holding one named setting with either a string value or a long
 * value; the annotations mark _id as the primary key column and value_name as a named column for
 * the db package.
 */
package com.ralmerel.pdqute.models;

import com.ralmerel.pdqute.db.DbField;
import com.ralmerel.pdqute.db.DbTable;

@DbTable(name = "Config")
public class Config {

    public Config() {
    }

    public Config(String name, String value) {
        this.value_name = name;
        this.value_str = value;
    }

    /**
     * The int is widened to long, so getValueL and getValueI both read it back.
     */
    public Config(String name, int value) {
        this.value_name = name;
        this.value_int = (long) value;
    }

    public Config(String name, long value) {
        this.value_name = name;
        this.value_int = value;
    }

    // properties

    @DbField(name = "_id", isPrimaryKey = true)
    public int _id = -1;

    @DbField(name = "value_name")
    public String value_name;

    public String value_str;
    public Long value_int;
    @SuppressWarnings("unused")
    public Integer value_id;
    @SuppressWarnings("unused")
    public Long createDate;

    public String getValueS() {
        return value_str;
    }

    /**
     * Unboxes value_int, so it expects a Config built with an int or long value; a long beyond int
     * range is truncated, e.g. 4294967297 gives 1.
     */
    public Integer getValueI() {
        return value_int.intValue();
    }

    public Long getValueL() {
        return value_int;
    }


}
