package com.example.myvpn.data.repository

import com.example.myvpn.data.dao.VlessServerDao
import com.example.myvpn.data.model.VlessServer
import kotlinx.coroutines.flow.Flow

class ServerRepository(private val serverDao: VlessServerDao) {
    /**
     * Read once at construction, so every collector shares the same Flow object returned by
     * getAllServers.
     */
    val allServers: Flow<List<VlessServer>> = serverDao.getAllServers()

    suspend fun addServer(server: VlessServer): Long {
        return serverDao.insertServer(server)
    }

    suspend fun getServerById(id: Long): VlessServer? {
        return serverDao.getServerById(id)
    }

    suspend fun getActiveServer(): VlessServer? {
        return serverDao.getActiveServer()
    }

    suspend fun updateServer(server: VlessServer) {
        serverDao.updateServer(server)
    }

    suspend fun deleteServer(server: VlessServer) {
        serverDao.deleteServer(server)
    }

    suspend fun deleteServerById(id: Long) {
        serverDao.deleteServerById(id)
    }

    suspend fun setActiveServer(serverId: Long) {
        serverDao.setActiveServer(serverId)
    }

    suspend fun getServerCount(): Int {
        return serverDao.getServerCount()
    }

    /**
     * A null parse result and any exception from parsing or inserting both become Result.failure,
     * so callers never see a throw. On success the Result holds the id returned by insertServer.
     */
    suspend fun importFromVlessUrl(url: String): Result<Long> {
        return try {
            val server = VlessServer.fromVlessUrl(url)
            if (server == null) {
                Result.failure(Exception("Неверный формат vless:// ссылки"))
            } else {
                val id = addServer(server)
                Result.success(id)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
