/*
 * Stand-in for ActiveAndroid's @Column (no release of ActiveAndroid is served by a registry):
 * marks a Model field as a column, with the constraints the app declares.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /** What SQLite does to a row whose referenced row is deleted (Model-typed columns only). */
    enum ForeignKeyAction {
        CASCADE, NO_ACTION
    }

    String name();

    /** NOT NULL ON CONFLICT FAIL. */
    boolean notNull() default false;

    /** UNIQUE ON CONFLICT FAIL. */
    boolean unique() default false;

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
