package com.garnorio.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a member that is public only for a framework; the value says which.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface DoNotUse {
    String value();
}
