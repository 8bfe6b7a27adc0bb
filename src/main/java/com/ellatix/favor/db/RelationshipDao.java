/*
 * Room DAO for Relationship: the upload query lists rows whose state is not 0, and update writes a
 * row back by primary key. It declares no insert.
 */
package com.ellatix.favor.db;

import androidx.room.Dao;
import androidx.room.Query;
import androidx.room.Update;

import com.ellatix.favor.model.Relationship;

import java.util.List;

@Dao
public interface RelationshipDao {

    /** 待上传的关系 */
    @Query("SELECT * FROM Relationship WHERE state != 0")
    List<Relationship> getRelationshipUploadList();

    @Update
    void updateRelationship(Relationship relationship);
}
