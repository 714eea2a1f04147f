// Stand-in for the maker's Eclipse commons (not to be had): a debug option of a plug-in.
package com.cyderex.commons.eclipse.core.runtime;

public interface IDebug {
	boolean isEnabled();

	void debug(String template, Object... args);
}
