package com.api.nble.service.api_kit;

/**
 * Values the service reports to third-party phone apps.
 */
public class Constants {

    /**
     * The outcome of sending a third-party app's data to the watch.
     */
    public enum CODE_SEND_ACK {
        /**
         * MbKitHelper sends these by name(), so renaming a constant changes the string third-party
         * apps receive.
         */
        ACK_SEND_SUCCESS, ACK_EC_STATUS, ACK_EC_INVALID_CONNETION, ACK_EC_SEND, ACK_EC_TIMEOUT
    }

    /**
     * The watch connection as the provider reports it.
     */
    public enum CONN_STATE {
        CS_NO_PAIRED, CS_NO_STARTED, CS_BLE_UNENABLE, CS_DISCONNECTED, CS_CONNECTING, CS_CONNECTED
    }
}
