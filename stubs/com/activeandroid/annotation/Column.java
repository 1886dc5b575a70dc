/*
 * Stand-in for ActiveAndroid's @Column (see ActiveAndroid.java): a stored field and its column
 * name. A field of a model type stores the id of that model's row.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();
}
