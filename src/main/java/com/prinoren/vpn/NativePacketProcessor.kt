package com.prinoren.vpn

import java.nio.ByteBuffer

class NativePacketProcessor {
    companion object {
        // IP protocol numbers
        const val PROTOCOL_ICMP = 1
        const val PROTOCOL_TCP = 6
        const val PROTOCOL_UDP = 17

        // Ports eligible for native processing
        val NATIVE_HANDLED_PORTS = setOf(
            53,   // DNS
            68,   // DHCP Client
            67,   // DHCP Server
        )

        // Common ports
        const val PORT_DNS = 53
        const val PORT_HTTP = 80
        const val PORT_HTTPS = 443
        const val PORT_DHCP_CLIENT = 68
        const val PORT_DHCP_SERVER = 67
    }

    private var nativeLibraryLoaded = false

    /**
     * Loading is attempted once per instance. On failure the flag stays false and
     * processPacketWithNative uses the Kotlin path.
     */
    init {
        try {
            System.loadLibrary("packet_processor")
            nativeLibraryLoaded = true
        } catch (_: UnsatisfiedLinkError) {
            nativeLibraryLoaded = false
            // Fall back to the Kotlin implementation
        }
    }

    // Native processing decision
    fun shouldProcessNatively(packet: ByteArray): Boolean {
        try {
            // 20 bytes is the smallest IPv4 header.
            if (packet.size < 20) return false

            // The version is the upper nibble of byte 0. For example, 0x45 gives 4.
            val version = (packet[0].toInt() shr 4) and 0xF
            if (version != 4) return false // Only IPv4 for native processing

            // Byte 9 is the protocol. The mask keeps it in 0..255.
            val protocol = packet[9].toInt() and 0xFF

            return when (protocol) {
                PROTOCOL_ICMP -> handleIcmpPacket(packet)
                PROTOCOL_UDP -> {
                    // UDP packets - check ports
                    if (packet.size >= 28) { // At least IP header (20) + UDP header (8)
                        // Ports are big-endian. For example, bytes 0x00 0x35 give 53. Offsets 20
                        // to 23 assume a 20-byte IP header without options.
                        val srcPort = ((packet[20].toInt() and 0xFF) shl 8) or (packet[21].toInt() and 0xFF)
                        val dstPort = ((packet[22].toInt() and 0xFF) shl 8) or (packet[23].toInt() and 0xFF)

                        // Only handle specific ports natively
                        if (srcPort in NATIVE_HANDLED_PORTS || dstPort in NATIVE_HANDLED_PORTS) {
                            handleUdpPacket(packet, srcPort, dstPort)
                        } else false
                    } else false
                }
                else -> false // Other protocols are not processed natively
            }
        } catch (e: Exception) {
            // On any error, do not process natively
            return false
        }
    }

    private fun handleIcmpPacket(packet: ByteArray): Boolean {
        // ICMP packets are not processed natively; only the type and code bytes are read
        return try {
            if (packet.size < 24) return false

            val icmpType = packet[20]
            val icmpCode = packet[21]
            false
        } catch (_: Exception) {
            false
        }
    }

    private fun handleUdpPacket(packet: ByteArray, srcPort: Int, dstPort: Int): Boolean {
        return when {
            // DNS traffic
            (srcPort == PORT_DNS || dstPort == PORT_DNS) -> {
                try {
                    // A source port of 53 is taken to mean a response.
                    handleDnsPacket(packet, srcPort == PORT_DNS)
                } catch (_: Exception) {
                    false
                }
            }
            else -> false
        }
    }

    private fun handleDnsPacket(packet: ByteArray, isResponse: Boolean): Boolean {
        // DNS packets are not processed natively; only the transaction id bytes are read
        try {
            if (packet.size < 40) return false // Too small for reliable processing

            // 28 is the 20-byte IP header plus the 8-byte UDP header.
            val dnsStart = 28 // After IP + UDP headers
            val transactionIdHigh = packet[dnsStart]
            val transactionIdLow = packet[dnsStart + 1]
        } catch (_: Exception) {
        }
        return false
    }

    // Batch processing
    fun processBatch(packets: List<ByteArray>): List<Boolean> {
        return packets.map { packet ->
            shouldProcessNatively(packet)
        }
    }

    // Quick packet inspection methods
    fun quickInspect(packet: ByteArray): PacketInfo? {
        try {
            if (packet.size < 20) return null

            val version = (packet[0].toInt() shr 4) and 0xF
            if (version != 4) return null // Only IPv4

            val protocol = packet[9].toInt() and 0xFF
            // toUByte prints each octet as 0..255 instead of a negative byte. For example, byte
            // -64 prints as 192.
            val sourceIp = "${packet[12].toUByte()}.${packet[13].toUByte()}.${packet[14].toUByte()}.${packet[15].toUByte()}"
            val destIp = "${packet[16].toUByte()}.${packet[17].toUByte()}.${packet[18].toUByte()}.${packet[19].toUByte()}"

            var sourcePort = 0
            var destPort = 0
            // Stays empty for other protocols and for truncated datagrams.
            var payload = ByteArray(0)

            when (protocol) {
                PROTOCOL_TCP, PROTOCOL_UDP -> {
                    if (packet.size >= 24) { // At least IP + port headers
                        sourcePort = ((packet[20].toInt() and 0xFF) shl 8) or (packet[21].toInt() and 0xFF)
                        destPort = ((packet[22].toInt() and 0xFF) shl 8) or (packet[23].toInt() and 0xFF)
                        // Only UDP datagrams that are completely contained in the packet carry a payload
                        if (protocol == PROTOCOL_UDP && packet.size >= 28) {
                            // The UDP length includes its own 8-byte header. With a length of 40,
                            // the packet needs at least 60 bytes. The payload ends with the
                            // datagram, so any bytes past udpLength are left out.
                            val udpLength = ((packet[24].toInt() and 0xFF) shl 8) or (packet[25].toInt() and 0xFF)
                            if (packet.size >= udpLength + 20) {
                                payload = packet.sliceArray(28 until 20 + udpLength)
                            }
                        }
                    }
                }
            }

            return PacketInfo(
                protocol = protocol,
                sourcePort = sourcePort,
                destPort = destPort,
                sourceIp = sourceIp,
                destIp = destIp,
                payload = payload
            )
        } catch (_: Exception) {
            // Any exception gives null, the same result as a short or non-IPv4 packet.
            return null
        }
    }

    data class PacketInfo(
        val protocol: Int,
        val sourcePort: Int,
        val destPort: Int,
        val sourceIp: String,
        val destIp: String,
        val payload: ByteArray,
    )

    // Safety wrapper methods
    /**
     * Returns 1 if the packet is to be handled natively, otherwise 0.
     */
    fun processPacketWithNative(packet: ByteBuffer): Int {
        return if (nativeLibraryLoaded) {
            try {
                processPacketNative(packet)
            } catch (_: Exception) {
                // Fallback to Kotlin processing if native fails
                val packetBytes = ByteArray(packet.remaining())
                // Consumes the buffer's remaining bytes, so its position ends at the limit.
                packet.get(packetBytes)
                if (shouldProcessNatively(packetBytes)) 1 else 0
            }
        } else {
            // Pure Kotlin fallback
            val packetBytes = ByteArray(packet.remaining())
            packet.get(packetBytes)
            if (shouldProcessNatively(packetBytes)) 1 else 0
        }
    }

    // Native methods
    private external fun processPacketNative(packet: ByteBuffer): Int
    private external fun processBatchNative(packets: Array<ByteBuffer>): IntArray
}
