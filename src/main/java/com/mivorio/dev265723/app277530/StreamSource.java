/*
 * Defines a stream source that can be refreshed, parses XML bytes with login details into a
 * LoadResult, and reports its entries and readiness.
 */
package com.mivorio.dev265723.app277530;

import java.io.ByteArrayInputStream;
import java.util.List;

public interface StreamSource {
	/** Runs before refresh(). */
	public void beforeRefresh();
	public void refresh();
	public LoadResult parse(ByteArrayInputStream xml, String streamUrl
			, String username, String password, Credentials credentials, String name);
	public List getEntries();
	public boolean isReady();
}
