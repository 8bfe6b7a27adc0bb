/*
 * Cloud copy of an Event, holding only its name and the owning user's objectId.
 */
package com.ellatix.favor.model;

import cn.bmob.v3.BmobObject;

/**
 * 云端事件：Event 的云端副本，userId 为所属用户的 objectId
 */
public class EventBmob extends BmobObject {

    private String name;
    private String userId;

    public EventBmob(String name, String userId) {
        this.name = name;
        this.userId = userId;
    }

    public String getName() {
        return name;
    }
}
