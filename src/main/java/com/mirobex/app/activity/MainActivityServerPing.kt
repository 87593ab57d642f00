package com.mirobex.app.activity

import com.mirobex.app.util.MiroBexApi
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** background ping loop. ticks every 3s. */
suspend fun MainActivity.pingServersForever() {
    // ensure the list is populated
    loadServers()
    // pings run one after another, so each tick lasts their total time plus 3s.
    while (coroutineContext.isActive) {
        for (s in serverList) {
            val ms = MiroBexApi.pingServer(s.host, s.port)
            serverPingMs[s.id] = ms
        }
        updateServerBar()
        delay(3000)
    }
}
