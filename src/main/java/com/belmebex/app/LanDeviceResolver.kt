/*
 * Works out a display name, a role label and a vendor taken from the MAC for each LAN host in a
 * list the caller supplies, and writes them back into the host maps. resolveDevicesInParallel
 * starts one SSDP sweep and one mDNS multicast sweep, plus a chain of unicast probes for each
 * host, on the given executor. The per-host chain tries NetBIOS node status, DNS PTR over mDNS and
 * over the gateway, a system reverse lookup, a Cast HTTP endpoint and TCP port checks. The caller
 * waits on latches with bounded timeouts, then merges the three result sets in a fixed order of
 * precedence. Every probe is bound to the given Network where binding succeeds, swallows its own
 * failures and reports "nothing found" as an empty string or null. A small DNS encoder and parser
 * serve both the unicast PTR lookup and the multicast mDNS listener.
 */
package com.belmebex.app

import android.net.Network
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

object LanDeviceResolver {

    /**
     * Result of the per-host probe chain; a field is an empty string when unknown, except role,
     * which resolveSingleHost always fills with at least a generic label.
     */
    data class ResolvedDevice(val name: String, val role: String, val mac: String, val vendor: String)

    /**
     * Sends one PTR query for the reverse name of an IPv4 target to serverIp:serverPort and
     * returns the first PTR answer. It returns "" for a non-IPv4 target, a timeout, a socket error
     * or an answer without PTR records. Only one datagram is read, so a reply bigger than the
     * 1024-byte buffer arrives truncated and the bounds checks in parseFirstPtrAnswer then give
     * "".
     */
    private fun queryDnsPtr(
        network: Network,
        serverIp: String,
        serverPort: Int,
        targetIp: String,
        timeoutMs: Int
    ): String {
        val parts = targetIp.split(".")
        if (parts.size != 4) return ""
        /**
         * Octets are reversed for the in-addr.arpa zone, so a.b.c.d is asked as
         * d.c.b.a.in-addr.arpa.
         */
        val reverseName = "${parts[3]}.${parts[2]}.${parts[1]}.${parts[0]}.in-addr.arpa"
        var socket: DatagramSocket? = null
        return try {
            socket = DatagramSocket()
            try {
                // Binding failures are ignored, so the socket falls back to the default route
                // instead of aborting the lookup.
                network.bindSocket(socket)
            } catch (_: Exception) {
            }
            socket.soTimeout = timeoutMs
            // Port 5353 means the query goes to the host's own mDNS responder. That responder gets
            // a zero flag byte and the unicast-response class bit, whereas a normal DNS server
            // gets the recursion-desired bit.
            val useMdnsSemantics = serverPort == 5353
            val packet = buildDnsQuery(reverseName, 0x000C, useMdnsSemantics)
            val server = InetAddress.getByName(serverIp)
            socket.send(DatagramPacket(packet, packet.size, server, serverPort))
            val buffer = ByteArray(1024)
            val response = DatagramPacket(buffer, buffer.size)
            socket.receive(response)
            parseFirstPtrAnswer(buffer, response.length)
        } catch (_: Exception) {
            ""
        } finally {
            socket?.close()
        }
    }

    /**
     * Asks the host on UDP 137 for its NetBIOS name table and returns (name, MAC), either of which
     * may be empty. Returns null when the host stays silent for 550 ms, the reply is shorter than
     * 57 bytes, or the reply yields neither a name nor a nonzero MAC.
     */
    private fun queryNetBiosName(network: Network, ip: String): Pair<String, String>? {
        var socket: DatagramSocket? = null
        return try {
            socket = DatagramSocket()
            try {
                network.bindSocket(socket)
            } catch (_: Exception) {
            }
            socket.soTimeout = 550
            // NetBIOS node status request for the wildcard name "*"
            val transactionId = (ip.hashCode() and 0x7FFF) or 0x1337
            val request = ByteArray(50)
            request[0] = ((transactionId shr 8) and 0xFF).toByte()
            request[1] = (transactionId and 0xFF).toByte()
            // Bytes 2..3 are a zero flag word and bytes 4..5 a question count of one; all other
            // header counts stay zero from the array's initial contents.
            request[2] = 0
            request[3] = 0
            request[4] = 0
            request[5] = 1
            // A length byte of 32 at offset 12 introduces the 32-character encoded name, which
            // fills offsets 13..44.
            request[12] = 0x20
            request[13] = 'C'.code.toByte()
            request[14] = 'K'.code.toByte()
            request[15] = 'A'.code.toByte()
            for (i in 16..45) request[i] = 'A'.code.toByte()
            // Offset 45 was filled by the loop above and is reset here to the zero byte that ends
            // the name.
            request[45] = 0
            request[46] = 0
            // Bytes 46..49 are query type 0x0021 and class 1, which make this a node status
            // request rather than a name query.
            request[47] = 0x21
            request[48] = 0
            request[49] = 0x01

            val target = InetAddress.getByName(ip)
            socket.send(DatagramPacket(request, request.size, target, 137))
            val buffer = ByteArray(1024)
            val packet = DatagramPacket(buffer, buffer.size)
            socket.receive(packet)
            val len = packet.length
            // The answer fields end at offset 56: a 12-byte header, a 34-byte name, then type,
            // class, TTL and data length. Byte 56 holds the name count, so anything shorter
            // carries no table.
            if (len < 57) return null
            val count = buffer[56].toInt() and 0xFF
            var offset = 57
            var name = ""
            var groupName = ""
            var macHex = ""
            for (i in 0 until count) {
                // Each entry is 18 bytes: 15 name characters, a suffix byte and two flag bytes. A
                // table cut short by the datagram stops the scan here.
                if (offset + 18 > len) break
                val rawName = String(buffer, offset, 15, Charsets.US_ASCII).trim()
                val suffix = buffer[offset + 15].toInt() and 0xFF
                val flags = ((buffer[offset + 16].toInt() and 0xFF) shl 8) or (buffer[offset + 17].toInt() and 0xFF)
                offset += 18
                // Bit 0x8000 of the flags marks a group name; group entries, blank names and names
                // starting with "__" are skipped.
                val isGroup = flags and 0x8000 != 0
                if (!isGroup && rawName.isNotEmpty() && !rawName.startsWith("__")) {
                    // The first unique name with suffix 0x00 wins; the first with suffix 0x20 is
                    // kept only as a fallback for when no 0x00 name exists.
                    if (suffix == 0x00 && name.isEmpty()) name = rawName
                    if (suffix == 0x20 && groupName.isEmpty()) groupName = rawName
                }
            }
            // The MAC address follows the name table
            if (offset + 6 <= len) {
                val macBytes = (0 until 6).map { buffer[offset + it].toInt() and 0xFF }
                // An all-zero MAC is treated as absent and leaves macHex empty; otherwise the
                // bytes become uppercase colon-separated hex in the form XX:XX:XX:XX:XX:XX.
                if (macBytes.any { it != 0 }) {
                    macHex = macBytes.joinToString(":") { "%02X".format(it) }
                }
            }
            val chosenName = name.ifEmpty { groupName }
            if (chosenName.isNotEmpty() || macHex.isNotEmpty()) Pair(chosenName, macHex) else null
        } catch (_: Exception) {
            null
        } finally {
            socket?.close()
        }
    }

