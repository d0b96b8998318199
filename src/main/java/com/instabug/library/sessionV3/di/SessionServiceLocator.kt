/*
 * Holds the shared session collaborators, each created lazily on first use: a network manager, a
 * cache manager that asks for the database instance on every call, and a sync job built from those
 * two. The session manager entry returns the singleton object itself.
 */
package com.instabug.library.sessionV3.di

import com.instabug.library.internal.storage.cache.dbv2.IBGDbManager
import com.instabug.library.networkv2.INetworkManager
import com.instabug.library.networkv2.NetworkManager
import com.instabug.library.sessionV3.cache.SessionCacheManager
import com.instabug.library.sessionV3.manager.V3SessionManager
import com.instabug.library.sessionV3.sync.V3SessionSyncJob

object SessionServiceLocator {

    @JvmStatic
    val networkManager: INetworkManager by lazy { NetworkManager() }

    @JvmStatic
    val sessionCacheManager: SessionCacheManager by lazy { SessionCacheManager(IBGDbManager::getInstance) }

    @JvmStatic
    val v3SyncJob: V3SessionSyncJob by lazy { V3SessionSyncJob(networkManager, sessionCacheManager) }

    @JvmStatic
    val v3SessionManager: V3SessionManager
        get() = V3SessionManager
}
