/*
 * Rebuilds complete PI frames from hex text that arrives in fragments, and keeps leftover text in
 * the static pending buffer between calls. The remainder after a 50 49 prefix counts as a complete
 * frame when its byte count equals bytes 6 and 7 read little-endian plus 8. assemble returns the
 * first such frame as spaced uppercase hex with the prefix put back. Text after that frame stays
 * in pending for a later assemble("") call. Because pending is static, every caller shares one
 * buffer.
 */
package app.audio.transfer;

/**
 * 帧缓冲拼装器。
 * 将分包到达的帧重新拼合后再解析。
 *
 * 使用方式：将每次收到的 hex 字符串追加到 pending 缓冲区，
 *            当缓冲区中积累到完整的 PI 指令后方进行解析。
 */
public class FrameAssembler {

    /** 指令前缀 "PI"（0x50 0x49） */
    private static final String PI_PREFIX = "50 49";
    /** 帧缓冲区：保存跨次读取的残余数据 */
    public static String pending = "";

    /**
     * 接收一次 hex 数据，将其追加到缓冲区并尝试拼装完整帧。
     *
     * @param hexData 本次读取的 hex 字符串（含空格分隔）
     * @return 拼装成功的完整帧 hex 字符串（含 PI 前缀），未集齐则返回 null；
     *         其后的帧仍在 pending 中，可以 assemble("") 继续取出
     */
    public static String assemble(String hexData) {
        String[] parts;
        if (pending.equals("")) {
            // Splitting removes each prefix. Text before the first prefix lands in parts[0], which
            // the loop below skips.
            parts = hexData.split(PI_PREFIX);
            if (parts.length > 2) {
                for (int i = 1; i < parts.length; i++) {
                    byte[] subFrame = AudioUtils.hexToBytes(parts[i]);
                    if (subFrame.length >= 10) {
                        // Bytes 0x0C, 0x00 give 12 + 0 + 8 = 20, so the remainder must be exactly
                        // 20 bytes. The corrections undo Java's signed bytes: 0xF0 reads as -16
                        // and +256 gives 240, and 0x80 in byte 7 adds -32768, which +65536 turns
                        // into 32768.
                        int payloadSize = subFrame[6] + subFrame[7] * 256 + 8;
                        if (subFrame[6] < 0) {
                            payloadSize += 256;
                        }
                        if (subFrame[7] < 0) {
                            payloadSize += 65536;
                        }
                        if (payloadSize == subFrame.length) {
                            parts[i] = PI_PREFIX + parts[i];
                            byte[] full = AudioUtils.hexToBytes(parts[i]);
                            // 本帧之后的片段留在缓冲区，由调用方继续取出
                            pending = AudioUtils.partsAfter(parts, i, PI_PREFIX);
                            return AudioUtils.toHexString(full);
                        } else {
                            // An incomplete piece is stored with its prefix, and the loop goes on
                            // to the next piece.
                            pending = pending + PI_PREFIX + parts[i];
                        }
                    } else {
                        pending = pending + PI_PREFIX + parts[i];
                    }
                }
            } else if (parts.length == 2) {
                byte[] subFrame = AudioUtils.hexToBytes(parts[1]);
                if (subFrame.length >= 10) {
                    int payloadSize = subFrame[6] + subFrame[7] * 256 + 8;
                    if (subFrame[6] < 0) {
                        payloadSize += 256;
                    }
                    if (subFrame[7] < 0) {
                        payloadSize += 65536;
                    }
                    if (payloadSize == subFrame.length) {
                        parts[1] = PI_PREFIX + parts[1];
                        return AudioUtils.toHexString(AudioUtils.hexToBytes(parts[1]));
                    } else {
                        pending = pending + PI_PREFIX + parts[1];
                    }
                } else {
                    pending = pending + PI_PREFIX + parts[1];
                }
            } else if (parts.length == 1) {
                pending = pending + PI_PREFIX + parts[0];
            } else {
                // Input made only of prefixes, for example exactly "50 49", splits to an empty
                // array, so a single prefix is kept.
                pending = pending + PI_PREFIX;
            }
        } else {
            // The space keeps the last byte of pending apart from the new data's first byte.
            pending = pending + " " + hexData;
            parts = pending.split(PI_PREFIX);
            // This loop starts at 0 because pending begins with a prefix, so parts[0] is normally
            // empty, has fewer than 10 bytes and is skipped.
            for (int i = 0; i < parts.length; i++) {
                byte[] subFrame = AudioUtils.hexToBytes(parts[i]);
                if (subFrame.length >= 10) {
                    int payloadSize = subFrame[6] + subFrame[7] * 256 + 8;
                    if (subFrame[6] < 0) {
                        payloadSize += 256;
                    }
                    if (subFrame[7] < 0) {
                        payloadSize += 65536;
                    }
                    if (payloadSize == subFrame.length) {
                        parts[i] = PI_PREFIX + parts[i];
                        byte[] full = AudioUtils.hexToBytes(parts[i]);
                        pending = AudioUtils.partsAfter(parts, i, PI_PREFIX);
                        return AudioUtils.toHexString(full);
                    }
                }
            }
        }
        return null;
    }
}
