/*
 * Room queries on the locally stored servers. The active server is marked by the is_active column,
 * and setActiveServer rewrites that column on every row in one statement.
 */
package com.example.myvpn.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.myvpn.data.model.VlessServer
import kotlinx.coroutines.flow.Flow

@Dao
interface VlessServerDao {
    /**
     * Returns a Flow that Room queries again and emits anew whenever the table changes, so it
     * needs no suspend.
     */
    @Query("SELECT * FROM vless_servers ORDER BY id")
    fun getAllServers(): Flow<List<VlessServer>>

    /**
     * REPLACE: a row with the same id is replaced, an id of 0 lets Room generate one, and the
     * returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertServer(server: VlessServer): Long

    @Query("SELECT * FROM vless_servers WHERE id = :id")
    suspend fun getServerById(id: Long): VlessServer?

    @Query("SELECT * FROM vless_servers WHERE is_active = 1 LIMIT 1")
    suspend fun getActiveServer(): VlessServer?

    @Update
    suspend fun updateServer(server: VlessServer)

    @Delete
    suspend fun deleteServer(server: VlessServer)

    @Query("DELETE FROM vless_servers WHERE id = :id")
    suspend fun deleteServerById(id: Long)

    /** Leaves exactly that server active. */
    @Query("UPDATE vless_servers SET is_active = (id = :id)")
    suspend fun setActiveServer(id: Long)

    @Query("SELECT COUNT(*) FROM vless_servers")
    suspend fun getServerCount(): Int
}
