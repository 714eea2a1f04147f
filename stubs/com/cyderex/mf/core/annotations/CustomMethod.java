// Stand-in for the maker's model framework (not to be had): a model method carried out by a public static method of
// the same name in the given class, with the element as first argument.
package com.cyderex.mf.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CustomMethod {
	Class<?> value();
}
