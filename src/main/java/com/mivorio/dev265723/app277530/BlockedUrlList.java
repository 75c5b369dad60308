package com.mivorio.dev265723.app277530;

import java.util.ArrayList;
import java.util.List;

/**
 * Parts of URLs whose streams StreamMetadataTask must not read when it has to
 * look for the ICY header in the body (see ConnectionFilter). Empty: nothing is blocked.
 */
final class BlockedUrlList {
	static final List<String> entries = new ArrayList<String>();
}
