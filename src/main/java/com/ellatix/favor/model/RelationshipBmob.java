/*
 * Cloud copy of a Relationship, holding its name and the owning user's objectId.
 */
package com.ellatix.favor.model;

import cn.bmob.v3.BmobObject;

/**
 * 云端关系：Relationship 的云端副本，userId 为所属用户的 objectId
 */
public class RelationshipBmob extends BmobObject {

    private String name;
    private String userId;

    public RelationshipBmob(String name, String userId) {
        this.name = name;
        this.userId = userId;
    }
}
