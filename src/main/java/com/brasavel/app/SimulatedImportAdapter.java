/*
 * Simulates a device for pattern import by running the real outbound protocol adapter over an
 * in-process loopback transport instead of a serial port. The loopback parses each written chunk
 * into frames, checks one pattern transfer (header, color table, sequenced pixel frames, end frame
 * with checksum) and replies with an integrity result or a clear acknowledgement. Only when the
 * link reports INTEGRITY_CONFIRMED does send append the pattern to a local library capped at 20
 * entries. A clear frame empties that library through a callback, and library access is
 * synchronized on the adapter because both send and the loopback's write path touch it.
 */
package com.brasavel.app;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * 模拟连接复用真实的出站状态机，只把串口字节接到一个本地收信程序，因此不会绕过校验或伪造设备成功。
 */
final class SimulatedImportAdapter implements DeviceProtocolAdapter {
    /**
     * Insertion-ordered library: oldest pattern at the head, newest at the tail.
     */
    private final Deque<CreationPattern> library = new ArrayDeque<>();
    private final LatestDeviceProtocolAdapter link;

    /**
     * stepMillis is the sleep before each received frame is handled; zero skips sleeping and
     * negative values are rejected.
     */
    SimulatedImportAdapter(int stepMillis) {
        if (stepMillis < 0) {
            throw new IllegalArgumentException("stepMillis");
        }
        // The loopback gets clearLocalLibrary as its clear callback, and its running sum omits
        // each pixel frame's leading sequence byte, consistent with the EXCLUDE_SEQUENCE mode
        // given here.
        link = LatestDeviceProtocolAdapter.forSimulation(
                new Loopback(stepMillis, this::clearLocalLibrary),
                CreationEncoder.ChecksumMode.EXCLUDE_SEQUENCE, 2_000L);
    }

    SimulatedImportAdapter() {
        this(35);
    }

    public boolean isSimulation() {
        return true;
    }

    public boolean isReady() {
        return link.isReady();
    }

    public boolean supportsOverwrite() {
        return link.supportsOverwrite();
    }

    public void validate(CreationPattern pattern) {
        link.validate(pattern);
    }

    public Reply clearCreationLibrary() {
        return link.clearCreationLibrary();
    }

    private synchronized void clearLocalLibrary() {
        library.clear();
    }

    /**
     * Any reply other than INTEGRITY_CONFIRMED is returned unchanged and stores nothing; on
     * success a fresh confirmed reply is returned instead of the link's.
     */
    public Reply send(CreationPattern pattern, TransferObserver observer) {
        Reply reply = link.send(pattern, observer);
        if (reply.outcome != Outcome.INTEGRITY_CONFIRMED) {
            return reply;
        }
        synchronized (this) {
            // 本地图纸库最多保留 20 个，满了先移除最早的
            if (library.size() == 20) {
                library.removeFirst();
            }
            library.addLast(pattern);
        }
        return Reply.confirmed();
    }

    /**
     * Returns a copy taken under the lock, oldest name first.
     */
    synchronized List<String> storedNamesForTest() {
        List<String> names = new ArrayList<>(library.size());
        for (CreationPattern pattern : library) {
            names.add(pattern.name);
        }
        return names;
    }

    /**
     * Receiving end of the simulated link; the counters below describe the transfer in progress
     * and are reset by each header frame.
     */
    private static final class Loopback implements SerialTransport {
        private final int stepMillis;
        private final Runnable onClear;
        private final SerialFrameCodec.Parser inbound = new SerialFrameCodec.Parser();
        private Listener listener;
        private volatile boolean open = true;
        private int expectedColors;
        private int expectedPixels;
        private int colors;
        private int pixels;
        private int sequence;
        private long sum;
        private boolean valid;

        Loopback(int stepMillis, Runnable onClear) {
            this.stepMillis = stepMillis;
            this.onClear = onClear;
        }

        public boolean isOpen() {
            return open;
        }

        /**
         * Chunks longer than 73 bytes are rejected by write.
         */
        public int maxWriteBytes() {
            return 73;
        }

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        /**
         * Repeated calls do nothing; the parser is reset so a half-received frame is dropped.
         */
        public void close() {
            if (!open) {
                return;
            }
            open = false;
            inbound.reset();
            listener.onDisconnected();
        }

