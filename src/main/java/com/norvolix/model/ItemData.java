package com.norvolix.model;

public class ItemData {
    public String title;
    public String description;
    public Float score;
    public int priority;
}
