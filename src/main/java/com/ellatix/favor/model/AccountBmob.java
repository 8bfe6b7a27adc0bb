/*
 * Cloud copy of an Account, saved as a BmobObject. It keeps the business fields, drops the local
 * id and state, and adds userId, the owner's objectId.
 */
package com.ellatix.favor.model;

import cn.bmob.v3.BmobObject;

/**
 * 云端账单：Account 的云端副本，userId 为所属用户的 objectId
 */
public class AccountBmob extends BmobObject {

    private double count;
    private int outIntype;
    private long eventId;
    private String people;
    private long relationshipId;
    private long date;
    /**
     * Cloud columns keep the JSON type of their first value. If the table already holds a number
     * under place, a row with a string place is refused; a null place sends no key, so it is
     * accepted.
     */
    private String place;
    private String remark;
    /**
     * The field has no getter. It is stored under the key userId, which download filters on, so
     * each user gets back only their own rows.
     */
    private String userId;

    /**
     * The field names become the cloud column names (people, count, place, userId…), so renaming a
     * field changes the stored key.
     */
    public AccountBmob(double count, int outIntype, long eventId, String people, long relationshipId, long date, String place, String remark, String userId) {
        this.count = count;
        this.outIntype = outIntype;
        this.eventId = eventId;
        this.people = people;
        this.relationshipId = relationshipId;
        this.date = date;
        this.place = place;
        this.remark = remark;
        this.userId = userId;
    }

    public double getCount() {
        return count;
    }

    public int getOutIntype() {
        return outIntype;
    }

    public long getEventId() {
        return eventId;
    }

    public String getPeople() {
        return people;
    }

    public long getRelationshipId() {
        return relationshipId;
    }

    public long getDate() {
        return date;
    }

    public String getPlace() {
        return place;
    }

    public String getRemark() {
        return remark;
    }
}