        /**
         * The parser buffers partial frames across writes, so one chunk can yield zero or several
         * frames; an exception from accept abandons the rest of that chunk.
         */
        public void write(byte[] chunk) throws IOException {
            if (!open || chunk.length == 0 || chunk.length > maxWriteBytes()) {
                throw new IOException("模拟连接写入不可用");
            }
            for (SerialFrameCodec.Frame frame : inbound.feed(chunk)) {
                pause();
                accept(frame);
            }
        }

        /**
         * Restores the interrupt flag and reports the interruption as an IOException so the sender
         * sees a transport failure.
         */
        private void pause() throws IOException {
            if (stepMillis == 0) {
                return;
            }
            try {
                Thread.sleep(stepMillis);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                throw new IOException("模拟传输中断", error);
            }
        }

        private void accept(SerialFrameCodec.Frame frame) throws IOException {
            if (frame.source() != 0) {
                throw new IOException("模拟接收端不识别数据源");
            }
            byte[] data = frame.payload();
            switch (frame.id()) {
                // 图纸基础信息
                case CreationEncoder.BASIC_INFO -> {
                    if (data.length != 71) {
                        throw new IOException("模拟图纸基础信息长度无效");
                    }
                    // The pixel count is byte 66 times byte 67, so 20 and 30 give 600; the
                    // checksum starts from all 71 header bytes.
                    expectedColors = data[68] & 255;
                    expectedPixels = (data[66] & 255) * (data[67] & 255);
                    sequence = colors = pixels = 0;
                    sum = sum(data, 0);
                    // Only this branch can set valid to true; a zero color or pixel count fails
                    // the whole transfer.
                    valid = expectedColors > 0 && expectedPixels > 0;
                }
                // 颜色表，每种颜色 12 字节
                case CreationEncoder.PALETTE -> {
                    // Color frames must precede any pixel data and hold whole 12-byte entries, at
                    // most 84 per frame; &= keeps an earlier failure.
                    valid &= pixels == 0 && data.length > 0
                            && data.length % 12 == 0
                            && data.length <= 1008;
                    colors += data.length / 12;
                    sum += sum(data, 0);
                }
                // 像素数据，首字节为序号
                case CreationEncoder.PIXELS -> {
                    // Pixel frames require the full color table and a sequence byte equal to the
                    // counter, which wraps from 255 to 0, so the 257th frame must carry 0.
                    valid &= colors == expectedColors && data.length > 1
                            && (data[0] & 255) == sequence;
                    sequence = sequence + 1 & 255;
                    pixels += data.length - 1;
                    sum += sum(data, 1);
                }
                // 结束帧，携带小端校验和，回复完整性结果
                case CreationEncoder.CHECKSUM -> {
                    // The length check runs before littleEndian32, so a short payload never reads
                    // past its end; bytes 01 02 00 00 decode to 513.
                    boolean complete = valid
                            && colors == expectedColors
                            && pixels == expectedPixels
                            && data.length == 4
                            && littleEndian32(data) == sum;
                    // Cleared so a second end frame without a new header reports failure.
                    valid = false;
                    reply(CreationEncoder.ACK, new byte[] {(byte) (complete ? 1 : 0)});
                }
                // 清空图纸库
                case DeviceSettingsCodec.CLEAR_CREATIONS -> {
                    // A clear request must carry no payload and is acknowledged with the same ID
                    // and an empty payload.
                    if (data.length != 0) {
                        throw new IOException("模拟清空请求无效");
                    }
                    onClear.run();
                    reply(DeviceSettingsCodec.CLEAR_CREATIONS, data);
                }
                default -> throw new IOException("模拟接收端不识别业务 ID");
            }
        }

        /**
         * The reply is delivered in two pieces, first byte then the rest, so the listener must
         * reassemble frames across callbacks.
         */
        private void reply(int id, byte[] data) {
            byte[] frame = SerialFrameCodec.encode(0, id, data);
            listener.onBytes(Arrays.copyOfRange(frame, 0, 1));
            listener.onBytes(Arrays.copyOfRange(frame, 1, frame.length));
        }

        /**
         * Adds bytes as unsigned values from start onward.
         */
        private static long sum(byte[] bytes, int start) {
            long total = 0;
            for (int i = start; i < bytes.length; i++) {
                total += bytes[i] & 255;
            }
            return total;
        }

        private static long littleEndian32(byte[] bytes) {
            long value = 0;
            for (int i = 0; i < 4; i++) {
                value |= (long) (bytes[i] & 255) << (i * 8);
            }
            return value;
        }
    }
}
