package com.api.nble.event;

/**
 * Posted when the watch asks the phone to ring, so the user can find it.
 */
public class EventFindPhone {
}
