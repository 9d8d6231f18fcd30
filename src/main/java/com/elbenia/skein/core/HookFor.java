package com.elbenia.skein.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the mixins, or mixin methods, that realise a hook for the listed features.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface HookFor {

    // Class retention: the annotation is in class files but not visible to reflection at run time.
    Hooks.Feature[] value();

    /** Name of what this hook yields to; empty for none. */
    String yieldsUntil() default "";

    /** The features yielded according to {@link #yieldsUntil}. */
    Hooks.Feature[] yields() default {};
}
