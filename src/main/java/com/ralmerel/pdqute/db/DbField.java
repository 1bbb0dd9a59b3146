/*
 * Field annotation kept at runtime for reflection. It gives a column name, a type, a primary-key
 * flag and isUsed, the only one that defaults to true.
 */
package com.ralmerel.pdqute.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DbField {

    String name() default "";
    String type() default "";

    boolean isPrimaryKey() default false;

    boolean isUsed() default true;
}
