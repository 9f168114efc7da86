/*
 * Points a dnsjava Lookup at the DNS servers of the device's active network, on Android 8.0 and
 * later. On older versions, or when there is no connectivity service or no link properties, the
 * Lookup keeps the resolver it already had.
 */
package com.landaza.generic.extensions

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import org.xbill.DNS.ExtendedResolver
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver
import java.net.UnknownHostException

/**
 * Prepare DNS lookup for given context, using the DNS servers of the active network.
 *
 * @see [Lookup]
 *
 * @param context the used context.
 *
 * @throws UnknownHostException if connection exception occurs.
 */
@Throws(UnknownHostException::class)
fun Lookup.prepare(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
        if (connectivityManager is ConnectivityManager) {
            val network = connectivityManager.activeNetwork
            // No link properties when there is no active network: keep the default resolver
            val properties = connectivityManager.getLinkProperties(network) ?: return
            val servers = properties.dnsServers.map { server ->
                Log.d("DNS Lookup.prepare", "Using DNS server ${server.hostAddress}")
                val dnsResolver = SimpleResolver()
                dnsResolver.setAddress(server)
                dnsResolver
            }
            // Combines one SimpleResolver per server, so a network that reports two DNS servers
            // yields an ExtendedResolver over both; TCP is forced for every query.
            val resolver = ExtendedResolver(servers.toTypedArray())
            resolver.setTCP(true)
            setResolver(resolver)
        }
    }
}
