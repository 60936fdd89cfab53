/*
 * Runtime type annotation for action bar settings: menu and title ids where -1 means unset, a home
 * flag, and a home view given as a class or a binding name.
 */
package com.valmelia.booking.lib.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BActionBar {
    /**
     * Default value of homeView, read as "no home view set".
     */
    public class Default {
    }

    ;

    int menu() default -1;

    boolean home() default false;

    int title() default -1;

    Class homeView() default Default.class;

    String homeViewName() default "";
}
