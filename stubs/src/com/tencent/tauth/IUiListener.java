// Stand-in for Tencent QQ connect's IUiListener (QQ sign-in is not rebuilt; see Tencent).
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
