package com.tortatix.myscreen.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a class: the layout that ViewMappingUtil sets as an activity's content. On a field: the id of
 * the view that ViewMappingUtil puts into it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface ViewMapping {
    int id();
}
