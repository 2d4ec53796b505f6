/*
 * One list entry, made of a name in nam and a numeric id, each read through a getter.
 */
package com.renvizo.xmej.entity;

/**
 * 城市、楼盘、单元、房间列表中的一项：名称和id
 */
public class HomeDetailBean {
    private String nam;
    private long id;

    public String getNam() {
        return nam;
    }

    public long getId() {
        return id;
    }
}
