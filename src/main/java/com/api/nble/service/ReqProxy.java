/*
 * Pairs an outgoing request entity with the IResponse callback for its reply, typed by the
 * RspStatusEntity subclass expected; both are set once in the constructor and only read afterward.
 */
package com.api.nble.service;

import com.api.nble.ptow.BasePtoWEntity;
import com.api.nble.wtop.RspStatusEntity;

public class ReqProxy<T extends RspStatusEntity> {
    private BasePtoWEntity reqEntity;
    private IResponse<T> response;

    public ReqProxy(BasePtoWEntity reqEntity, IResponse<T> response) {
        this.reqEntity = reqEntity;
        this.response = response;
    }

    public BasePtoWEntity getReqEntity() {
        return reqEntity;
    }

    public IResponse<T> getResponse() {
        return response;
    }
}
