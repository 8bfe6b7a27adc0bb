package com.ellatix.favor.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * 关系：如亲戚、同事；state 不为 0 表示还未上传到云端
 */
@Entity
public class Relationship {

    @PrimaryKey(autoGenerate = true)
    private long id;
    private String name;
    private int state;

    /**
     * Without an id parameter, Room sets the id through setId when it reads a row.
     */
    public Relationship(String name, int state) {
        this.name = name;
        this.state = state;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
