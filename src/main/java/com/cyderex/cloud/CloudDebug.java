/*
 * Enum with no constants that implements IDebug, caching per instance whether Debugs reports
 * debugging as enabled and sending debug messages through Debugs.
 */
package com.cyderex.cloud;

import com.cyderex.commons.eclipse.core.runtime.Debugs;
import com.cyderex.commons.eclipse.core.runtime.IDebug;

import javax.annotation.Nullable;

public enum CloudDebug implements IDebug {
	;

	private boolean enabled = Debugs.isDebugEnabled(this);

	public boolean isEnabled() {
		return enabled;
	}

	public void debug(@Nullable String template, @Nullable Object... args) {
		Debugs.debug(this, template, args);
	}
}
