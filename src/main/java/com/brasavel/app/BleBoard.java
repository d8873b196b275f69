/*
 * Runs a Bluetooth LE link to a pattern light board. It scans for advertising boards and connects
 * only to an engineering board seen in the current scan. It then negotiates the MTU, enables
 * notifications and exchanges a hello, after which it streams an encoded pattern in acknowledged
 * chunks and ends with a commit. Every Bluetooth callback is reposted to the main looper and
 * dropped unless its gatt or scan callback is still the current one, so all mutable fields change
 * on that one thread. Timeouts, errors and disconnects all end in resetConnection, which clears
 * the link state.
 */
package com.brasavel.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class BleBoard {
    /**
     * Calls come either from tasks posted to the main looper or directly on the thread that called
     * a public method of BleBoard.
     */
    public interface Listener {
        default void onDeviceFound(Candidate candidate) {}
        default void onStatus(String message) {}
        default void onReady(boolean ready) {}
        default void onProgress(int sentBytes, int totalBytes) {}
        default void onSaved(Pattern pattern) {}
        default void onError(String message) {}
    }

    static final String SCANNING_STATUS = "正在搜索拼豆灯板…";
    static final int ENGINEERING_MAX_COLORS = 64;
    /**
     * All values are milliseconds. COMMIT_MS is the reply timeout for the commit command only, and
     * COMMAND_MS applies to every other command.
     */
    private static final long SCAN_MS = 12_000, CONNECT_MS = 20_000, MTU_MS = 2_000, COMMAND_MS = 5_000, COMMIT_MS = 12_000;
    /**
     * An ATT write spends 3 bytes of the MTU on its own header. Each chunk frame adds 5 more:
     * opcode, a u16 sequence and a u16 offset.
     */
    private static final int ATT_OVERHEAD = 3, CHUNK_HEADER_BYTES = 5;
    private static final UUID SERVICE = UUID.fromString("5add54c0-8a43-4db5-9c5d-39d54b71c2ed");
    private static final ParcelUuid ENGINEERING_SERVICE = new ParcelUuid(SERVICE);
    private static final UUID CONTROL = UUID.fromString("d74b835c-196c-4703-b574-8e0a86f9cf56");
    private static final UUID DATA = UUID.fromString("44c4d528-74fc-4738-b862-452de9a47b56");
    private static final UUID EVENTS = UUID.fromString("aa6d7c69-9288-4b4e-928e-68f679853471");
    /**
     * The standard client characteristic configuration descriptor; writing the enable value to it
     * on EVENTS turns on board notifications.
     */
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Opcodes are the first byte of every command frame. ACK is the first byte of a reply frame
     * arriving on EVENTS.
     */
    private static final int HELLO = 1, BEGIN = 2, CHUNK = 3, COMMIT = 4, ACK = 0x80;
    private static final int PROTOCOL_VERSION = 1;

    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private DeviceDiscovery<BluetoothDevice> discovery;
    /**
     * Only candidates in this set can be connected. It is cleared on every new scan, connect,
     * disconnect, close and scan failure, so a Candidate kept from an earlier scan is refused.
     */
    private final Set<Candidate> engineeringCandidates = new HashSet<>();
    private BluetoothGatt gatt;
    private BluetoothLeScanner scanner;
    private ScanCallback scanCallback;
    private BluetoothGattCharacteristic control, data, events;
    /**
     * At most one command is in flight. A new one is only issued after the previous one is cleared
     * from here.
     */
    private Pending pending;
    private Pattern transferring;
    private byte[] payload;
    /**
     * subscribing stops subscribe from running twice, because both onMtuChanged and mtuDeadline
     * call it.
     */
    private boolean activate, ready, subscribing, closed;
    private final Runnable scanDeadline = this::finishScan;
    private final Runnable connectDeadline = () -> fail("蓝牙连接或服务初始化超时");
    /**
     * If no MTU reply arrives within MTU_MS, subscription goes ahead with the current mtu, which
     * is 23 unless a reply already raised it.
     */
    private final Runnable mtuDeadline = this::subscribe;
    private final Runnable commandDeadline = () -> fail("灯板应答超时");
    /**
     * mtu starts at 23, the default ATT MTU. offset counts payload bytes the board has
     * acknowledged. Sequences run 1..0xFFFF, and boardMaxBytes stays 0 until a hello reply sets
     * it.
     */
    private int mtu = 23, offset, nextSequence = 1, boardMaxBytes;

    public BleBoard(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    boolean supportsBle() { return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE); }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        return manager == null ? null : manager.getAdapter();
    }
    enum ScanAvailability { READY, UNSUPPORTED, OFF, STARTING, UNAVAILABLE, PERMISSION_REQUIRED }

    /**
     * STATE_TURNING_OFF is reported as OFF. A SecurityException from the adapter calls maps to
     * PERMISSION_REQUIRED instead of propagating.
     */
    ScanAvailability scanAvailability() {
        if (!supportsBle()) return ScanAvailability.UNSUPPORTED;
        try {
            BluetoothAdapter adapter = adapter();
            if (adapter == null) return ScanAvailability.UNAVAILABLE;
            switch (adapter.getState()) {
                case BluetoothAdapter.STATE_ON: return ScanAvailability.READY;
                case BluetoothAdapter.STATE_OFF:
                case BluetoothAdapter.STATE_TURNING_OFF:
                    return ScanAvailability.OFF;
                case BluetoothAdapter.STATE_TURNING_ON:
                    return ScanAvailability.STARTING;
                default: return ScanAvailability.UNAVAILABLE;
            }
        } catch (SecurityException denied) {
            return ScanAvailability.PERMISSION_REQUIRED;
        }
    }

    boolean startScan() { return startScan(DeviceDiscovery.Mode.PRODUCTION); }

    boolean startEngineeringScan() {
        // Engineering scans are refused unless the app was built debuggable.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            listener.onError("此版本未启用工程灯板联调");
            return false;
        }
        return startScan(DeviceDiscovery.Mode.ENGINEERING);
    }

    private boolean startScan(DeviceDiscovery.Mode mode) {
        if (closed) return false;
        // A scan cannot start while a gatt link exists; the caller must disconnect first.
        if (gatt != null) {
            listener.onError("请先断开当前蓝牙灯板");
            return false;
        }
        // Stopping first clears scanCallback, so late results from the previous scan fail the
        // identity check in reportDevices.
        stopScan();
        engineeringCandidates.clear();
        discovery = new DeviceDiscovery<>(mode);
        try {
            BluetoothAdapter adapter = adapter();
            scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
            if (scanner == null) {
                listener.onError("蓝牙扫描暂不可用，请检查手机蓝牙后重试");
                return false;
            }
            scanCallback = new ScanCallback() {
                @Override public void onScanResult(int type, ScanResult result) {
                    // The callback itself is passed along so the posted task can tell whether this
                    // scan is still current.
                    main.post(() -> reportDevices(this, Collections.singletonList(result)));
                }
                @Override public void onBatchScanResults(List<ScanResult> results) {
                    // The batch is copied so the posted task works from its own list.
                    List<ScanResult> snapshot = new ArrayList<>(results);
                    main.post(() -> reportDevices(this, snapshot));
                }
                @Override public void onScanFailed(int error) {
                    main.post(() -> {
                        // A failure from a scan that has since been stopped or replaced is
                        // ignored.
                        if (scanCallback != this) return;
                        stopScan();
                        engineeringCandidates.clear();
                        listener.onError("蓝牙扫描失败（" + error + "）");
                    });
                }
            };
            // Engineering scans filter on the service UUID at the scanner. Production scans are
            // unfiltered, leaving matching to DeviceDiscovery.
            List<ScanFilter> filters = mode == DeviceDiscovery.Mode.ENGINEERING
                    ? Collections.singletonList(new ScanFilter.Builder()
                          .setServiceUuid(ENGINEERING_SERVICE).build())
                    : Collections.emptyList();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            scanner.startScan(filters, settings, scanCallback);
            // The scan ends by itself after SCAN_MS through finishScan, unless stopScan removes
            // the deadline first.
            main.postDelayed(scanDeadline, SCAN_MS);
            listener.onStatus(SCANNING_STATUS);
            return true;
        } catch (SecurityException permission) {
            stopScan();
            listener.onError("请允许蓝牙扫描权限");
        } catch (IllegalStateException unavailable) {
            stopScan();
            listener.onError("手机蓝牙暂不可用，请确认已开启后重试");
        }
        return false;
    }

    private void reportDevices(ScanCallback source, List<ScanResult> samples) {
        for (ScanResult result : samples) {
            // This is checked on every result, not once, because a listener callback may stop or
            // restart the scan partway through the loop.
            if (scanCallback != source) return;
            ScanRecord record = result.getScanRecord();
            if (record == null) continue;
            List<ParcelUuid> services = record.getServiceUuids();
            DeviceDiscovery.Found<BluetoothDevice> found = discovery.observe(
                    result.getDevice(), record.getDeviceName(), services != null && services.contains(ENGINEERING_SERVICE));
            // A null return means this sample produces no new report.
            if (found == null) continue;
            Candidate candidate = new Candidate(found);
            if (candidate.isEngineering()) engineeringCandidates.add(candidate);
            listener.onDeviceFound(candidate);
        }
    }
    public void stopScan() {
        main.removeCallbacks(scanDeadline);
        ScanCallback callback = scanCallback;
        BluetoothLeScanner s = scanner;
        // Both fields are cleared before the platform stop call, so tasks already posted by the
        // old callback are dropped.
        scanCallback = null; scanner = null;
        if (callback != null && s != null) {
            try { s.stopScan(callback); } catch (SecurityException | IllegalStateException ignored) {}
        }
    }
    private void finishScan() {
        stopScan();
        // Runs from scanDeadline. The message depends on whether this scan's discovery recorded
        // anything.
        listener.onStatus(discovery.isEmpty() ? "未发现匹配的拼豆灯板" : "搜索结束，请选择灯板");
    }

    void connect(Candidate candidate) {
        if (closed) return;
        // Production boards and candidates not found by the current scan are refused here, before
        // any link is opened.
        if (candidate == null || !candidate.isEngineering()
                || !engineeringCandidates.contains(candidate)) {
            listener.onError("量产灯板协议待确认，当前只支持搜索");
            return;
        }
        stopScan();
        engineeringCandidates.clear();
        // Any earlier gatt is torn down so a single connection exists at a time.
        resetConnection();
        try {
            // autoConnect is false and the LE transport is forced. The shared callback drops
            // events whose gatt is no longer this one.
            gatt = candidate.result.connection().connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) { fail("无法开始连接灯板"); return; }
            // This deadline covers connection, service discovery, MTU, subscription and hello. It
            // is removed only when the hello completes or the link resets.
            main.postDelayed(connectDeadline, CONNECT_MS);
            listener.onStatus("正在连接工程联调灯板…");
        } catch (SecurityException permission) { fail("请允许蓝牙连接权限"); }
    }
    public void disconnect() {
        stopScan();
        engineeringCandidates.clear();
        // Read before resetConnection, which clears pending and would hide an unanswered commit.
        boolean waitingForCommit = isAwaitingCommit();
        resetConnection();
        if (waitingForCommit) listener.onError("蓝牙已断开，工程灯板保存结果待确认");
        else listener.onStatus("蓝牙灯板已断开");
    }
    /**
     * After close, startScan returns false and connect does nothing. resetConnection still reports
     * onReady(false) if a link was open.
     */
    public void close() { closed = true; stopScan(); engineeringCandidates.clear(); resetConnection(); }
    public boolean isReady() { return ready; }

    public void send(Pattern pattern, boolean activate) {
        // Only one transfer at a time: the link must be ready and no command or pattern may be
        // outstanding.
        if (!ready || pending != null || transferring != null) {
            listener.onError(ready ? "灯板正在接收图纸" : "请先连接联调灯板");
            return;
        }
        if (pattern.palette.length > ENGINEERING_MAX_COLORS) {
            listener.onError("旧版工程联调协议最多支持 64 色" );
            return;
        }
        byte[] encoded;
        try { encoded = BoardProtocol.encode(pattern); }
        catch (IOException error) { listener.onError(error.getMessage()); return; }
        // boardMaxBytes is the limit the board reported in its hello ack.
        if (encoded.length > boardMaxBytes) {
            listener.onError("图纸超过灯板允许的大小");
            return;
        }
        transferring = pattern;
        payload = encoded;
        this.activate = activate;
        offset = 0;
        // The last four bytes of the encoded pattern are read as a big-endian int and sent to the
        // board as its checksum.
        int crc = ByteBuffer.wrap(encoded).getInt(encoded.length - 4);
        listener.onProgress(0, encoded.length);
        // The BEGIN body is the total length as a u16, then the crc as a u32. The board must
        // acknowledge it with offset 0.
        issue(BEGIN, ByteBuffer.allocate(6).putShort((short) encoded.length).putInt(crc).array(), 0);
    }

    private void serviceDiscovered(BluetoothGatt source, int status) {
        // Discovery results for a gatt that has since been replaced or reset are ignored.
        if (gatt != source) return;
        BluetoothGattService service = status == BluetoothGatt.GATT_SUCCESS ? source.getService(SERVICE) : null;
        control = service == null ? null : service.getCharacteristic(CONTROL);
        data = service == null ? null : service.getCharacteristic(DATA);
        events = service == null ? null : service.getCharacteristic(EVENTS);
        // The link needs writable control and data characteristics, a notifying events
        // characteristic and its configuration descriptor; anything missing fails the connection.
        if (!supports(control, BluetoothGattCharacteristic.PROPERTY_WRITE)
                || !supports(data, BluetoothGattCharacteristic.PROPERTY_WRITE)
                || !supports(events, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                || events.getDescriptor(CONFIG) == null) {
            fail(context.getString(R.string.board_service_missing, context.getString(R.string.app_name)));
            return;
        }
        try {
            // If the 247-byte request is accepted, onMtuChanged or mtuDeadline continues the
            // setup. If not, subscription starts at once with 23.
            if (source.requestMtu(247)) main.postDelayed(mtuDeadline, MTU_MS);
            else subscribe();
        } catch (SecurityException permission) { fail("蓝牙连接权限已撤销"); }
    }

    private static boolean supports(BluetoothGattCharacteristic item, int property) {
        return item != null && (item.getProperties() & property) != 0;
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt source, int status, int state) {
            main.post(() -> {
                if (gatt != source) return;
                // Any non-success status fails the link, even alongside a connected state.
                if (status != BluetoothGatt.GATT_SUCCESS) fail("蓝牙连接异常（" + status + "）");
                else if (state == BluetoothProfile.STATE_CONNECTED) {
                    try { if (!source.discoverServices()) fail("无法读取灯板服务"); }
                    catch (SecurityException permission) { fail("蓝牙连接权限已撤销"); }
                } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                    fail("灯板连接已断开");
                }
            });
        }
        @Override public void onServicesDiscovered(BluetoothGatt source, int status) {
            main.post(() -> serviceDiscovered(source, status));
        }
        @Override public void onMtuChanged(BluetoothGatt source, int mtu, int status) {
            main.post(() -> {
                if (gatt != source) return;
                // A failed MTU exchange keeps the old mtu, and the value never drops below 23.
                // Subscription proceeds either way.
                if (status == BluetoothGatt.GATT_SUCCESS) BleBoard.this.mtu = Math.max(23, mtu);
                subscribe();
            });
        }
        @Override public void onDescriptorWrite(BluetoothGatt source, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> {
                // Only the configuration descriptor write counts. Its success sends HELLO carrying
                // the protocol version.
                if (gatt != source || !CONFIG.equals(descriptor.getUuid())) return;
                if (status != BluetoothGatt.GATT_SUCCESS) fail("灯板通知订阅失败（" + status + "）");
                else issue(HELLO, new byte[]{PROTOCOL_VERSION}, 0);
            });
        }
        @Override public void onCharacteristicWrite(BluetoothGatt source, BluetoothGattCharacteristic item, int status) {
            main.post(() -> {
                // A write completion counts only if it is for the characteristic the pending
                // command used, data for chunks and control otherwise.
                if (gatt != source || pending == null || !pending.channel.equals(item.getUuid())) return;
                if (status != BluetoothGatt.GATT_SUCCESS) fail("图纸蓝牙写入失败（" + status + "）");
                else { pending.written = true; completePending(); }
            });
        }
        @Override public void onCharacteristicChanged(BluetoothGatt source, BluetoothGattCharacteristic item) {
            // From API 33 the three-argument overload delivers notifications, so this one acts
            // only below 33 to avoid handling a notification twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                byte[] value = item.getValue();
                // The bytes are cloned so the posted task keeps this notification's value.
                if (value != null) postReply(source, item.getUuid(), value.clone());
            }
        }
        @Override public void onCharacteristicChanged(
                BluetoothGatt source, BluetoothGattCharacteristic item, byte[] value) {
            postReply(source, item.getUuid(), value.clone());
        }
    };

    private void subscribe() {
        if (gatt == null || events == null || subscribing) return;
        subscribing = true;
        main.removeCallbacks(mtuDeadline);
        try {
            // Notifications are enabled locally first, then remotely through the descriptor write,
            // which finishes in onDescriptorWrite.
            if (!gatt.setCharacteristicNotification(events, true)) { fail("无法启用灯板通知"); return; }
            BluetoothGattDescriptor descriptor = events.getDescriptor(CONFIG);
            byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            boolean started;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                started = gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS;
            } else {
                started = descriptor.setValue(value) && gatt.writeDescriptor(descriptor);
            }
            if (!started) fail("无法订阅灯板通知");
        } catch (SecurityException permission) { fail("蓝牙连接权限已撤销"); }
    }

    /**
     * Frames are the opcode, a big-endian u16 sequence, then the body. For example, the first
     * HELLO after construction goes out as 01 00 01 01.
     */
    private void issue(int opcode, byte[] body, int expectedOffset) {
        if (gatt == null) return;
        BluetoothGattCharacteristic item = opcode == CHUNK ? data : control;
        int sequence = nextSequence;
        // The sequence wraps from 0xFFFF back to 1, so 0 is never sent.
        nextSequence = sequence == 0xFFFF ? 1 : sequence + 1;
        // pending is set before the write starts so the write and ack callbacks can find it.
        pending = new Pending(opcode, sequence, expectedOffset, item.getUuid());
        byte[] value = ByteBuffer.allocate(3 + body.length)
                .put((byte) opcode).putShort((short) sequence).put(body).array();
        boolean accepted;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                accepted = gatt.writeCharacteristic(item, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                        == BluetoothStatusCodes.SUCCESS;
            } else {
                item.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                accepted = item.setValue(value) && gatt.writeCharacteristic(item);
            }
            // Each accepted write starts the reply timer. Failing to start a write resets the link
            // through reject.
            if (accepted) main.postDelayed(commandDeadline, opcode == COMMIT ? COMMIT_MS : COMMAND_MS);
            else reject("蓝牙写入未能开始");
        } catch (SecurityException permission) { reject("蓝牙连接权限已撤销"); }
    }

    private void postReply(BluetoothGatt source, UUID item, byte[] response) {
        // Notifications from any other characteristic, or for a gatt no longer current, are
        // dropped.
        if (EVENTS.equals(item)) main.post(() -> { if (gatt == source) acceptReply(response); });
    }

    // Ack frame: marker, opcode, sequence (u16), status, argument (u16).
    private void acceptReply(byte[] response) {
        // Frames that are not acks are ignored, and so is anything arriving with no command
        // pending. An ack of the wrong length fails the link.
        if (pending == null || response.length == 0 || (response[0] & 0xFF) != ACK) return;
        if (response.length != 7) { fail("灯板应答格式不匹配"); return; }
        ByteBuffer reply = ByteBuffer.wrap(response);
        reply.get();
        // An ack for another opcode or sequence, such as a late reply to an earlier command, is
        // ignored rather than treated as an error.
        if ((reply.get() & 0xFF) != pending.opcode || (reply.getShort() & 0xFFFF) != pending.sequence) return;
        int status = reply.get() & 0xFF;
        int accepted = reply.getShort() & 0xFFFF;
        // A non-zero board status resets the link. reject never adds the pending-commit note that
        // fail adds.
        if (status != 0) { reject(statusMessage(status)); return; }
        // For HELLO the argument is the board's size limit. For other commands it must equal the
        // offset expected after that command, such as 15 after a first 15-byte chunk.
        if (pending.opcode != HELLO && accepted != pending.expectedOffset) {
            fail("灯板确认的图纸数据长度不匹配");
            return;
        }
        pending.reply = accepted;
        completePending();
    }

    private void completePending() {
        // A command completes only once both its write callback and its matching ack have arrived,
        // in either order.
        if (!pending.written || pending.reply == null) return;
        main.removeCallbacks(commandDeadline);
        Pending completed = pending;
        // pending is cleared before dispatch so sendNext can issue the next command.
        pending = null;
        switch (completed.opcode) {
            case HELLO:
                // A size limit of zero is rejected, because send compares every payload against
                // it.
                if (completed.reply <= 0) {
                    fail("灯板报告的图纸大小上限无效");
                    return;
                }
                boardMaxBytes = completed.reply;
                ready = true;
                main.removeCallbacks(connectDeadline);
                listener.onStatus(context.getString(R.string.board_engineering_connected, context.getString(R.string.app_name)));
                listener.onReady(true);
                break;
            case BEGIN:
            case CHUNK:
                // The board's acknowledged count becomes the next chunk's start offset. The
                // initial 0 from BEGIN produces no progress report.
                offset = completed.reply;
                if (offset > 0) listener.onProgress(offset, payload.length);
                sendNext();
                break;
            case COMMIT:
                Pattern saved = transferring;
                transferring = null;
                payload = null;
                listener.onSaved(saved);
                break;
            default:
                fail("未识别的灯板应答");
        }
    }

    private void sendNext() {
        if (payload == null) return;
        // Once every byte is acknowledged, COMMIT sends the activate flag and expects the board to
        // confirm the full length.
        if (offset == payload.length) {
            issue(COMMIT, new byte[]{(byte) (activate ? 1 : 0)}, offset);
            return;
        }
        // The chunk body is the MTU minus the ATT header, capped at 512, minus the chunk header.
        // At mtu 23 that is 20 - 5 = 15 bytes; at mtu 247 it is 244 - 5 = 239.
        int payloadSize = Math.min(mtu - ATT_OVERHEAD, 512) - CHUNK_HEADER_BYTES;
        // The last chunk carries only what remains. A 100-byte payload at mtu 23 goes out as six
        // 15-byte chunks and one of 10 bytes.
        int length = Math.min(payload.length - offset, payloadSize);
        byte[] chunk = ByteBuffer.allocate(2 + length).putShort((short) offset)
                .put(payload, offset, length).array();
        issue(CHUNK, chunk, offset + length);
    }

    private boolean isAwaitingCommit() {
        return pending != null && pending.opcode == COMMIT;
    }

    private void fail(String message) {
        // Read before resetConnection clears pending. A failure while a commit is unanswered means
        // the board may or may not have saved the pattern.
        boolean waitingForCommit = isAwaitingCommit();
        resetConnection();
        listener.onError(waitingForCommit ? message + "，工程灯板保存结果待确认" : message);
    }
    /**
     * Unlike fail, never adds the pending-commit note.
     */
    private void reject(String message) { resetConnection(); listener.onError(message); }

    private void resetConnection() {
        main.removeCallbacks(connectDeadline);
        main.removeCallbacks(mtuDeadline);
        main.removeCallbacks(commandDeadline);
        BluetoothGatt old = gatt;
        // Clearing gatt first makes every callback still queued for the old connection fail its
        // identity check.
        gatt = null; control = null; data = null; events = null; subscribing = false; pending = null;
        transferring = null; payload = null; mtu = 23; boardMaxBytes = 0;
        ready = false;
        if (old != null) {
            try { old.disconnect(); old.close(); } catch (SecurityException ignored) {}
            // onReady(false) is reported only when a gatt actually existed, so a reset with no
            // link stays silent.
            listener.onReady(false);
        }
    }

    /**
     * Maps the status byte of a non-zero ack to a user message. Unknown codes show their number.
     */
    private static String statusMessage(int status) {
        switch (status) {
            case 1: return "灯板不支持此联调协议或命令";
            case 2: return "灯板存储空间不足";
            case 3: return "灯板忙，请稍后重试";
            case 4: return "图纸传输数据无效";
            case 5: return "灯板图纸校验失败";
            case 6: return "灯板未允许此次操作";
            case 7: return "灯板保存图纸失败";
            default: return "灯板拒绝了请求（" + status + "）";
        }
    }

    /**
     * Candidate wraps one discovery result plus the device info parsed from its advertised name
     * and serial. The connect method checks set membership against these objects.
     */
    static final class Candidate {
        private final DeviceDiscovery.Found<BluetoothDevice> result;
        private final DeviceInfo info;

        private Candidate(DeviceDiscovery.Found<BluetoothDevice> result) {
            this.result = result;
            this.info = DeviceInfo.fromAdvertisement(result.name(), result.serial());
        }

        DeviceInfo info() { return info; }

        String displayName() { return info.advertisedName(); }

        String serial() { return info.serial(); }

        boolean isEngineering() { return result.mode() == DeviceDiscovery.Mode.ENGINEERING; }

        /**
         * The label combines the discovery ordinal and advertised name, and marks engineering
         * boards.
         */
        String listLabel() {
            return result.ordinal() + ". " + result.name()
                    + (isEngineering() ? " · 工程联调" : "");
        }
    }

    /**
     * Pending holds one in-flight command: its opcode, its sequence, the offset its ack must
     * report, and the characteristic it was written to.
     */
    private static final class Pending {
        final int opcode, sequence, expectedOffset;
        final UUID channel;
        boolean written;
        /**
         * reply stays null until a matching ack arrives; written becomes true on the write
         * callback.
         */
        Integer reply;
        Pending(int opcode, int sequence, int expectedOffset, UUID channel) {
            this.opcode = opcode; this.sequence = sequence; this.expectedOffset = expectedOffset; this.channel = channel;
        }
    }
}
