/*
 * Stand-in for an engineering light board, for runs under Robolectric's Bluetooth shadows; it is no
 * real board. It advertises "beadfun-" plus six characters with the engineering service, offers the
 * control, data and events characteristics on connect, and answers every HELLO, BEGIN, CHUNK and
 * COMMIT frame that BleBoard writes with the ack computed from what was sent: HELLO's argument is
 * MAX_BYTES, BEGIN's is 0, CHUNK's the new received length, and COMMIT's the full length once the
 * received bytes decode through BoardProtocol with the CRC that BEGIN announced.
 */
package com.brasavel.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class StubBoard {
    static final int MAX_BYTES = BoardProtocol.MAX_PATTERN_BYTES;
    private static final UUID SERVICE = UUID.fromString("5add54c0-8a43-4db5-9c5d-39d54b71c2ed");
    private static final UUID CONTROL = UUID.fromString("d74b835c-196c-4703-b574-8e0a86f9cf56");
    private static final UUID DATA = UUID.fromString("44c4d528-74fc-4738-b862-452de9a47b56");
    private static final UUID EVENTS = UUID.fromString("aa6d7c69-9288-4b4e-928e-68f679853471");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int HELLO = 1, BEGIN = 2, CHUNK = 3, COMMIT = 4, ACK = 0x80;
    private static final int OK = 0, UNSUPPORTED = 1, INVALID = 4, CHECKSUM = 5;

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private int length = -1, crc;
    /** The pattern the board stored on its last COMMIT, and whether it was to be shown. */
    Pattern stored;
    boolean active;

    /** Puts the board's advertisement in the adapter's scanner so that the next scan finds it. */
    static StubBoard advertise(BluetoothAdapter adapter, String name) {
        StubBoard board = new StubBoard();
        BluetoothDevice device = adapter.getRemoteDevice("0C:0F:0B:0A:0D:01");
        shadowOf(device).setGattConnectionInterceptor(board::connected);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        record.put((byte) 17).put((byte) 0x07).putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        record.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0));
        return board;
    }

    private void connected(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE, writable = BluetoothGattCharacteristic.PERMISSION_WRITE;
        service.addCharacteristic(new BluetoothGattCharacteristic(CONTROL, write, writable));
        service.addCharacteristic(new BluetoothGattCharacteristic(DATA, write, writable));
        BluetoothGattCharacteristic events = new BluetoothGattCharacteristic(EVENTS,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        events.addDescriptor(new BluetoothGattDescriptor(CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(events);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(events);
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt source, int status, int state) {
                app.onConnectionStateChange(source, status, state);
            }
            @Override public void onServicesDiscovered(BluetoothGatt source, int status) { app.onServicesDiscovered(source, status); }
            @Override public void onMtuChanged(BluetoothGatt source, int mtu, int status) { app.onMtuChanged(source, mtu, status); }
            @Override public void onDescriptorWrite(BluetoothGatt source, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(source, descriptor, status);
            }
            @Override public void onCharacteristicWrite(BluetoothGatt source, BluetoothGattCharacteristic item, int status) {
                byte[] ack = answer(item.getValue());
                app.onCharacteristicWrite(source, item, status);
                app.onCharacteristicChanged(source, events, ack);
            }
        });
        app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private byte[] answer(byte[] frame) {
        ByteBuffer in = ByteBuffer.wrap(frame);
        int opcode = in.get() & 0xFF, sequence = in.getShort() & 0xFFFF, status = OK, argument = 0;
        switch (opcode) {
            case HELLO:
                argument = MAX_BYTES;
                if (in.remaining() != 1 || in.get() != 1) status = UNSUPPORTED;
                break;
            case BEGIN:
                received.reset();
                length = in.getShort() & 0xFFFF;
                crc = in.getInt();
                if (length > MAX_BYTES) status = INVALID;
                break;
            case CHUNK:
                int offset = in.getShort() & 0xFFFF;
                if (length < 0 || offset != received.size() || offset + in.remaining() > length) status = INVALID;
                else received.write(frame, in.position(), in.remaining());
                argument = received.size();
                break;
            case COMMIT:
                byte[] bytes = received.toByteArray();
                argument = bytes.length;
                try {
                    if (bytes.length != length || ByteBuffer.wrap(bytes).getInt(bytes.length - 4) != crc) throw new IOException();
                    stored = BoardProtocol.decode(bytes);
                    active = in.get() == 1;
                } catch (IOException | IndexOutOfBoundsException invalid) {
                    status = CHECKSUM;
                }
                length = -1;
                break;
            default:
                status = UNSUPPORTED;
        }
        return ByteBuffer.allocate(7).put((byte) ACK).put((byte) opcode).putShort((short) sequence)
                .put((byte) status).putShort((short) argument).array();
    }
}