    /**
     * Guesses a role from which well-known TCP port accepts a connection, and for an open web port
     * tries the page title as a name. Returns (name, role), where either or both may be empty.
     * Probes run one after another, so a host with every port filtered costs up to 8 × 150 ms plus
     * 2 × 160 ms.
     */
    private fun fingerprintPorts(network: Network, ip: String): Pair<String, String> {
        val probes = listOf(
            62078 to "Apple Device",
            445 to "Windows PC",
            3389 to "Windows PC",
            8009 to "Smart TV / Cast",
            554 to "IP Camera",
            9100 to "Printer",
            631 to "Printer",
            5555 to "Android Device"
        )
        // List order is priority: the first port that connects decides the role, so a host
        // answering on both 445 and 9100 is reported as "Windows PC".
        for ((port, role) in probes) {
            if (isTcpPortOpen(network, ip, port, 150)) {
                return "" to role
            }
        }
        for (port in listOf(80, 8080)) {
            if (isTcpPortOpen(network, ip, port, 160)) {
                val body = fetchSmallHttpBody(network, "http://$ip:$port/", 450)
                if (!body.isNullOrEmpty()) {
                    val title = extractHtmlTitle(body)
                    // Titles "index" and "login" (any case) are rejected as generic; accepted
                    // titles are cut to 40 characters and their role comes from guessRoleFromName.
                    if (title.isNotEmpty() && !title.equals("index", true) && !title.equals("login", true)) {
                        return title.take(40) to guessRoleFromName(title)
                    }
                }
                // An open port without a usable title still ends the search as "Web Device", so
                // 8080 is tried only when 80 does not connect.
                return "" to "Web Device"
            }
        }
        return "" to ""
    }

    /**
     * Reads the JSON from the Cast setup endpoint on port 8008 and returns its trimmed "name"
     * field; a failed fetch, a non-JSON body or a missing field all give "".
     */
    private fun probeChromecastName(network: Network, ip: String): String {
        val body = fetchSmallHttpBody(network, "http://$ip:8008/setup/eureka_info?options=detail", 450)
            ?: return ""
        return try {
            JSONObject(body).optString("name", "").trim()
        } catch (_: Exception) {
            ""
        }
    }

    private fun discoverSsdpDevices(
        network: Network,
        targetIps: Set<String>,
        results: ConcurrentHashMap<String, Pair<String, String>>
    ) {
        val locations = HashMap<String, String>()
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket()
            try {
                network.bindSocket(socket)
            } catch (_: Exception) {
            }
            // Before each receive this timeout is set to the time left until the 950 ms deadline,
            // so devices that reply late are still heard; the timeout at the deadline throws,
            // which the inner catch turns into a break.
            socket.soTimeout = 350
            val request =
                "M-SEARCH * HTTP/1.1\r\n" +
                    "HOST: 239.255.255.250:1900\r\n" +
                    "MAN: \"ssdp:discover\"\r\n" +
                    "MX: 1\r\n" +
                    "ST: ssdp:all\r\n\r\n"
            val bytes = request.toByteArray(Charsets.US_ASCII)
            val group = InetAddress.getByName("239.255.255.250")
            socket.send(DatagramPacket(bytes, bytes.size, group, 1900))

            val deadline = System.currentTimeMillis() + 950
            val buffer = ByteArray(2048)
            while (System.currentTimeMillis() < deadline) {
                try {
                    socket.soTimeout = (deadline - System.currentTimeMillis()).toInt().coerceAtLeast(1)
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    val ip = packet.address?.hostAddress.orEmpty()
                    // Only the first reply per IP is used; later replies from the same device are
                    // skipped.
                    if (ip !in targetIps || locations.containsKey(ip)) continue
                    val text = String(buffer, 0, packet.length, Charsets.UTF_8)
                    val location = text.lineSequence()
                        .firstOrNull { it.startsWith("location:", ignoreCase = true) }
                        ?.substringAfter(":")
                        ?.trim()
                        .orEmpty()
                    // Locations with any other scheme are dropped, since fetchSmallHttpBody opens
                    // a plain TCP connection and sends a plain HTTP request.
                    if (location.startsWith("http://")) {
                        locations[ip] = location
                    }
                } catch (_: Exception) {
                    break
                }
            }
        } catch (_: Exception) {
        } finally {
            socket?.close()
        }

