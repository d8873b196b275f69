/*
 * Drives a simulated device session that sends encoded creation patterns or a clear request and
 * waits for one matching reply. The calling thread writes each frame in chunks sized by the
 * transport, arms the expected reply id just before the last chunk, then waits on responseLock.
 * Transport callbacks feed incoming bytes to a parser under the same lock and publish the first
 * matching frame's result. A timeout, write failure, interruption or a rejection by the device
 * closes the session, after which isReady stays false.
 */
package com.brasavel.app;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/** Simulated device session that writes creation frames and waits for the matching device reply. */
final class LatestDeviceProtocolAdapter implements DeviceProtocolAdapter {
    private final SerialTransport transport;
    private final CreationEncoder.ChecksumMode checksumMode;
    private final long timeoutMillis;
    private final SerialFrameCodec.Parser parser = new SerialFrameCodec.Parser();
    private final Object responseLock = new Object();
    private final byte[] clearRequest = DeviceSettingsCodec.clearCreations();
    /**
     * Result of the current exchange, null until a matching frame arrives; guarded by responseLock
     * together with expectedId and the parser.
     */
    private Integer response;
    /**
     * -1 marks that no exchange is in progress.
     */
    private int expectedId = -1;
    /**
     * Volatile so isReady can read it without the lock; it is only ever set to true, so the
     * adapter cannot be reused after a disconnect or a failed exchange.
     */
    private volatile boolean disconnected;

    private LatestDeviceProtocolAdapter(SerialTransport transport,
            CreationEncoder.ChecksumMode checksumMode, long timeoutMillis) {
        if (timeoutMillis < 1) throw new IllegalArgumentException("timeoutMillis");
        this.transport = Objects.requireNonNull(transport);
        this.checksumMode = Objects.requireNonNull(checksumMode);
        this.timeoutMillis = timeoutMillis;
        transport.setListener(new SerialTransport.Listener() {
            @Override public void onBytes(byte[] bytes) { receive(bytes); }

            @Override
            public void onDisconnected() {
                // Waking the waiter lets waitForReply return at once instead of running out its
                // timeout.
                synchronized (responseLock) {
                    disconnected = true;
                    parser.reset();
                    responseLock.notifyAll();
                }
            }
        });
    }

    /** Creates an adapter for a simulated connection. */
    static LatestDeviceProtocolAdapter forSimulation(SerialTransport transport,
            CreationEncoder.ChecksumMode checksumMode, long timeoutMillis) {
        return new LatestDeviceProtocolAdapter(transport, checksumMode, timeoutMillis);
    }

    @Override public boolean isSimulation() { return true; }
    @Override public boolean isReady() { return !disconnected && transport.isOpen(); }
    @Override public boolean supportsOverwrite() { return true; }

    @Override
    public void validate(CreationPattern pattern) {
        // Runs the same encoding as send, so a pattern that send would reject throws
        // IllegalArgumentException here.
        frames(pattern);
    }

    private List<byte[]> frames(CreationPattern pattern) {
        return CreationEncoder.frames(pattern, checksumMode,
                CreationEncoder.ColorCodes.LOCAL_SAMPLE_CODES);
    }

    /**
     * The synchronized public methods keep a second exchange from starting while one is still
     * waiting for its reply.
     */
    @Override
    public synchronized Reply clearCreationLibrary() {
        if (!isReady()) return Reply.rejected("模拟连接已断开，尚未发送清空请求");
        return exchange(Collections.singletonList(clearRequest),
                DeviceSettingsCodec.CLEAR_CREATIONS, null);
    }

    @Override
    public synchronized Reply send(CreationPattern pattern, TransferObserver observer) {
        if (!isReady()) return Reply.rejected("模拟连接已断开，尚未发送当前图纸");
        final List<byte[]> frames;
        try {
            frames = frames(pattern);
        } catch (IllegalArgumentException invalid) {
            return Reply.rejected(invalid.getMessage());
        }
        return exchange(frames, CreationEncoder.ACK, Objects.requireNonNull(observer));
    }

