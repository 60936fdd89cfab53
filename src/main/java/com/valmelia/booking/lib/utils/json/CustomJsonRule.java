package com.valmelia.booking.lib.utils.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field whose default JSON handling is customized. An annotated field is only read
 * or written when {@code read} or {@code write} is set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface CustomJsonRule {
    
    // When true, the annotated field is still deserialized.
    public boolean read() default false;
    
    // When true, the annotated field is still serialized.
    public boolean write() default false;

    // The JsonSerializer exclusion strategies do not read this value.
    public String name() default "";

}
