/*
 * Contract a board protocol implements. send transfers one CreationPattern and reports progress
 * through TransferObserver, and every operation answers with a Reply. The batch and clear hooks
 * have defaults that confirm or reject without touching the device.
 */
package com.brasavel.app;

import java.io.IOException;
import java.util.Objects;

/** 灯板设备协议的适配接口。 */
interface DeviceProtocolAdapter {

    enum Outcome { CONFIRMED, INTEGRITY_CONFIRMED, REJECTED, UNKNOWN }

    interface TransferObserver {
        void bytesTransferred(int completed, int total);
        void waitingForStorage();
    }

    final class Reply {
        final Outcome outcome;
        final String detail;

        /**
         * Private, so replies are built only through the four factories.
         */
        private Reply(Outcome outcome, String detail) {
            this.outcome = outcome;
            // detail is never null; confirmed uses an empty string.
            this.detail = Objects.requireNonNull(detail);
        }

        static Reply confirmed() { return new Reply(Outcome.CONFIRMED, ""); }

        static Reply integrityConfirmed() {
            // Differs from CONFIRMED: the integrity check passed, but the device has not confirmed
            // that it stored the pattern.
            return new Reply(Outcome.INTEGRITY_CONFIRMED, "完整性校验通过，设备存储结果未确认");
        }
        static Reply rejected(String detail) { return new Reply(Outcome.REJECTED, detail); }
        static Reply unknown(String detail) { return new Reply(Outcome.UNKNOWN, detail); }
    }

    /** 设备是否已可发送。 */
    boolean isReady();

    /** 是否为模拟设备。 */
    boolean isSimulation();

    /** 是否支持覆盖同名图纸；默认不支持。 */
    default boolean supportsOverwrite() { return false; }

    /** 发送前检查图纸；默认不做检查。 */
    default void validate(CreationPattern pattern) throws IOException { }

    /** 发送一张图纸，并通过 observer 报告进度。 */
    Reply send(CreationPattern pattern, TransferObserver observer) throws IOException;

    /** 开始一批发送；默认直接确认。 */
    default Reply beginBatch(int patternCount) throws IOException {
        return Reply.confirmed();
    }

    /** 清空设备的创作图纸库；默认拒绝。 */
    default Reply clearCreationLibrary() throws IOException {
        // Returns a rejection rather than throwing, so callers always get a Reply.
        return Reply.rejected("当前协议不支持清空创作图纸库");
    }

    /** 结束一批发送；默认直接确认。 */
    default Reply finishBatch() throws IOException {
        return Reply.confirmed();
    }
}
