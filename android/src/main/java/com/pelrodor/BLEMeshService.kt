/*
 * Runs a flooding mesh over Bluetooth LE. start() opens a GATT server with one writable
 * characteristic, advertises SERVICE_UUID with the 8-byte device ID as service data, and scans for
 * that UUID; each result becomes a Peer keyed by the ID and may get a client link, limited by
 * maxConnections and the connect rate limit. A link counts as connected only after the MTU
 * request, service discovery and the characteristic lookup. Outgoing JSON packets are queued to
 * every connected peer, one write in flight per link. Writes reaching the server, whole or joined
 * from prepared fragments, go through onPacket, which drops repeats, delivers and relays.
 */
package com.pelrodor

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.security.SecureRandom
import java.util.UUID

/**
 * The mesh behind PelroDorModule. A GATT server receives packets, the advertisement carries this
 * device's ID, a scan finds peers, and GATT client links write packets to them. Packets for
 * everyone or for another device are passed on while hops remain, so they reach peers several
 * links away. Every call runs on the main thread, and Bluetooth callbacks are handed to it.
 */
class BLEMeshService(
    private val context: Context,
    private val reactModule: PelroDorModule,
    maxConnections: Int?,
    connectionRateLimitMs: Long?
) {
    companion object {
        private const val TAG = "BLEMeshService"
        const val DEFAULT_MAX_CONNECTIONS = 4
        const val DEFAULT_CONNECTION_RATE_LIMIT_MS = 2000L
        /** 16-bit UUIDs on the Bluetooth base, so the advertisement stays within 31 bytes. */
        val SERVICE_UUID: UUID = UUID.fromString("0000fd2a-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC_UUID: UUID = UUID.fromString("0000fd2b-0000-1000-8000-00805f9b34fb")
        private const val PREFS_NAME = "pelrodor_mesh"
        private const val PREF_DEVICE_ID = "device_id"
        /**
         * The advertised service data must be exactly this many bytes for onScanResult to accept a
         * peer; as hex the ID is 16 characters.
         */
        private const val DEVICE_ID_BYTES = 8
        /**
         * Asked for as soon as a link connects; if the request cannot be sent, service discovery
         * starts at once instead.
         */
        private const val REQUESTED_MTU = 517
        /** The largest write once the MTU request is granted; every packet fits one. */
        const val MAX_PACKET_BYTES = 512
        /**
         * onPacket relays only while hops is above zero, counting down 3, 2, 1, 0, so a packet can
         * reach a node four links from its sender and no further.
         */
        const val DEFAULT_HOPS = 3
        /** File bytes per chunk packet; with their Base64 and the header they stay within MAX_PACKET_BYTES. */
        const val CHUNK_SIZE = 180
    }

    /** A peer seen in a scan. It is connected once its characteristic has been found. */
    class Peer(val id: String, internal var device: BluetoothDevice) {
        /**
         * Wall-clock milliseconds of the latest scan result for this peer, stored as a Double.
         */
        var lastSeen = 0.0
        /**
         * Set as soon as connectGatt returns a handle and cleared only by closeLink; a link still
         * opening already counts toward maxConnections.
         */
        internal var gatt: BluetoothGatt? = null
        internal var characteristic: BluetoothGattCharacteristic? = null
        /** Writes to one link go one at a time: the next after onCharacteristicWrite. */
        internal val queue = ArrayDeque<OutgoingPacket>()
        /**
         * True from the moment the stack accepts a write until onCharacteristicWrite comes back;
         * closeLink resets it.
         */
        internal var writing = false
        val isConnected: Boolean get() = characteristic != null
    }

    /**
     * transferId and seq are set only for file chunks, so an accepted write can report progress
     * and cancelTransfer can find the chunks still queued.
     */
    internal class OutgoingPacket(val bytes: ByteArray, val transferId: String?, val seq: Int)

    /**
     * chunksSent is seq + 1 of the highest chunk written to any link, not a count per peer.
     */
    private class OutgoingTransfer(val totalBytes: Int, val chunkCount: Int) {
        var chunksSent = 0
    }

    /**
     * The chunks array has one slot per chunk, sized from the total of the first chunk that
     * arrives; fileName and mimeType come only with chunk 0, which need not arrive first.
     */
    private class IncomingTransfer(val senderId: String, val chunks: Array<ByteArray?>) {
        var fileName: String? = null
        var mimeType: String? = null
    }

    /**
     * A null argument picks the default; zero leaves every scan result unconnected and makes
     * connectToPeer throw.
     */
    private val maxConnections = maxConnections ?: DEFAULT_MAX_CONNECTIONS
    private val connectionRateLimitMs = connectionRateLimitMs ?: DEFAULT_CONNECTION_RATE_LIMIT_MS
    private val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    /**
     * Bluetooth callbacks arrive on other threads and are posted here, so peers, queues and the
     * transfer maps are touched from one thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by the advertised 16-hex-char ID rather than by device address; iteration follows the
     * order peers were first seen.
     */
    private val peers = LinkedHashMap<String, Peer>()
    /**
     * Holds the id of every packet this device built or accepted; stop() does not clear it, so a
     * relayed copy of an own packet is dropped as well.
     */
    private val seenPacketIds = HashSet<String>()
    /**
     * An entry lives from sendFile until its last chunk is accepted on some link, cancelTransfer
     * removes it, or stop() clears the map.
     */
    private val outgoingTransfers = HashMap<String, OutgoingTransfer>()
    /**
     * An entry lives until every chunk and the file name have arrived, or until a cancel packet
     * for its id is delivered.
     */
    private val incomingTransfers = HashMap<String, IncomingTransfer>()
    /** Fragments of a long write, by sender address, joined until the write is executed. */
    private val preparedWrites = HashMap<String, ByteArrayOutputStream>()
    private var gattServer: BluetoothGattServer? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    private var scanner: BluetoothLeScanner? = null
    /**
     * elapsedRealtime of the latest connect attempt, shared by scan-driven and explicit connects;
     * null before the first, so the first attempt never waits.
     */
    private var lastConnectAttemptAt: Long? = null

    /** Made once and kept in the app's SharedPreferences: 8 random bytes as 16 hex chars. */
    private val localDeviceId: String by lazy {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // On first run the ID is generated and saved with apply, which writes in the background;
        // within the process the lazy value is reused after that.
        prefs.getString(PREF_DEVICE_ID, null) ?: ByteArray(DEVICE_ID_BYTES).let { bytes ->
            SecureRandom().nextBytes(bytes)
            bytes.toHex().also { prefs.edit().putString(PREF_DEVICE_ID, it).apply() }
        }
    }

    fun getDeviceId(): String = localDeviceId

    /**
     * A copy of the current values, so callers can iterate while scan results add peers; the Peer
     * objects themselves are shared.
     */
    fun getPeers(): List<Peer> = peers.values.toList()

    /**
     * The adapter, its enabled state, the advertiser and the scanner are all checked before
     * anything is opened or closed.
     */
    fun start() {
        val adapter = bluetoothManager.adapter ?: throw IllegalStateException("Bluetooth not available")
        if (!adapter.isEnabled) throw IllegalStateException("Bluetooth is disabled")
        val advertiser = adapter.bluetoothLeAdvertiser
            ?: throw IllegalStateException("Bluetooth LE advertising not supported")
        if (adapter.bluetoothLeScanner == null) throw IllegalStateException("Bluetooth LE scanning not supported")

        // Closes the server of an earlier start() before a new one is opened.
        gattServer?.close()
        val server = bluetoothManager.openGattServer(context, serverCallback)
            ?: throw IllegalStateException("Failed to open GATT server")
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ or
                    BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
            )
        )
        server.addService(service)
        gattServer = server

        // Timeout 0 keeps the advertisement running until stop(); it is connectable so peers can
        // open client links to the GATT server.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .setTimeout(0)
            .build()
        // The 16 hex chars of the ID are turned back into 8 raw bytes for the service data, e.g.
        // "0aff" becomes 0x0a, 0xff, which onScanResult turns into hex again.
        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addServiceUuid(ParcelUuid(SERVICE_UUID))
            .addServiceData(ParcelUuid(SERVICE_UUID), localDeviceId.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
            .build()
        // Advertising failure is only logged by advertiseCallback; start() still returns normally.
        advertiser.startAdvertising(settings, data, advertiseCallback)
        this.advertiser = advertiser
        // Throws if the adapter was turned off after the checks above, leaving the server and the
        // advertisement running.
        startDiscovery()
    }

    fun stop() {
        // Stopping a scan or an advertisement throws while the adapter is off.
        if (bluetoothManager.adapter?.isEnabled == true) {
            scanner?.stopScan(scanCallback)
            advertiser?.stopAdvertising(advertiseCallback)
        }
        scanner = null
        advertiser = null
        // Each link is closed and its queue emptied, but peers stay in the map, so a later start()
        // keeps their IDs and devices.
        peers.values.forEach { closeLink(it) }
        gattServer?.close()
        gattServer = null
        // incomingTransfers, preparedWrites and seenPacketIds are left as they are.
        outgoingTransfers.clear()
    }

    fun startDiscovery() {
        val scanner = bluetoothManager.adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
            ?: throw IllegalStateException("Bluetooth LE scanner not available")
        // Only advertisements naming SERVICE_UUID reach scanCallback; the peer is then identified
        // by its service data.
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, scanCallback)
        this.scanner = scanner
    }

    fun stopDiscovery() {
        scanner?.stopScan(scanCallback)
    }

    /**
     * Restarts the scan alone; the server, the advertisement and open links are untouched.
     */
    fun restartScanOnly() {
        stopDiscovery()
        startDiscovery()
    }

    /** An explicit call waits out the rest of the rate-limit interval; a scan result just skips. */
    suspend fun connectToPeer(peerId: String) {
        val peer = peers[peerId] ?: throw IllegalArgumentException("Unknown peer: $peerId")
        // A link that is open or still opening counts as done, even before its characteristic is
        // found.
        if (peer.gatt != null) return
        if (openLinks() >= maxConnections) {
            throw IllegalStateException("Maximum of $maxConnections connections reached")
        }
        // With a 2000 ms limit and the last attempt 500 ms ago this suspends for 1500 ms; a zero
        // or negative wait means the interval has passed.
        val wait = rateLimitWaitMs()
        if (wait > 0) delay(wait)
        // Checked again after the delay, since a scan result handled meanwhile may already have
        // opened the link.
        if (peer.gatt == null && !connect(peer)) throw IllegalStateException("Could not connect to $peerId")
    }

    fun disconnectFromPeer(peerId: String) {
        val peer = peers[peerId] ?: throw IllegalArgumentException("Unknown peer: $peerId")
        // onPeerDisconnected is emitted only if the characteristic had been found, so closing a
        // link that was still setting up is silent.
        if (closeLink(peer)) emit("onPeerDisconnected") { putString("peerId", peer.id) }
    }

    /**
     * Throws unless some peer is connected; the packet then goes to every connected peer, and
     * recipientId only decides which node delivers it.
     */
    fun sendMessage(content: String, recipientId: String?): String {
        requireConnectedPeer()
        val packet = packet("message", recipientId).put("payload", content)
        enqueue(encode(packet))
        return packet.getString("id")
    }

    /** Returns the transfer id at once; the chunks go out in order through the write queues. */
    fun sendFile(filePath: String, fileName: String, mimeType: String, recipientId: String?): String {
        val file = File(filePath)
        if (!file.isFile) throw FileNotFoundException("File not found: $filePath")
        requireConnectedPeer()
        val bytes = file.readBytes()
        val transferId = UUID.randomUUID().toString()
        // Ceiling division with at least one chunk: 400 bytes give (400 + 179) / 180 = 3 chunks of
        // 180, 180 and 40 bytes, and an empty file gives one empty chunk.
        val chunkCount = maxOf(1, (bytes.size + CHUNK_SIZE - 1) / CHUNK_SIZE)
        val chunks = (0 until chunkCount).map { seq ->
            val chunk = bytes.copyOfRange(seq * CHUNK_SIZE, minOf(bytes.size, (seq + 1) * CHUNK_SIZE))
            val packet = packet("chunk", recipientId)
                .put("transferId", transferId)
                .put("seq", seq)
                .put("total", chunkCount)
                .put("payload", Base64.encodeToString(chunk, Base64.NO_WRAP))
            // Only chunk 0 carries the name and type, which receiveChunk needs before it writes
            // the file.
            if (seq == 0) packet.put("fileName", fileName).put("mimeType", mimeType)
            // encode throws if a chunk packet is too big, for instance with a long file name, and
            // that happens before any transfer state is stored.
            encode(packet)
        }
        outgoingTransfers[transferId] = OutgoingTransfer(bytes.size, chunkCount)
        // Queuing is posted, so the id returns before any chunk is written, and a cancelTransfer
        // in between stops every chunk from being queued.
        mainHandler.post {
            if (transferId in outgoingTransfers) {
                // The chunks go to the peers connected when this runs, in seq order, each tagged
                // for progress.
                chunks.forEachIndexed { seq, chunk -> enqueue(chunk, transferId = transferId, seq = seq) }
            }
        }
        return transferId
    }

    fun cancelTransfer(transferId: String) {
        // Throws for a finished transfer as well, since onChunkSent removes the entry once its
        // last chunk is accepted.
        outgoingTransfers.remove(transferId) ?: throw IllegalArgumentException("Unknown transfer: $transferId")
        // Only chunks still waiting in the queues are removed; a write already handed to the stack
        // still goes out.
        peers.values.forEach { peer -> peer.queue.removeAll { it.transferId == transferId } }
        // The cancel goes to everyone, and each node that delivers it discards its partial
        // transfer with that id.
        enqueue(encode(packet("cancel", null).put("transferId", transferId)))
    }

    private fun requireConnectedPeer() {
        if (peers.values.none { it.isConnected }) throw IllegalStateException("No connected peers")
    }

    /**
     * Counts handles, so links still connecting or discovering services are included.
     */
    private fun openLinks() = peers.values.count { it.gatt != null }

    /**
     * Last attempt at 10000, limit 2000, now 11200 gives 800 ms still to wait; zero or less means
     * a connect may start now.
     */
    private fun rateLimitWaitMs(): Long =
        lastConnectAttemptAt?.let { it + connectionRateLimitMs - SystemClock.elapsedRealtime() } ?: 0L

    private fun connect(peer: Peer): Boolean {
        // The time is recorded even when connectGatt returns null, so a failed attempt also starts
        // the interval.
        lastConnectAttemptAt = SystemClock.elapsedRealtime()
        peer.gatt = peer.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        return peer.gatt != null
    }

    /** Closes the peer's link and returns whether it was connected. */
    private fun closeLink(peer: Peer): Boolean {
        val wasConnected = peer.isConnected
        peer.gatt?.disconnect()
        peer.gatt?.close()
        // Clearing gatt makes peerFor ignore any callback that still arrives for the old handle.
        peer.gatt = null
        peer.characteristic = null
        peer.queue.clear()
        peer.writing = false
        return wasConnected
    }

    /**
     * Matches by handle identity, because callbacks carry only the BluetoothGatt.
     */
    private fun peerFor(gatt: BluetoothGatt) = peers.values.firstOrNull { it.gatt === gatt }

    /**
     * JSONObject.put with a null value leaves the key out, so a broadcast has no to field and
     * onPacket reads it as meant for everyone.
     */
    private fun packet(type: String, recipientId: String?): JSONObject = JSONObject()
        .put("id", UUID.randomUUID().toString())
        .put("type", type)
        .put("from", localDeviceId)
        .put("to", recipientId)
        .put("hops", DEFAULT_HOPS)

    private fun encode(packet: JSONObject): ByteArray {
        val bytes = packet.toString().toByteArray(Charsets.UTF_8)
        // The limit applies to the UTF-8 bytes, since those are what one characteristic write
        // carries.
        if (bytes.size > MAX_PACKET_BYTES) {
            throw IllegalArgumentException("Packet of ${bytes.size} bytes exceeds $MAX_PACKET_BYTES")
        }
        // Recorded as seen before sending, so when a relay passes the packet back onPacket drops
        // it.
        seenPacketIds.add(packet.getString("id"))
        return bytes
    }

    /**
     * exceptAddress is compared with each peer's device address, so a relayed packet is not sent
     * to that device.
     */
    private fun enqueue(bytes: ByteArray, exceptAddress: String? = null, transferId: String? = null, seq: Int = 0) {
        peers.values.filter { it.isConnected && it.device.address != exceptAddress }.forEach { peer ->
            peer.queue.addLast(OutgoingPacket(bytes, transferId, seq))
            writeNext(peer)
        }
    }

    @Suppress("DEPRECATION")
    private fun writeNext(peer: Peer) {
        // Returns without touching the queue while the link has no handle or no characteristic
        // yet.
        val gatt = peer.gatt ?: return
        val characteristic = peer.characteristic ?: return
        // A refused write drops its packet and the loop tries the next at once; it stops when a
        // write is accepted, which sets writing, or when the queue is empty.
        while (!peer.writing) {
            val packet = peer.queue.removeFirstOrNull() ?: return
            characteristic.value = packet.bytes
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            if (gatt.writeCharacteristic(characteristic)) {
                peer.writing = true
                // A chunk counts as sent once the stack accepts the write, before
                // onCharacteristicWrite reports it.
                packet.transferId?.let { onChunkSent(it, packet.seq) }
            } else {
                Log.w(TAG, "Write to ${peer.id} refused, packet dropped")
            }
        }
    }

    private fun onChunkSent(transferId: String, seq: Int) {
        val transfer = outgoingTransfers[transferId] ?: return
        // A chunk at or below the furthest reported one, such as the same chunk written to a
        // second peer, is ignored, so progress only moves forward.
        if (seq < transfer.chunksSent) return
        transfer.chunksSent = seq + 1
        emit("onTransferProgress") {
            putString("transferId", transferId)
            // Capped at the file size: for 400 bytes, 3 chunks sent gives min(400, 540) = 400.
            putDouble("bytesSent", minOf(transfer.totalBytes, transfer.chunksSent * CHUNK_SIZE).toDouble())
            putDouble("totalBytes", transfer.totalBytes.toDouble())
        }
        // After the last chunk is accepted on any link the entry is gone, so writes of the same
        // chunks to slower links report nothing more.
        if (transfer.chunksSent == transfer.chunkCount) outgoingTransfers.remove(transferId)
    }

    private fun onScanResult(result: ScanResult) {
        // Only service data of exactly 8 bytes under SERVICE_UUID counts; other devices that pass
        // the scan filter are ignored here.
        val idBytes = result.scanRecord?.getServiceData(ParcelUuid(SERVICE_UUID))
            ?.takeIf { it.size == DEVICE_ID_BYTES } ?: return
        val peerId = idBytes.toHex()
        if (peerId == localDeviceId) return
        // Keyed by ID, so a device that shows up under a new address stays one peer.
        val peer = peers.getOrPut(peerId) { Peer(peerId, result.device) }
        // The device is replaced only while no link is open, so an open link keeps the device it
        // was opened with.
        if (peer.gatt == null) peer.device = result.device
        peer.lastSeen = System.currentTimeMillis().toDouble()
        emit("onPeerDiscovered") {
            putString("peerId", peerId)
            putInt("rssi", result.rssi)
        }
        // When the rate limit is still running the connect is skipped, not delayed; a later scan
        // result tries again.
        if (peer.gatt == null && openLinks() < maxConnections && rateLimitWaitMs() <= 0) connect(peer)
    }

    private fun onLinkStateChanged(gatt: BluetoothGatt, newState: Int) {
        val peer = peerFor(gatt) ?: return
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            // The larger MTU lets packets of up to 512 bytes go in one write; onMtuChanged then
            // starts discovery.
            if (!gatt.requestMtu(REQUESTED_MTU)) gatt.discoverServices()
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The peer stays in peers after a drop, so a later scan result can link it again.
            if (closeLink(peer)) emit("onPeerDisconnected") { putString("peerId", peer.id) }
        }
    }

    private fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        val peer = peerFor(gatt) ?: return
        val characteristic = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHARACTERISTIC_UUID)
        // A peer without the mesh characteristic is closed without onPeerDisconnected, because
        // closeLink reports false while characteristic was never set.
        if (status != BluetoothGatt.GATT_SUCCESS || characteristic == null) {
            Log.w(TAG, "Mesh characteristic not found on ${peer.id}")
            closeLink(peer)
            return
        }
        // From here isConnected is true, so enqueue and requireConnectedPeer count this peer.
        peer.characteristic = characteristic
        emit("onPeerConnected") { putString("peerId", peer.id) }
        writeNext(peer)
    }

    /** Drops packets seen before, delivers those for this device or everyone, and passes on the rest. */
    private fun onPacket(fromAddress: String, bytes: ByteArray) {
        try {
            val packet = JSONObject(String(bytes, Charsets.UTF_8))
            // add returns false for a known id, so only the first copy is handled and relayed
            // duplicates stop here.
            if (!seenPacketIds.add(packet.getString("id"))) return
            // A missing or empty to field counts as a broadcast.
            val recipientId = packet.optString("to").ifEmpty { null }
            // A broadcast is delivered and relayed, a packet for this device is delivered only,
            // and one for another device is relayed only.
            if (recipientId == null || recipientId == localDeviceId) deliver(packet)
            val hops = packet.getInt("hops")
            if (recipientId != localDeviceId && hops > 0) {
                // The packet keeps its id, so other nodes drop it on repeat; only hops changes
                // before it is serialised again.
                enqueue(packet.put("hops", hops - 1).toString().toByteArray(Charsets.UTF_8), exceptAddress = fromAddress)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Dropping bad packet from $fromAddress", e)
        }
    }

    private fun deliver(packet: JSONObject) {
        val senderId = packet.getString("from")
        // Unknown types are neither delivered nor reported, though onPacket may still relay them.
        when (packet.getString("type")) {
            "message" -> emit("onMessageReceived") {
                putString("messageId", packet.getString("id"))
                putString("senderId", senderId)
                putString("content", packet.getString("payload"))
                // The timestamp is the time of receipt; packets carry no send time.
                putDouble("timestamp", System.currentTimeMillis().toDouble())
            }
            "chunk" -> receiveChunk(senderId, packet)
            "cancel" -> incomingTransfers.remove(packet.getString("transferId"))
        }
    }

    private fun receiveChunk(senderId: String, packet: JSONObject) {
        val transferId = packet.getString("transferId")
        // The first chunk seen fixes the array size from its total; later chunks reuse that array.
        val transfer = incomingTransfers.getOrPut(transferId) {
            IncomingTransfer(senderId, arrayOfNulls(packet.getInt("total")))
        }
        if (packet.has("fileName")) {
            transfer.fileName = packet.getString("fileName")
            transfer.mimeType = packet.getString("mimeType")
        }
        // A repeated seq overwrites its slot, so duplicates do not add bytes.
        transfer.chunks[packet.getInt("seq")] = Base64.decode(packet.getString("payload"), Base64.NO_WRAP)
        // Nothing is written until chunk 0 has supplied the name, whatever order the chunks arrive
        // in.
        val fileName = transfer.fileName ?: return
        if (transfer.chunks.any { it == null }) return
        incomingTransfers.remove(transferId)
        // Only the last path segment of the sender's name is used, so the file stays in filesDir.
        val file = File(context.filesDir, File(fileName.ifEmpty { transferId }).name)
        // Slots are written in seq order; an existing file with the same name is replaced.
        file.outputStream().use { out -> transfer.chunks.forEach { out.write(it) } }
        emit("onFileReceived") {
            putString("transferId", transferId)
            putString("senderId", transfer.senderId)
            putString("fileName", file.name)
            putString("mimeType", transfer.mimeType)
            putString("filePath", file.absolutePath)
        }
    }

    /**
     * The caller fills the map inside the lambda; the module forwards it under eventName.
     */
    private fun emit(eventName: String, fill: WritableMap.() -> Unit) {
        reactModule.sendEvent(eventName, Arguments.createMap().apply(fill))
    }

    /**
     * %02x on a Byte prints it unsigned, so 10 becomes "0a" and -1 becomes "ff".
     */
    private fun ByteArray.toHex() = joinToString("") { "%02x".format(it) }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartFailure(errorCode: Int) {
            Log.e(TAG, "Advertising failed with error $errorCode")
        }
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            mainHandler.post { this@BLEMeshService.onScanResult(result) }
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Scan failed with error $errorCode")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            mainHandler.post { onLinkStateChanged(gatt, newState) }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            // Discovery starts whatever the MTU status, but not for a handle that is no longer a
            // peer's link.
            mainHandler.post { peerFor(gatt)?.let { gatt.discoverServices() } }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            mainHandler.post { this@BLEMeshService.onServicesDiscovered(gatt, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            mainHandler.post {
                // The next queued packet is written whatever the status of this one.
                peerFor(gatt)?.let {
                    it.writing = false
                    writeNext(it)
                }
            }
        }
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            // A write longer than the MTU comes as fragments, each echoed back at its offset.
            if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            // The response above is sent even when value is null.
            if (value == null) return
            if (preparedWrite) {
                // Fragments are appended in arrival order; their offset is not used to place them.
                mainHandler.post { preparedWrites.getOrPut(device.address) { ByteArrayOutputStream() }.write(value) }
            } else {
                mainHandler.post { onPacket(device.address, value) }
            }
        }

        override fun onExecuteWrite(device: BluetoothDevice, requestId: Int, execute: Boolean) {
            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            // Posted like the fragments, so it runs after all of them have been appended; execute
            // false discards them.
            mainHandler.post {
                val fragments = preparedWrites.remove(device.address)
                if (execute && fragments != null) onPacket(device.address, fragments.toByteArray())
            }
        }
    }
}
