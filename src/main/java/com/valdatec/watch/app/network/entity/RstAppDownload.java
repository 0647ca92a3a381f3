package com.valdatec.watch.app.network.entity;

/**
 * Where a watch app's package can be downloaded, and its version.
 */
public class RstAppDownload {

    private String file_url;
    /**
     * Version of the package at file_url.
     */
    private int appversion;

    public String getFile_url() {
        return file_url;
    }

    public int getAppversion() {
        return appversion;
    }
}