    private Reply exchange(List<byte[]> requestFrames, int expectedResponseId,
            TransferObserver observer) {
        // Each frame is split into writes no longer than this limit; with a limit of 20, a 50-byte
        // frame goes out as 20, 20 and 10 bytes.
        int chunkSize = transport.maxWriteBytes();
        if (chunkSize < 1) return Reply.rejected("连接未提供有效的写入长度");
        int totalBytes = 0;
        for (byte[] frame : requestFrames) totalBytes += frame.length;
        int writtenBytes = 0;
        try {
            for (int frameIndex = 0; frameIndex < requestFrames.size(); frameIndex++) {
                byte[] frame = requestFrames.get(frameIndex);
                for (int offset = 0; offset < frame.length; ) {
                    int length = Math.min(chunkSize, frame.length - offset);
                    // Arm the reply wait just before the final chunk goes out.
                    if (frameIndex == requestFrames.size() - 1
                            && offset + length == frame.length) {
                        // Arming resets the parser and clears any old result. Doing it before the
                        // write means a reply that arrives while write is still running is already
                        // matched.
                        arm(expectedResponseId);
                    }
                    transport.write(Arrays.copyOfRange(frame, offset, offset + length));
                    writtenBytes += length;
                    offset += length;
                    if (observer != null) observer.bytesTransferred(writtenBytes, totalBytes);
                }
            }
            if (observer != null) observer.waitingForStorage();
            Integer result = waitForReply();
            if (result == null) {
                return indeterminate(expectedResponseId,
                        "未收到匹配的设备应答");
            }
            // For a clear request, receive stores a result only when the echo matches, so a
            // non-null result is the whole confirmation.
            if (expectedResponseId == DeviceSettingsCodec.CLEAR_CREATIONS) {
                return Reply.confirmed();
            }
            // For patterns only status 0x01 counts as stored; any other value closes the session
            // and appears in the rejection text as two hex digits, for example 0x03.
            if (result == 0x01) return Reply.integrityConfirmed();
            closeSession();
            return Reply.rejected(String.format(Locale.ROOT,
                    "设备报告图纸不完整（0x%02X），请先确认设备当前状态", result));
        } catch (IOException writeFailure) {
            return indeterminate(expectedResponseId, "连接写入中断");
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return indeterminate(expectedResponseId, "本地等待已中断");
        }
    }

    private void arm(int id) {
        synchronized (responseLock) {
            parser.reset();
            expectedId = id;
            response = null;
        }
    }

    private void receive(byte[] bytes) {
        synchronized (responseLock) {
            if (disconnected) return;
            for (SerialFrameCodec.Frame frame : parser.feed(bytes)) {
                if (response != null || frame.source() != 0x00
                        || frame.id() != expectedId) {
                    continue;
                }
                // Only the first frame with source 0x00 and the expected id is considered. A clear
                // reply counts only as an exact echo of the request, and a pattern reply only when
                // its payload is one byte, whose value readAck supplies.
                if (expectedId == DeviceSettingsCodec.CLEAR_CREATIONS
                        && DeviceSettingsCodec.matchesEcho(clearRequest, frame)) {
                    response = 0x01;
                } else if (expectedId == CreationEncoder.ACK
                        && frame.payload().length == 1) {
                    response = CreationEncoder.readAck(frame);
                }
            }
            if (response != null) responseLock.notifyAll();
        }
    }

    private Integer waitForReply() throws InterruptedException {
        // The deadline is fixed before waiting, and the loop recomputes the remaining time after
        // each wake, so early or spurious wakeups do not stretch the wait beyond timeoutMillis.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        synchronized (responseLock) {
            while (response == null && !disconnected) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) break;
                TimeUnit.NANOSECONDS.timedWait(responseLock, remaining);
            }
            // Clearing the expected id under the lock makes receive ignore replies that arrive
            // after the wait ended.
            expectedId = -1;
            return response;
        }
    }

    /** The device state is unknown after a failed exchange, so the session is closed. */
    private Reply indeterminate(int commandId, String reason) {
        // The message names which result is unconfirmed, the clear request or the current pattern,
        // based on the command id.
        closeSession();
        return Reply.unknown(reason + (commandId == DeviceSettingsCodec.CLEAR_CREATIONS
                ? "，清空结果待确认" : "，当前图纸结果待确认"));
    }

    private void closeSession() {
        synchronized (responseLock) {
            disconnected = true;
            expectedId = -1;
            parser.reset();
            responseLock.notifyAll();
        }
        // The transport is closed after responseLock is released, so the lock is not held during
        // that call.
        transport.close();
    }
}
