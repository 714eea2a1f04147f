// Stand-in for the maker's commons library (not to be had): the texts of a model property in the given word formats.
package com.cyderex.commons.base.annotations;

import com.cyderex.commons.base.WordFormat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface WordFormatText {
	String[] value();

	WordFormat[] format();
}
