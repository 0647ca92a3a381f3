/*
 * Base for entities built from a parameter byte array, wrapped in a reader that subclasses can
 * reach.
 */
package com.api.nble.wtop.notify;

import com.api.nble.util.BytesReadHelper;

public class BaseWtoPEntity {
    protected BytesReadHelper readHelper = null;

    public BaseWtoPEntity(byte[] paramsData) {
        readHelper = new BytesReadHelper(paramsData);
    }

}