        // Descriptions are fetched one after another once the socket is closed; each fetch is
        // bounded by 650 ms for connect and for each read.
        for ((ip, location) in locations) {
            val body = fetchSmallHttpBody(network, location, 650) ?: continue
            var friendly = extractXmlTag(body, "friendlyName")
            val model = extractXmlTag(body, "modelName")
            val manufacturer = extractXmlTag(body, "manufacturer")
            // Without friendlyName the name falls back to "manufacturer model", then model alone,
            // then manufacturer alone; if all are empty the device is left out of results.
            if (friendly.isEmpty()) {
                friendly = when {
                    manufacturer.isNotEmpty() && model.isNotEmpty() -> "$manufacturer $model"
                    model.isNotEmpty() -> model
                    else -> manufacturer
                }
            }
            if (friendly.isNotEmpty()) {
                // The role is guessed from name, manufacturer and model together, so a generic
                // friendlyName can still be classified by its manufacturer or model text.
                results[ip] = friendly to guessRoleFromName("$friendly $manufacturer $model")
            }
        }
    }

    /**
     * Multicasts PTR queries for common service types to the mDNS group and parses every reply
     * heard within the listening window. parseMdnsRecords fills results directly from PTR and TXT
     * records. It also collects A records and SRV targets in the two local maps, which are joined
     * afterwards to name hosts that were only described indirectly.
     */
    private fun discoverMdnsServices(
        network: Network,
        targetIps: Set<String>,
        results: ConcurrentHashMap<String, Pair<String, String>>
    ) {
        val queries = listOf(
            "_googlecast._tcp.local",
            "_androidtvremote2._tcp.local",
            "_airplay._tcp.local",
            "_companion-link._tcp.local",
            "_apple-mobdev2._tcp.local",
            "_smb._tcp.local",
            "_ipp._tcp.local",
            "_http._tcp.local"
        )
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket()
            try {
                network.bindSocket(socket)
            } catch (_: Exception) {
            }
            socket.soTimeout = 350
            val mdnsGroup = InetAddress.getByName("224.0.0.251")
            // All eight queries go out before listening begins, so replies for different types
            // arrive interleaved on the one socket.
            for (query in queries) {
                val packet = buildDnsQuery(query, 0x000C, true)
                socket.send(DatagramPacket(packet, packet.size, mdnsGroup, 5353))
            }

            val addresses = HashMap<String, String>()
            val serviceTargets = HashMap<String, String>()
            // As with SSDP, each receive waits only until the 1250 ms deadline, so a quiet spell
            // does not end the listening early.
            val deadline = System.currentTimeMillis() + 1250
            val buffer = ByteArray(2048)
            while (System.currentTimeMillis() < deadline) {
                try {
                    socket.soTimeout = (deadline - System.currentTimeMillis()).toInt().coerceAtLeast(1)
                    val response = DatagramPacket(buffer, buffer.size)
                    socket.receive(response)
                    val source = response.address?.hostAddress.orEmpty()
                    parseMdnsRecords(
                        buffer,
                        response.length,
                        source,
                        targetIps,
                        addresses,
                        serviceTargets,
                        results
                    )
                } catch (_: Exception) {
                    break
                }
            }

            // serviceTargets holds SRV data, mapping service instance name to target host. An
            // instance is used only if its host had an A record in this window, the address is a
            // target, and it is not already named. For example, instance "Living
            // Room._googlecast._tcp.local" becomes "Living Room" with role "Smart TV".
            for ((serviceName, targetHost) in serviceTargets) {
                // A-record names were stored lowercased, so the SRV target is lowercased the same
                // way before the lookup.
                val ip = addresses[targetHost.lowercase(Locale.US)] ?: continue
                if (ip !in targetIps || results.containsKey(ip)) continue
                val friendly = serviceName.substringBefore("._").trim()
                if (friendly.isNotEmpty()) {
                    results[ip] = friendly to guessRoleFromMdns(serviceName)
                }
            }
            // Last resort: a target that published an A record but no usable service name is named
            // after its host label, e.g. "kitchen-phone.local" gives "kitchen-phone" and role
            // "Phone".
            for ((host, ip) in addresses) {
                if (ip in targetIps && !results.containsKey(ip)) {
                    val name = cleanDeviceName(host)
                    if (name.isNotEmpty()) results[ip] = name to guessRoleFromName(name)
                }
            }
        } catch (_: Exception) {
        } finally {
            socket?.close()
        }
    }

    /**
     * Fills "mac", "hostname" and "role" in place on every host map that is neither self nor
     * gateway; entries without a String "ip" are skipped. Blocks the caller for up to 1.6 s for
     * the discovery sweeps plus 2.2 s for the per-host probes, then merges whatever has arrived.
     * With too few free executor threads, per-host tasks can queue behind the sweeps and miss the
     * wait, leaving those hosts on fallback values.
     */
    fun resolveDevicesInParallel(
        network: Network,
        gatewayIp: String,
        hostInfoList: List<MutableMap<String, Any?>>,
        executor: ExecutorService
    ) {
        val dynamicHosts = hostInfoList.filter {
            // Both flags are compared with the Boolean true, so a missing key or a non-Boolean
            // value counts as false and the host is probed.
            it["is_self"] != true && it["is_gateway"] != true
        }
        if (dynamicHosts.isEmpty()) return

        val targetIps = dynamicHosts.mapNotNull { it["ip"] as? String }.toSet()
        // Concurrent maps are needed because executor threads write into them while this thread
        // reads them after a wait that may have expired.
        val mdnsResults = ConcurrentHashMap<String, Pair<String, String>>()
        val ssdpResults = ConcurrentHashMap<String, Pair<String, String>>()
        val discoveryLatch = CountDownLatch(2)
        executor.execute {
            try {
                discoverSsdpDevices(network, targetIps, ssdpResults)
            } catch (_: Exception) {
            } finally {
                discoveryLatch.countDown()
            }
        }
        executor.execute {
            try {
                discoverMdnsServices(network, targetIps, mdnsResults)
            } catch (_: Exception) {
            } finally {
                discoveryLatch.countDown()
            }
        }

        val latch = CountDownLatch(dynamicHosts.size)
        val resolvedData = ConcurrentHashMap<String, ResolvedDevice>()
        for (targetHost in dynamicHosts) {
            executor.execute {
                try {
                    // An entry without an ip still reaches the finally block, so the latch is
                    // counted down exactly once per host and the wait cannot hang on it.
                    val ip = targetHost["ip"] as? String ?: return@execute
                    val originalMac = targetHost["mac"] as? String ?: ""
                    resolvedData[ip] = resolveSingleHost(network, gatewayIp, ip, originalMac)
                } catch (_: Exception) {
                } finally {
                    latch.countDown()
                }
            }
        }
        // The waits run one after the other, and the per-host tasks were already submitted, so
        // they get up to 3.8 s from submission; this is also the most the caller blocks.
        discoveryLatch.await(1600, TimeUnit.MILLISECONDS)
        latch.await(2200, TimeUnit.MILLISECONDS)

        // Duplicate IPs share one entry in each result map, so every host map with that IP
        // receives the same merged values.
        for (targetHost in dynamicHosts) {
            val ip = targetHost["ip"] as? String ?: continue
            val d = resolvedData[ip]
            val mdns = mdnsResults[ip]
            val ssdp = ssdpResults[ip]
            // A MAC from the probes wins over the list's own value. It is uppercased to match the
            // OUI_VENDORS keys and is written back only when non-empty.
            val finalMac = d?.mac?.takeIf { it.isNotEmpty() } ?: targetHost["mac"] as? String ?: ""
            val normalizedMac = finalMac.uppercase(Locale.US)
            if (normalizedMac.isNotEmpty()) targetHost["mac"] = normalizedMac
            val vendor = d?.vendor?.takeIf { it.isNotEmpty() } ?: lookupVendor(normalizedMac)
            // Name precedence is mDNS, then SSDP, then the per-host chain, with blank names
            // skipped at each level.
            val name = mdns?.first?.takeIf { it.isNotBlank() }
                ?: ssdp?.first?.takeIf { it.isNotBlank() }
                ?: d?.name?.takeIf { it.isNotBlank() }
                ?: ""
            val cleanName = cleanDeviceName(name)
            // Role follows the same precedence, except that a per-host role of "Client" is passed
            // over. With nothing left, a host whose vendor lookup gives V becomes "V Device",
            // otherwise "Device".
            val role = mdns?.second?.takeIf { it.isNotBlank() }
                ?: ssdp?.second?.takeIf { it.isNotBlank() }
                ?: d?.role?.takeIf { it.isNotBlank() && it != "Client" }
                ?: if (vendor.isNotEmpty()) "$vendor Device" else "Device"
            // When no name survives cleaning, the vendor stands in as hostname; with neither, the
            // map's existing hostname value is left untouched.
            if (cleanName.isNotEmpty()) targetHost["hostname"] = cleanName
            else if (vendor.isNotEmpty()) targetHost["hostname"] = vendor
            targetHost["role"] = role
        }
    }

    /**
     * Runs the unicast probes in a fixed order and stops naming at the first one that yields a
     * name. Because guessRoleFromName never returns "", any name found also sets a role. The port
     * fingerprint therefore runs only for hosts that no earlier probe could name.
     */
    private fun resolveSingleHost(
        network: Network,
        gatewayIp: String,
        ip: String,
        originalMac: String
    ): ResolvedDevice {
        var resolvedName = ""
        var role = ""
        var discoveredMac = originalMac

        val netbios = queryNetBiosName(network, ip)
        if (netbios != null) {
            if (netbios.first.isNotEmpty()) {
                resolvedName = netbios.first
                // Any NetBIOS name is taken as a Windows host, whatever its text.
                role = "Windows PC"
            }
            // The NetBIOS MAC fills in only when the caller supplied none.
            if (netbios.second.isNotEmpty() && discoveredMac.isEmpty()) {
                discoveredMac = netbios.second
            }
        }

        if (resolvedName.isEmpty()) {
            // The first PTR attempt goes over unicast to the host's own mDNS responder, with the
            // host IP as both server and target.
            val ptr = queryDnsPtr(network, ip, 5353, ip, 420)
            if (ptr.isNotEmpty()) {
                resolvedName = ptr
                role = guessRoleFromName(resolvedName)
            }
        }

        // The gateway is asked as a DNS server only when ItpProtocol.isPrivateIPv4 accepts its
        // address.
        if (resolvedName.isEmpty() && ItpProtocol.isPrivateIPv4(gatewayIp)) {
            val ptr = queryDnsPtr(network, gatewayIp, 53, ip, 450)
            if (ptr.isNotEmpty()) {
                resolvedName = ptr
                role = guessRoleFromName(resolvedName)
            }
        }

        if (resolvedName.isEmpty()) {
            try {
                val canonical = InetAddress.getByName(ip).canonicalHostName
                // A failed reverse lookup returns the literal address text, so equality with ip
                // means no name was found.
                if (!canonical.isNullOrBlank() && canonical != ip) {
                    resolvedName = canonical
                    role = guessRoleFromName(canonical)
                }
            } catch (_: Exception) {
            }
        }

        if (resolvedName.isEmpty()) {
            val cast = probeChromecastName(network, ip)
            if (cast.isNotEmpty()) {
                resolvedName = cast
                role = "Smart TV / Cast"
            }
        }

        if (role.isEmpty()) {
            val (tcpName, tcpRole) = fingerprintPorts(network, ip)
            if (tcpName.isNotEmpty() && resolvedName.isEmpty()) resolvedName = tcpName
            if (tcpRole.isNotEmpty()) role = tcpRole
        }

        // The vendor comes from the MAC after the NetBIOS fill-in, so a MAC learned only from
        // NetBIOS still gets a vendor.
        val vendor = lookupVendor(discoveredMac)
        if (role.isEmpty() && resolvedName.isNotEmpty()) {
            role = guessRoleFromName(resolvedName)
        }
        val cleanName = cleanDeviceName(resolvedName)
        if (role.isEmpty()) role = if (vendor.isNotEmpty()) "$vendor Device" else "Device"

        return ResolvedDevice(cleanName, role, discoveredMac, vendor)
    }

    /**
     * Performs a minimal HTTP/1.0 GET through the network's socket factory and returns the text
     * after the first blank line, or the whole response if no header end is found. Returns null on
     * a bad URL, a missing host or any socket error. timeoutMs bounds the connect and each single
     * read, not the whole exchange.
     */
    private fun fetchSmallHttpBody(network: Network, url: String, timeoutMs: Int): String? {
        val uri = try {
            URI(url)
        } catch (_: Exception) {
            return null
        }
        val host = uri.host ?: return null
        // URI.port is -1 when the URL names no port, which maps to 80.
        val port = if (uri.port > 0) uri.port else 80
        // The raw path and query are reused without re-encoding; an empty path becomes "/" and a
        // query such as "a=b" is appended as "?a=b".
        var path = uri.rawPath.orEmpty().ifEmpty { "/" }
        uri.rawQuery?.let { path += "?$it" }

        return try {
            val socket = network.socketFactory.createSocket()
            socket.use { client ->
                client.soTimeout = timeoutMs
                client.connect(InetSocketAddress(host, port), timeoutMs)
                val request =
                    "GET $path HTTP/1.0\r\n" +
                        "Host: $host\r\n" +
                        "User-Agent: ISPTrace/1.7\r\n" +
                        "Connection: close\r\n\r\n"
                client.getOutputStream().write(request.toByteArray(Charsets.US_ASCII))
                client.getOutputStream().flush()
                val raw = ByteArrayOutputStream()
                val buffer = ByteArray(1024)
                var total = 0
                // Reading stops at end of stream or once 16384 bytes have been collected. The
                // check runs before each read of up to 1024 bytes, so the total can reach 17407
                // bytes.
                while (total < 16384) {
                    val read = client.getInputStream().read(buffer)
                    if (read <= 0) break
                    raw.write(buffer, 0, read)
                    total += read
                }
                val response = raw.toString("UTF-8")
                val headerEnd = response.indexOf("\r\n\r\n")
                // The body is decoded as UTF-8 whatever charset the headers declare, and the
                // header block is cut at the first CRLF CRLF.
                if (headerEnd >= 0) response.substring(headerEnd + 4) else response
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * True only when a TCP connect to ip:port completes within timeoutMs; refusals, timeouts and
     * unreachable hosts all give false, and the socket is closed either way.
     */
    private fun isTcpPortOpen(network: Network, ip: String, port: Int, timeoutMs: Int): Boolean {
        return try {
            network.socketFactory.createSocket().use { socket ->
                socket.tcpNoDelay = true
                socket.connect(InetSocketAddress(ip, port), timeoutMs)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Encodes a single-question DNS message: a 12-byte header with ID 0 and one question, then the
     * name as length-prefixed labels, then the 16-bit type and class. For multicast the flag byte
     * is 0 and the class carries the unicast-response bit. Otherwise the recursion-desired bit is
     * set and the class is plain IN.
     */
    private fun buildDnsQuery(name: String, qtype: Int, multicast: Boolean): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(0x00)
        out.write(0x00)
        out.write(if (multicast) 0x00 else 0x01)
        out.write(0x00)
        out.write(0x00)
        out.write(0x01)
        out.write(0x00)
        out.write(0x00)
        out.write(0x00)
        out.write(0x00)
        out.write(0x00)
        out.write(0x00)
        for (label in name.split(".")) {
            val bytes = label.toByteArray(Charsets.UTF_8)
            // Empty labels and labels over 63 bytes are dropped, so a trailing dot or "a..b"
            // encodes as if the empty label were absent.
            if (bytes.isEmpty() || bytes.size > 63) continue
            out.write(bytes.size)
            out.write(bytes)
        }
        out.write(0x00)
        out.write((qtype shr 8) and 0xFF)
        out.write(qtype and 0xFF)
        // The high bit of the class asks for a unicast mDNS response
        out.write((if (multicast) 0x8001 else 0x0001) shr 8 and 0xFF)
        out.write(0x01)
        return out.toByteArray()
    }

    /**
     * Returns the decoded target of the first PTR record in the answer section, after skipping the
     * echoed questions. Any name or record that runs past length makes it return "".
     */
    private fun parseFirstPtrAnswer(packet: ByteArray, length: Int): String {
        if (length < 12) return ""
        val qdCount = readU16(packet, 4)
        val anCount = readU16(packet, 6)
        var offset = 12
        // The answer count is tested before the questions are skipped, so a reply with zero
        // answers is rejected without further parsing.
        if (anCount <= 0) return ""
        for (i in 0 until qdCount) {
            offset = skipDnsName(packet, length, offset)
            // Each question is a name followed by 4 bytes of type and class.
            if (offset < 0 || offset + 4 > length) return ""
            offset += 4
        }
        for (i in 0 until anCount) {
            offset = skipDnsName(packet, length, offset)
            // A record after its name is type(2), class(2), TTL(4) and rdlength(2), so the type
            // sits at offset, rdlength at offset+8 and the data at offset+10.
            if (offset < 0 || offset + 10 > length) return ""
            val rtype = readU16(packet, offset)
            val rdlen = readU16(packet, offset + 8)
            val rdata = offset + 10
            if (rdata + rdlen > length) return ""
            if (rtype == 0x000C) {
                val name = readDnsName(packet, length, rdata).first
                if (name.isNotEmpty()) return name
            }
            // Non-PTR records and empty PTR targets are stepped over using rdlength.
            offset = rdata + rdlen
        }
        return ""
    }

    /**
     * Walks the answer, authority and additional records of one mDNS reply. A records from any
     * sender go into addresses, while PTR and TXT records name the sender only when it is a
     * target. SRV records map instance names to host names for the later join. Parsing stops at
     * the first record that runs past length.
     */
    private fun parseMdnsRecords(
        packet: ByteArray,
        length: Int,
        sourceIp: String,
        targetIps: Set<String>,
        addresses: MutableMap<String, String>,
        serviceTargets: MutableMap<String, String>,
        results: ConcurrentHashMap<String, Pair<String, String>>
    ) {
        if (length < 12) return
        val qdCount = readU16(packet, 4)
        // The three record counts are summed because the wanted records may appear in any of the
        // answer, authority or additional sections.
        val recordCount =
            readU16(packet, 6) + readU16(packet, 8) + readU16(packet, 10)
        var offset = 12
        if (recordCount <= 0) return
        for (i in 0 until qdCount) {
            offset = skipDnsName(packet, length, offset)
            if (offset < 0 || offset + 4 > length) return
            offset += 4
        }
        for (i in 0 until recordCount) {
            val parsed = readDnsName(packet, length, offset)
            val name = parsed.first
            offset = parsed.second
            if (offset < 0 || offset + 10 > length) return
            val rtype = readU16(packet, offset)
            val rdlen = readU16(packet, offset + 8)
            val rdata = offset + 10
            if (rdata + rdlen > length) return
            when (rtype) {
                0x0001 -> {
                    // A records with 4-byte data become dotted-quad text keyed by the lowercased
                    // owner name, overwriting any earlier address for that name.
                    if (rdlen == 4) {
                        val ip = "${packet[rdata].toInt() and 0xFF}.${packet[rdata + 1].toInt() and 0xFF}.${
                            packet[rdata + 2].toInt() and 0xFF
                        }.${packet[rdata + 3].toInt() and 0xFF}"
                        if (name.isNotEmpty()) addresses[name.lowercase(Locale.US)] = ip
                    }
                }
                0x000C -> {
                    val target = readDnsName(packet, length, rdata).first
                    // A PTR names its sender only if the sender is not yet named. The first target
                    // whose leading label does not start with "_" wins, and that label before "._"
                    // becomes the name. For example, "Kitchen._airplay._tcp.local" gives "Kitchen"
                    // and "Apple Device".
                    if (target.isNotEmpty() && sourceIp in targetIps && !results.containsKey(sourceIp)) {
                        val friendly = target.substringBefore("._").trim()
                        if (friendly.isNotEmpty() && !friendly.startsWith("_")) {
                            results[sourceIp] = friendly to guessRoleFromMdns(target)
                        }
                    }
                }
                0x0010 -> {
                    // A TXT "fn=" value, or "md=" when fn is absent, overwrites any earlier
                    // PTR-derived name for the sender; the role is guessed from the TXT record's
                    // owner name.
                    if (sourceIp in targetIps) {
                        val fn = extractTxtKey(packet, rdata, rdlen, "fn=")
                        val md = if (fn.isEmpty()) extractTxtKey(packet, rdata, rdlen, "md=") else ""
                        val txtName = fn.ifEmpty { md }
                        if (txtName.isNotEmpty()) {
                            results[sourceIp] = txtName to guessRoleFromMdns(name)
                        }
                    }
                }
                0x0021 -> {
                    // SRV record: the target host follows priority, weight and port
                    if (rdlen > 6) {
                        val target = readDnsName(packet, length, rdata + 6).first
                        if (name.isNotEmpty() && target.isNotEmpty()) {
                            serviceTargets[name] = target
                        }
                    }
                }
            }
            // Advancing by rdlength keeps the walk aligned even for record types not handled
            // above.
            offset = rdata + rdlen
        }
    }

    /**
     * Scans TXT rdata, a run of length-prefixed strings, for the first item starting with key
     * (ignoring case) and returns the rest trimmed. For example, "fn=Living Room" with key "fn="
     * gives "Living Room". A zero length byte or an item running past the rdata stops the scan and
     * yields "".
     */
    private fun extractTxtKey(packet: ByteArray, start: Int, length: Int, key: String): String {
        var offset = start
        val end = start + length
        while (offset < end) {
            val len = packet[offset++].toInt() and 0xFF
            if (len <= 0 || offset + len > end) break
            val item = String(packet, offset, len, Charsets.UTF_8)
            if (item.startsWith(key, ignoreCase = true)) {
                return item.substring(key.length).trim()
            }
            offset += len
        }
        return ""
    }

    /**
     * Returns the first title element whose content has no nested tags, with runs of whitespace
     * collapsed to single spaces, or "" if none matches.
     */
    private fun extractHtmlTitle(html: String): String {
        val title = Regex("<title[^>]*>([^<]+)</title>", RegexOption.IGNORE_CASE)
            .find(html)
            ?.groupValues
            ?.getOrNull(1)
            ?.replace(Regex("\\s+"), " ")
            ?.trim()
        return title.orEmpty()
    }

    /**
     * Returns the trimmed text of the first matching element pair with no nested element. tag is
     * inserted into the pattern as is, so it must be a plain name without regex metacharacters.
     */
    private fun extractXmlTag(xml: String, tag: String): String {
        val value = Regex("<$tag[^>]*>([^<]+)</$tag>", RegexOption.IGNORE_CASE)
            .find(xml)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
        return value.orEmpty()
    }

    /**
     * Returns the offset just past the DNS name at start without decoding it, or -1 if the name
     * runs past length or has more than 64 labels. A compression pointer ends the name after its
     * two bytes, because the labels it points to sit elsewhere.
     */
    private fun skipDnsName(packet: ByteArray, length: Int, start: Int): Int {
        var offset = start
        var guard = 0
        while (offset < length && guard++ < 64) {
            val len = packet[offset].toInt() and 0xFF
            if (len == 0) return offset + 1
            if (len and 0xC0 == 0xC0) return offset + 2
            offset += len + 1
        }
        return -1
    }

    // Follows compression pointers; the returned offset points past the name in the original record
    private fun readDnsName(packet: ByteArray, length: Int, start: Int): Pair<String, Int> {
        val out = StringBuilder()
        var offset = start
        var nextOffset = -1
        var jumped = false
        var guard = 0
        // The guard counts labels and pointer jumps together, so a pointer cycle ends after 64
        // steps with whatever text was read so far.
        while (offset < length && guard++ < 64) {
            val len = packet[offset].toInt() and 0xFF
            if (len == 0) {
                if (!jumped) nextOffset = offset + 1
                break
            }
            if (len and 0xC0 == 0xC0) {
                if (offset + 1 >= length) return "" to -1
                if (!jumped) nextOffset = offset + 2
                // The pointer target is the low 14 bits of the two bytes, measured from the start
                // of the packet; for example C0 0C jumps to offset 12.
                offset = ((len and 0x3F) shl 8) or (packet[offset + 1].toInt() and 0xFF)
                jumped = true
                continue
            }
            offset++
            if (offset + len > length) return "" to -1
            if (out.isNotEmpty()) out.append('.')
            out.append(String(packet, offset, len, Charsets.UTF_8))
            offset += len
        }
        // If the scan ends by the guard or by running out of data, with no zero label and no jump,
        // the returned offset is simply where it stopped.
        return out.toString() to if (nextOffset >= 0) nextOffset else offset
    }

    /**
     * Reads a big-endian unsigned 16-bit value; callers must keep offset + 1 inside the array.
     */
    private fun readU16(packet: ByteArray, offset: Int): Int =
        ((packet[offset].toInt() and 0xFF) shl 8) or (packet[offset + 1].toInt() and 0xFF)

    /**
     * Strips trailing local-domain suffixes, trims dots, rejects names that
     * ItpProtocol.isPrivateIPv4 accepts and caps the result at 48 characters. For example,
     * "Office-PC.lan." becomes "Office-PC".
     */
    private fun cleanDeviceName(raw: String): String {
        var name = raw.trim()
        if (name.isEmpty()) return ""
        val suffixes = listOf(".local.", ".local", ".lan.", ".lan", ".home.", ".home", ".arpa")
        // Each suffix is checked once in list order, so "x.lan.home" loses ".home" but keeps
        // ".lan", because ".lan" was tested before ".home" was removed.
        for (suffix in suffixes) {
            if (name.endsWith(suffix, ignoreCase = true)) {
                name = name.dropLast(suffix.length)
            }
        }
        name = name.trim().trim('.')
        if (ItpProtocol.isPrivateIPv4(name)) return ""
        return name.take(48)
    }

    /**
     * Checks service-type and name keywords before falling back to guessRoleFromName, and the
     * order matters. "Bedroom TV._airplay._tcp.local" matches "tv" first and becomes "Smart TV",
     * not "Apple Device". Plain substrings such as "mac" match anywhere in the text.
     */
    private fun guessRoleFromMdns(name: String): String {
        val lower = name.lowercase(Locale.US)
        return when {
            lower.contains("googlecast") || lower.contains("chromecast") || lower.contains("androidtv") ||
                lower.contains("tv") -> "Smart TV"
            lower.contains("airplay") || lower.contains("companion-link") || lower.contains("apple-mobdev") ||
                lower.contains("iphone") || lower.contains("ipad") || lower.contains("mac") -> "Apple Device"
            lower.contains("ipp") || lower.contains("printer") -> "Printer"
            lower.contains("smb") -> "PC / NAS"
            else -> guessRoleFromName(name)
        }
    }

    /**
     * Returns the role of the first keyword group that matches, testing groups in this order, and
     * "Device" when none match, never "". Keywords match anywhere in the lowercased text, so
     * "winston-phone" contains "win" and becomes "Windows PC" before the phone group is reached.
     * "Living Room TV" becomes "Smart TV".
     */
    private fun guessRoleFromName(name: String): String {
        val lower = name.lowercase(Locale.US)
        return when {
            lower.contains("iphone") || lower.contains("ipad") || lower.contains("macbook") ||
                lower.contains("imac") || lower.contains("apple") -> "Apple Device"
            lower.contains("tv") || lower.contains("bravia") || lower.contains("webos") ||
                lower.contains("tizen") || lower.contains("chromecast") || lower.contains("roku") -> "Smart TV"
            lower.contains("desktop") || lower.contains("laptop") || lower.contains("pc") ||
                lower.contains("win") || lower.contains("thinkpad") -> "Windows PC"
            lower.contains("printer") || lower.contains("laserjet") || lower.contains("epson") ||
                lower.contains("canon") || lower.contains("brother") -> "Printer"
            lower.contains("cam") || lower.contains("hikvision") || lower.contains("dahua") ||
                lower.contains("ezviz") || lower.contains("imou") -> "IP Camera"
            lower.contains("galaxy") || lower.contains("redmi") || lower.contains("poco") ||
                lower.contains("xiaomi") || lower.contains("realme") || lower.contains("oppo") ||
                lower.contains("vivo") || lower.contains("oneplus") || lower.contains("pixel") ||
                lower.contains("moto") || lower.contains("tecno") || lower.contains("infinix") ||
                lower.contains("android") || lower.contains("phone") -> "Phone"
            lower.contains("router") || lower.contains("tp-link") || lower.contains("tenda") ||
                lower.contains("mikrotik") || lower.contains("repeater") -> "Network"
            else -> "Device"
        }
    }

    /**
     * Maps a colon-separated MAC to a vendor by its first three octets after trimming and
     * uppercasing, so lowercase input still matches. Input shorter than 8 characters, or written
     * with another separator such as dashes, matches nothing and gives "".
     */
    private fun lookupVendor(mac: String): String {
        val clean = mac.trim().uppercase(Locale.US)
        if (clean.length < 8) return ""
        return OUI_VENDORS[clean.substring(0, 8)].orEmpty()
    }

    /**
     * Keys are uppercase, colon-separated three-octet prefixes matched exactly; a prefix not
     * listed gives no vendor, and callers then fall back to generic labels.
     */
    private val OUI_VENDORS = mapOf(
        "00:03:93" to "Apple", "00:1C:B3" to "Apple", "00:25:00" to "Apple",
        "04:0C:CE" to "Apple", "10:DD:B1" to "Apple", "14:10:9F" to "Apple",
        "28:CF:E9" to "Apple", "3C:07:54" to "Apple", "40:6C:8F" to "Apple",
        "58:55:CA" to "Apple", "60:F8:1D" to "Apple", "70:56:81" to "Apple",
        "84:38:35" to "Apple", "90:8D:6C" to "Apple", "A4:5E:60" to "Apple",
        "AC:BC:32" to "Apple", "BC:52:B7" to "Apple", "C8:2A:14" to "Apple",
        "D0:23:DB" to "Apple", "F0:18:98" to "Apple",
        "00:12:FB" to "Samsung", "00:1E:7D" to "Samsung", "08:D4:2B" to "Samsung",
        "14:49:E0" to "Samsung", "24:4B:81" to "Samsung", "34:23:BA" to "Samsung",
        "50:CC:F8" to "Samsung", "64:B8:53" to "Samsung", "78:47:1D" to "Samsung",
        "8C:77:12" to "Samsung", "A0:82:1F" to "Samsung", "B4:EF:39" to "Samsung",
        "C0:BD:D1" to "Samsung", "D0:22:BE" to "Samsung", "E4:40:E2" to "Samsung",
        "F4:7B:5E" to "Samsung",
        "00:9E:C8" to "Xiaomi", "04:CF:8C" to "Xiaomi", "14:F6:5A" to "Xiaomi",
        "28:6C:07" to "Xiaomi", "34:CE:00" to "Xiaomi", "50:64:2B" to "Xiaomi",
        "64:09:80" to "Xiaomi", "74:23:44" to "Xiaomi", "7C:1D:D9" to "Xiaomi",
        "8C:BE:BE" to "Xiaomi", "9C:99:A0" to "Xiaomi", "B0:E2:35" to "Xiaomi",
        "C4:0B:CB" to "Xiaomi", "D4:97:0B" to "Xiaomi", "F0:B4:29" to "Xiaomi",
        "F8:A4:5F" to "Xiaomi",
        "00:0A:F5" to "OnePlus", "94:65:2D" to "OnePlus", "AC:37:43" to "OnePlus",
        "C0:EE:FB" to "OnePlus",
        "1C:77:F6" to "Oppo", "2C:5B:B8" to "Oppo", "38:29:5A" to "Oppo",
        "70:18:8B" to "Oppo", "A4:3B:FA" to "Oppo",
        "BC:3A:EA" to "Realme", "E8:5A:8B" to "Realme",
        "28:FA:A0" to "Vivo", "48:DB:50" to "Vivo", "7C:1C:68" to "Vivo", "D8:32:E3" to "Vivo",
        "00:18:82" to "Huawei", "28:3C:E4" to "Huawei", "4C:54:99" to "Huawei", "88:E3:AB" to "Huawei",
        "00:1A:1B" to "Motorola", "30:75:12" to "Motorola", "9C:D9:17" to "Motorola", "F4:F5:24" to "Motorola",
        "3C:5A:B4" to "Google", "54:60:09" to "Google", "94:EB:2C" to "Google", "F4:F5:D8" to "Google",
        "08:7C:BE" to "Tecno", "74:54:7D" to "Infinix", "98:6E:E8" to "Tecno",
        "14:CC:20" to "TP-Link", "50:C7:BF" to "TP-Link", "60:E3:27" to "TP-Link",
        "98:DA:C4" to "TP-Link", "B0:BE:76" to "TP-Link", "C0:25:E9" to "TP-Link",
        "EC:08:6B" to "TP-Link", "F4:F2:6D" to "TP-Link",
        "C8:3A:35" to "Tenda", "CC:2D:21" to "Tenda", "D8:32:14" to "Tenda", "E8:65:D4" to "Tenda",
        "00:0C:42" to "MikroTik", "4C:5E:0C" to "MikroTik", "6C:3B:6B" to "MikroTik", "D4:CA:6D" to "MikroTik",
        "04:95:E6" to "Tenda", "E4:D3:32" to "TP-Link", "A8:42:A1" to "TP-Link",
        "00:1E:58" to "D-Link", "1C:7E:E5" to "D-Link", "28:10:7B" to "D-Link",
        "04:D4:C4" to "Asus", "2C:4D:54" to "Asus", "38:D5:47" to "Asus",
        "00:14:22" to "Dell", "18:03:73" to "Dell", "F8:B1:56" to "Dell",
        "00:1A:4B" to "HP", "3C:D9:2B" to "HP", "9C:B6:54" to "HP",
        "00:21:CC" to "Lenovo", "28:D2:44" to "Lenovo", "54:EE:75" to "Lenovo",
        "00:1B:21" to "Intel", "3C:97:0E" to "Intel", "68:05:CA" to "Intel", "80:86:F2" to "Intel",
        "00:E0:4C" to "Realtek", "52:54:00" to "Virtual",
        "B8:27:EB" to "Raspberry Pi", "DC:A6:32" to "Raspberry Pi",
        "24:0A:C4" to "ESP Smart", "30:AE:A4" to "ESP Smart", "A4:CF:12" to "ESP Smart",
        "00:1E:75" to "LG", "34:4D:F7" to "LG", "A8:23:FE" to "LG",
        "00:1D:BA" to "Sony", "30:F9:ED" to "Sony", "FC:0F:E6" to "Sony",
        "28:57:BE" to "Hikvision", "4C:BD:8F" to "Hikvision", "BC:AD:28" to "Hikvision",
        "14:A7:8B" to "Dahua", "3C:EF:8C" to "Dahua", "A0:BD:1D" to "Dahua"
    )
}
