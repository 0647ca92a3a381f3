package com.valdatec.watch.app.network.entity;

/**
 * The watch app that a third-party app's link id belongs to.
 */
public class RstParshLinkId {

    /**
     * The watch app id that the link id was matched to.
     */
    private int appid;

    public int getAppid() {
        return appid;
    }
}
