/*
 * Room entity for one ledger entry. It holds an amount, the int outIntype, ids linking to an Event
 * and a Relationship, the other person, a long date, place, remark and a sync state. Every field
 * except state is fixed at construction.
 */
package com.ellatix.favor.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 账单：一笔人情往来；state 不为 0 表示还未上传到云端
 */
@Entity
public class Account {

    /**
     * On insert, Room treats an id of 0 as unset and assigns the next rowid, which is why the
     * tests build accounts with id 0.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    private double count;
    private int outIntype;
    private long eventId;
    private String people;
    private long relationshipId;
    private long date;
    private String place;
    private String remark;
    /**
     * 0 means in step with the cloud, and any other value puts the row in AccountDao's upload
     * list.
     */
    private int state;

    /**
     * Room builds rows through this constructor, so its parameter names must match the field
     * names.
     */
    public Account(long id, double count, int outIntype, long eventId, String people, long relationshipId, long date, String place, String remark, int state) {
        this.id = id;
        this.count = count;
        this.outIntype = outIntype;
        this.eventId = eventId;
        this.people = people;
        this.relationshipId = relationshipId;
        this.date = date;
        this.place = place;
        this.remark = remark;
        this.state = state;
    }

    public long getId() {
        return id;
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

    public int getState() {
        return state;
    }

    /**
     * The only setter, so after an upload a row can be marked synced and written back through
     * AccountDao's update.
     */
    public void setState(int state) {
        this.state = state;
    }
}
