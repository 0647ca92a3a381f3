package com.api.nble.service.api_kit;

/**
 * Data a watch app sends to the third-party phone app linked to it.
 */
public class EvThrdUserData {

    private String phone_app_id_value;
    private byte[] data;

    /**
     * Keeps the caller's array itself, not a copy, so later changes to it show through getData().
     */
    public EvThrdUserData(String phone_app_id_value, byte[] data) {
        this.phone_app_id_value = phone_app_id_value;
        this.data = data;
    }

    public String getPhone_app_id_value() {
        return phone_app_id_value;
    }

    public byte[] getData() {
        return data;
    }
}
