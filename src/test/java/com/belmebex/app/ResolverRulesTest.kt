/*
 * Builds DNS, mDNS and NetBIOS packets byte by byte, feeds them to LanDeviceResolver's private
 * builders and parsers, and checks its name, role and vendor rules and its parallel merge. The
 * helpers write packets by hand. header makes the 12-byte DNS header, record makes a record with
 * class 1, a zero TTL and length-prefixed rdata, and pointer makes a name-compression pointer.
 * Offsets written in the comments count from the start of the packet.
 */
package com.belmebex.app

import android.net.ConnectivityManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowNetwork
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** The rules LanDeviceResolver's names, roles and vendors rest on. */
@RunWith(RobolectricTestRunner::class)
class ResolverRulesTest {
    private val resolver = LanDeviceResolver
    private val network = ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI)

    /**
     * Ints are written as single bytes and ByteArrays as they are. Strings become one length byte
     * plus the bytes for each dot-separated label. No terminating zero is added, so callers append
     * 0 or a pointer themselves.
     */
    private fun packet(vararg parts: Any): ByteArray = ByteArrayOutputStream().apply {
        for (p in parts) when (p) {
            is Int -> write(p)
            is ByteArray -> write(p)
            is String -> for (label in p.split(".")) { write(label.length); write(label.toByteArray()) }
        }
    }.toByteArray()

    private fun u16(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())
    /**
     * The header has id 0, flags 0x8400 (response with the authoritative bit set), then the four
     * section counts.
     */
    private fun header(qd: Int, an: Int, ns: Int = 0, ar: Int = 0) = packet(u16(0), u16(0x8400), u16(qd), u16(an), u16(ns), u16(ar))
    private fun record(name: Any, type: Int, rdata: ByteArray) = packet(name, u16(type), u16(1), ByteArray(4), u16(rdata.size), rdata)
    /**
     * The top two bits 11 mark a compression pointer, and the low 14 bits hold the offset.
     */
    private fun pointer(offset: Int) = u16(0xC000 or offset)

    @Test
    fun dnsQueriesEncodeLabelsTypeAndClassForUnicastAndMulticast() {
        // The empty labels in "ab..c." are dropped. A unicast query sets recursion desired and
        // uses class 1, while a multicast query has flags 0 and class 0x8001, which sets the
        // unicast-response bit.
        val unicast = resolver.invokePrivate("buildDnsQuery", "ab..c.", 12, false) as ByteArray
        assertArrayEquals(packet(header(1, 0).also { it[2] = 1; it[3] = 0 }, "ab.c", 0, u16(12), u16(1)), unicast)
        val multicast = resolver.invokePrivate("buildDnsQuery", "ab.c", 12, true) as ByteArray
        assertArrayEquals(packet(header(1, 0).also { it[2] = 0; it[3] = 0 }, "ab.c", 0, u16(12), u16(0x8001)), multicast)
    }

    @Test
    fun ptrAnswersAreFoundPastOtherRecordsThroughPointersAndNotInTruncatedPackets() {
        // Question at 12: 4.3.2.1.in-addr.arpa; "in-addr" starts at 20.
        val reply = packet(
            header(1, 2), "4.3.2.1.in-addr.arpa", 0, u16(12), u16(1),
            record(pointer(12), 1, byteArrayOf(10, 0, 0, 1)),
            record(pointer(12), 12, packet("office-pc", pointer(20))),
        )
        // The parser skips the A answer, reads the PTR owner through pointer 12, then reads
        // "office-pc" and follows pointer 20 to "in-addr.arpa".
        assertEquals("office-pc.in-addr.arpa", resolver.invokePrivate("parseFirstPtrAnswer", reply, reply.size))
        // Cutting 3 bytes ends the packet inside the PTR data, and the parser returns "" instead
        // of a partial name.
        assertEquals("", resolver.invokePrivate("parseFirstPtrAnswer", reply, reply.size - 3))
        // Byte 7 is the low byte of the answer count, so setting it to 0 leaves nothing to parse.
        val noAnswers = reply.copyOf().also { it[7] = 0 }
        assertEquals("", resolver.invokePrivate("parseFirstPtrAnswer", noAnswers, noAnswers.size))
    }

    @Test
    fun mdnsRecordsNameTargetsAndCollectAddressesAndServices() {
        // A record owner at 12 (kitchen-tv.local); the PTR's owner _airplay._tcp.local at 40.
        val a = record(packet("kitchen-tv.local", 0), 1, byteArrayOf(192.toByte(), 168.toByte(), 77, 20))
        // This is the offset of the PTR owner name: the 12-byte header plus the whole A record.
        val ptrOwnerAt = 12 + a.size
        val ptr = record(packet("_airplay._tcp.local", 0), 12, packet("Kitchen", pointer(ptrOwnerAt)))
        // TXT strings are length-prefixed: 7 bytes for md=X100 and 17 for fn=Living Room TV.
        val txt = record(packet("Kitchen", pointer(ptrOwnerAt)), 16, packet(7, "md=X100".toByteArray(), 17, "fn=Living Room TV".toByteArray()))
        // The SRV rdata holds priority, weight and port 8009, with a target that points back to
        // kitchen-tv.local at 12.
        val srv = record(packet("Den._googlecast._tcp.local", 0), 33, packet(u16(0), u16(0), u16(8009), pointer(12)))
        // The counts are 0 questions, 2 answers, 1 authority and 1 additional, which covers all
        // four records.
        val reply = packet(header(0, 2, 1, 1), a, ptr, txt, srv)

        fun parse(source: String, length: Int): Triple<Map<String, String>, Map<String, String>, Map<String, Pair<String, String>>> {
            val addresses = HashMap<String, String>()
            val services = HashMap<String, String>()
            val results = ConcurrentHashMap<String, Pair<String, String>>()
            resolver.invokePrivate("parseMdnsRecords", reply, length, source, setOf("192.168.77.20"), addresses, services, results)
            return Triple(addresses, services, results)
        }
        // The A record maps a name to its address, and the SRV record maps the service to its
        // target host. The result for the source IP takes its friendly name from fn and its role
        // from the PTR service type.
        val (addresses, services, results) = parse("192.168.77.20", reply.size)
        assertEquals(mapOf("kitchen-tv.local" to "192.168.77.20"), addresses)
        assertEquals(mapOf("Den._googlecast._tcp.local" to "kitchen-tv.local"), services)
        assertEquals(mapOf("192.168.77.20" to ("Living Room TV" to "Apple Device")), results)
        // A source that is not in the wanted set gets no result.
        assertEquals(emptyMap<String, Any>(), parse("192.168.77.99", reply.size).third)
        // A TXT record holding only md on a cast service gives the model as the name and "Smart
        // TV" as the role.
        val modelOnly = packet(header(0, 1), record(packet("Den._googlecast._tcp.local", 0), 16, packet(7, "md=X100".toByteArray())))
        val fromModel = ConcurrentHashMap<String, Pair<String, String>>()
        resolver.invokePrivate("parseMdnsRecords", modelOnly, modelOnly.size, "192.168.77.20", setOf("192.168.77.20"), HashMap<String, String>(), HashMap<String, String>(), fromModel)
        assertEquals(mapOf("192.168.77.20" to ("X100" to "Smart TV")), fromModel)
        // The length stops 2 bytes into the TXT record, so the SRV record is never read and no
        // services are found. The result still comes from the PTR instance name.
        val cut = parse("192.168.77.20", 12 + a.size + ptr.size + txt.size - 2)
        assertEquals(emptyMap<String, String>(), cut.second)
        assertEquals("Kitchen" to "Apple Device", cut.third["192.168.77.20"])
    }

    @Test
    fun netbiosTablesPreferUniqueWorkstationNamesAndReadTheMac() {
        // An entry is a 15-byte name padded with spaces, a suffix byte and 2 flag bytes, where bit
        // 0x8000 marks a group name.
        fun entry(name: String, suffix: Int, flags: Int) = packet(name.padEnd(15).toByteArray(), suffix, u16(flags))
        // The 56 zero bytes fill the space before the name-count byte. LAB-PC wins because
        // WORKGROUP is a group, FILESRV has suffix 0x20, __MSBROWSE__ is skipped, and the first
        // unique 0x00 name beats LATER-PC.
        val table = packet(ByteArray(56), 5, entry("WORKGROUP", 0, 0x8400), entry("FILESRV", 0x20, 0x0400),
            entry("__MSBROWSE__", 0, 0x0400), entry("LAB-PC", 0, 0x0400), entry("LATER-PC", 0, 0x0400), byteArrayOf(0, 0x11, 0x22, 0xAA.toByte(), 0xBB.toByte(), 0xCC.toByte()))
        // A table with only a group name gives null, and a 40-byte reply is too short and gives
        // null.
        val groupsOnly = packet(ByteArray(56), 1, entry("WORKGROUP", 0, 0x8400), ByteArray(6))
        val replies = listOf(table, groupsOnly, ByteArray(40))
        // A local responder on the NetBIOS name port, 137, answers each incoming query with the
        // next canned reply, in order.
        val responder = DatagramSocket(InetSocketAddress("127.0.0.2", 137))
        Thread {
            for (reply in replies) {
                val request = DatagramPacket(ByteArray(100), 100).also { responder.receive(it) }
                responder.send(DatagramPacket(reply, reply.size, request.socketAddress))
            }
        }.start()
        val answers = replies.map { resolver.invokePrivate("queryNetBiosName", network, "127.0.0.2") }
        responder.close()
        // The MAC after the entries comes back as uppercase pairs separated by colons.
        assertEquals(listOf("LAB-PC" to "00:11:22:AA:BB:CC", null, null), answers)
    }

    @Test
    fun namesAreCleanedAndRolesAndVendorsFollowTheirOrder() {
        // A trailing dot and a ".lan" suffix are stripped, but in "x.lan.home" only the last label
        // goes. An IP address gives "". A long name loses ".local" and is cut to 48 characters.
        assertEquals(
            listOf("Office-PC", "x.lan", "", "a".repeat(48)),
            listOf("Office-PC.lan.", "x.lan.home", "192.168.1.5", "a".repeat(60) + ".local").map { resolver.invokePrivate("cleanDeviceName", it) },
        )
        // The roles are checked in a fixed order. "winston-phone" becoming Windows PC shows that
        // the PC rule runs before the phone rule.
        assertEquals(
            listOf("Windows PC", "Smart TV", "Apple Device", "Phone", "IP Camera", "Network", "Device"),
            listOf("winston-phone", "Living Room TV", "Johns-iPhone", "galaxy-s21", "hikvision-01", "TP-Link Repeater", "thing")
                .map { resolver.invokePrivate("guessRoleFromName", it) },
        )
        // On airplay, a name containing "TV" gives Smart TV and any other name gives the other
        // role. ipp gives Printer and smb gives PC / NAS. A plain name is judged by the name
        // rules.
        assertEquals(
            listOf("Smart TV", "Apple Device", "Printer", "PC / NAS", "Phone"),
            listOf("Bedroom TV._airplay._tcp.local", "Den._airplay._tcp.local", "hp._ipp._tcp.local", "nas._smb._tcp.local", "pixel")
                .map { resolver.invokePrivate("guessRoleFromMdns", it) },
        )
        // The input is trimmed and matched without regard to case on the first three
        // colon-separated octets. Dash separators and prefixes that are too short match nothing.
        assertEquals(
            listOf("Raspberry Pi", "Raspberry Pi", "", ""),
            listOf(" b8:27:eb:01:02:03 ", "B8:27:EB", "B8-27-EB-01-02-03", "B8:27").map { resolver.invokePrivate("lookupVendor", it) },
        )
    }

    @Test
    fun theMergeKeepsSelfAndGatewayAndFallsBackToTheVendor() {
        // The gateway keeps its given name and role. .20 resolves through the lab to a printer.
        // .30 has no name, so its vendor from the MAC prefix becomes both its hostname and
        // "<vendor> Device", and its MAC is uppercased.
        val hosts = listOf(
            mutableMapOf<String, Any?>("ip" to "192.168.77.1", "hostname" to "Router Gateway", "role" to "Router", "is_gateway" to true),
            mutableMapOf<String, Any?>("ip" to "192.168.77.20", "hostname" to "", "role" to "Client", "mac" to "02:00:00:00:00:20"),
            mutableMapOf<String, Any?>("ip" to "192.168.77.30", "hostname" to "", "role" to "Client", "mac" to "b8:27:eb:00:00:30"),
        )
        // The hosts are read right after the call returns and the pool is shut down, so the call
        // has to finish its lookups before it returns.
        val pool = Executors.newFixedThreadPool(8)
        LanDeviceResolver.resolveDevicesInParallel(network, "192.168.77.1", hosts, pool)
        pool.shutdownNow()
        assertEquals(listOf("Router Gateway", "Lab Printer", "Raspberry Pi"), hosts.map { it["hostname"] })
        assertEquals(listOf("Router", "Printer", "Raspberry Pi Device"), hosts.map { it["role"] })
        assertEquals("B8:27:EB:00:00:30", hosts[2]["mac"])
        // The gateway had no MAC, and none is added for it.
        assertNull(hosts[0]["mac"])
    }
}
