/*
 * Record of an agency and a date, with a nullable boxed balance and a priority.
 */
package com.norvolix.model;

public class ItemData {
    public String agency;
    public String date;
    public Float balance;
    public int priority;
}
