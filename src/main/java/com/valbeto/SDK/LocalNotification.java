/*
 * Gson-filled notification; unixTimeStamp is used as epoch milliseconds.
 */
package com.valbeto.SDK;

public class LocalNotification {
    String title;
    String text;
    int id;
    long unixTimeStamp;
}
