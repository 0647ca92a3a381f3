package com.valdatec.watch.app.network.entity;

/**
 * The data of an add-app or drop-app answer; the callers read only its code.
 */
public class RstAddOrDropApp {
}
