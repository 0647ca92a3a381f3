/*
 * Base for parsed watch-to-phone messages; wraps the payload in a reader that subclasses consume
 * in order.
 */
package com.api.nble.wtop;

import com.api.nble.util.BytesReadHelper;

public class BaseWtoPEntity {
	protected BytesReadHelper readHelper = null;
	public BaseWtoPEntity(byte[] data){
		readHelper = new BytesReadHelper(data);
	}
}
