/*
 * Room DAO for Event: insert and update each write one row, and update matches by primary key. The
 * upload query lists every row whose state is not 0.
 */
package com.ellatix.favor.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import com.ellatix.favor.model.Event;

import java.util.List;

@Dao
public interface EventDao {

    /** 待上传的事件 */
    @Query("SELECT * FROM Event WHERE state != 0")
    List<Event> getEventUploadList();

    @Insert
    void insertEvent(Event event);

    @Update
    void updateEvent(Event event);
}
