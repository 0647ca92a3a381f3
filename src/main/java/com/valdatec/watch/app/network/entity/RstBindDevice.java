package com.valdatec.watch.app.network.entity;

/**
 * The data of a device bind answer; the callers read only its code.
 */
public class RstBindDevice {
}
