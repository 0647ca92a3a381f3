/*
 * Result listener: onFailed gets a message text and onSuccess gets the typed result.
 */
package com.valdatec.watch.app.model;

public interface OnBaseCallBack<T> {
    void onFailed(String msg);
    void onSuccess(T t);
}
