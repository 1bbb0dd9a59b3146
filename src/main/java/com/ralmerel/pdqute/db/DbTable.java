/*
 * Class annotation kept at runtime that names a table; name has no default, so every use must
 * supply it.
 */
package com.ralmerel.pdqute.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DbTable {
    String name();
}
