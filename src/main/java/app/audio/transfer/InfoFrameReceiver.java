/*
 * Two-stage parser for device information frames. processPiChunk rebuilds PI frames from
 * fragmented hex text with its own pendingPi buffer, and passes every complete frame it finds to
 * processFfAaChunk rather than returning it. processFfAaChunk drops the 10-byte header text,
 * splits on FF AA, and checks each piece's length and checksum. Accepted pieces, with FF AA put
 * back, go to updateVersionInfo on the activity given to the constructor, not on this instance.
 * Both buffers are instance fields, so chunks must be fed to one receiver in the order they were
 * read.
 */
package app.audio.transfer;

import com.ixdazo.hms_2716.InfoActivity;

/**
 * FF AA 信息帧接收处理器，继承 {@link InfoActivity}。
 * 从 PI 帧中拆出 FF AA 信息帧，校验后转发给
 * InfoActivity 的 updateVersionInfo(byte[]) 进行业务处理。
 */
public class InfoFrameReceiver extends InfoActivity {

    /**
     * Receives every accepted FF AA frame through updateVersionInfo.
     */
    public InfoActivity activity;
    /** info 帧片段缓冲 */
    public String pendingFfAa = "";
    /** PI 帧片段缓冲 */
    public String pendingPi = "";

    public InfoFrameReceiver(InfoActivity activity){
        this.activity = activity;
    }

    /**
     * 处理 PI 帧（50 49 开头）：
     * 1. 缓冲区为空时按 50 49 分割新到达的 hex 数据，否则先拼接到缓冲区再分割
     * 2. 按第 7、8 字节计算帧长，查找完整帧
     * 3. 将找到的完整帧传入 processFfAaChunk() 提取信息数据
     * 4. 未集齐的片段追加到缓冲区等待下次拼包
     *
     * @param hexData hex 字符串（字节间以空格分隔）
     */
    public void processPiChunk(String hexData) {
        String[] piParts;
        if (pendingPi.equals("")) {
            piParts = hexData.split("50 49");
            if (piParts.length > 2) {
                // The loop keeps going after a complete frame, so one chunk can deliver several
                // frames.
                for (int i = 1; i < piParts.length; i++) {
                    byte[] subFrame = AudioUtils.hexToBytes(piParts[i]);
                    if (subFrame.length >= 10) {
                        // Same length rule as the assembler: bytes 6 and 7 of the remainder are
                        // read little-endian, with signed-byte corrections, plus 8. For example,
                        // 0x06, 0x00 needs a 14-byte remainder.
                        int payloadSize = subFrame[6] + subFrame[7] * 256 + 8;
                        if (subFrame[6] < 0) {
                            payloadSize += 256;
                        }
                        if (subFrame[7] < 0) {
                            payloadSize += 65536;
                        }
                        if (payloadSize == subFrame.length) {
                            piParts[i] = "50 49" + piParts[i];
                            // The bytes round trip gives uppercase text with three characters per
                            // byte, which the fixed 30-character cut in processFfAaChunk depends
                            // on.
                            processFfAaChunk(AudioUtils.toHexString(AudioUtils.hexToBytes(piParts[i])));
                            // Clearing here also drops incomplete pieces stored earlier in this
                            // same loop.
                            pendingPi = "";
                        } else {
                            pendingPi = pendingPi + "50 49" + piParts[i];
                        }
                    } else {
                        pendingPi = pendingPi + "50 49" + piParts[i];
                    }
                }
            } else if (piParts.length == 2) {
                byte[] subFrame = AudioUtils.hexToBytes(piParts[1]);
                if (subFrame.length >= 10) {
                    int payloadSize = subFrame[6] + subFrame[7] * 256 + 8;
                    if (subFrame[6] < 0) {
                        payloadSize += 256;
                    }
                    if (subFrame[7] < 0) {
                        payloadSize += 65536;
                    }
                    if (payloadSize == subFrame.length) {
                        piParts[1] = "50 49" + piParts[1];
                        processFfAaChunk(AudioUtils.toHexString(AudioUtils.hexToBytes(piParts[1])));
                    } else {
                        pendingPi = pendingPi + "50 49" + piParts[1];
                    }
                } else {
                    pendingPi = pendingPi + "50 49" + piParts[1];
                }
            } else if (piParts.length == 1) {
                // Text with no prefix is kept behind a prefix so later data can complete it.
                pendingPi = pendingPi + "50 49" + piParts[0];
            } else {
                // Only input made entirely of prefixes splits to an empty array.
                pendingPi = pendingPi + "50 49";
            }
        } else {
            // If no piece completes, pendingPi keeps everything received so far and grows with
            // each call.
            pendingPi = pendingPi + " " + hexData;
            piParts = pendingPi.split("50 49");
            // Starting at 0 covers the empty piece before the buffer's leading prefix, which has
            // too few bytes to match.
            for (int i = 0; i < piParts.length; i++) {
                byte[] subFrame = AudioUtils.hexToBytes(piParts[i]);
                if (subFrame.length >= 10) {
                    int payloadSize = subFrame[6] + subFrame[7] * 256 + 8;
                    if (subFrame[6] < 0) {
                        payloadSize += 256;
                    }
                    if (subFrame[7] < 0) {
                        payloadSize += 65536;
                    }
                    if (payloadSize == subFrame.length) {
                        piParts[i] = "50 49" + piParts[i];
                        processFfAaChunk(AudioUtils.toHexString(AudioUtils.hexToBytes(piParts[i])));
                        // 本帧之后未集齐的片段留在缓冲区
                        pendingPi = AudioUtils.partsAfter(piParts, i, "50 49");
                    }
                }
            }
        }
    }

    /**
     * 处理 FF AA 信息帧：
     * 跳过前 30 个字符（10 个字节的 hex 文本）后按 FF AA 分割。
     * 帧长为前两字节之和，末字节为前面所有字节的校验和。
     * 校验通过后连同 FF AA 前缀转换为字节数组交给 activity.updateVersionInfo；
     * 否则追加到缓冲区等待拼包。
     *
     * @param hexStr 来自 processPiChunk() 的 PI 帧 hex 字符串
     */
    public void processFfAaChunk(String hexStr) {
        // Ten bytes at three characters each ("XX ") cover the 50 49 prefix and the next eight
        // header bytes. Frames from processPiChunk have at least 12 bytes, so the text is at least
        // 36 characters long.
        String headerStripped = hexStr.substring(30);
        String[] ffAaParts;
        if (pendingFfAa.equals("")) {
            ffAaParts = headerStripped.split("FF AA");
            if (ffAaParts.length > 2) {
                for (int i = 1; i < ffAaParts.length; i++) {
                    byte[] subFrame = AudioUtils.hexToBytes(ffAaParts[i]);
                    if (subFrame.length >= 4) {
                        // The two length bytes are added as signed values, for example 0x05 + 0x03
                        // = 8. The remainder after FF AA, checksum byte included, must then be
                        // exactly 8 bytes.
                        int length = subFrame[0] + subFrame[1];
                        if (length != subFrame.length) {
                            pendingFfAa = pendingFfAa + "FF AA" + ffAaParts[i];
                        } else {
                            // The byte sum wraps modulo 256 and excludes the FF AA prefix removed
                            // by the split. For 04 00 01 05, the sum 4 + 0 + 1 = 5 matches the
                            // last byte, and the length 4 + 0 = 4 also holds.
                            byte sum = 0;
                            for (int j = 0; j < subFrame.length - 1; j++) {
                                sum += subFrame[j];
                            }
                            if (sum == subFrame[subFrame.length - 1]) {
                                ffAaParts[i] = "FF AA" + ffAaParts[i];
                                byte[] frame = AudioUtils.hexToBytes(ffAaParts[i]);
                                activity.updateVersionInfo(frame);
                                // A successful frame clears the buffer, including pieces kept
                                // earlier in this loop.
                                pendingFfAa = "";
                            } else {
                                pendingFfAa = pendingFfAa + "FF AA" + ffAaParts[i];
                            }
                        }
                    } else {
                        pendingFfAa = pendingFfAa + "FF AA" + ffAaParts[i];
                    }
                }
            } else if (ffAaParts.length == 2) {
                byte[] subFrame = AudioUtils.hexToBytes(ffAaParts[1]);
                if (subFrame.length >= 4) {
                    int length = subFrame[0] + subFrame[1];
                    if (length != subFrame.length) {
                        pendingFfAa = pendingFfAa + "FF AA" + ffAaParts[1];
                    } else {
                        byte sum = 0;
                        for (int j = 0; j < subFrame.length - 1; j++) {
                            sum += subFrame[j];
                        }
                        if (sum == subFrame[subFrame.length - 1]) {
                            ffAaParts[1] = "FF AA" + ffAaParts[1];
                            byte[] frame = AudioUtils.hexToBytes(ffAaParts[1]);
                            activity.updateVersionInfo(frame);
                        } else {
                            pendingFfAa = pendingFfAa + "FF AA" + ffAaParts[1];
                        }
                    }
                } else {
                    pendingFfAa = pendingFfAa + "FF AA" + ffAaParts[1];
                }
            } else if (ffAaParts.length == 1) {
                // Unlike the PI stage, text with no FF AA marker is kept without adding a prefix.
                pendingFfAa = pendingFfAa + ffAaParts[0];
            }
        } else {
            // No separator is needed because the stored text and the new text both come from
            // spaced hex that ends with a space.
            pendingFfAa = pendingFfAa + headerStripped;
            ffAaParts = pendingFfAa.split("FF AA");
            for (int i = 0; i < ffAaParts.length; i++) {
                byte[] subFrame = AudioUtils.hexToBytes(ffAaParts[i]);
                // Every piece is summed here. Pieces shorter than 4 bytes still fail the length
                // test before any indexing, and an empty piece sums nothing.
                byte sum = 0;
                for (int j = 0; j < subFrame.length - 1; j++) {
                    sum += subFrame[j];
                }
                if (subFrame.length >= 4
                        && subFrame[0] + subFrame[1] == subFrame.length
                        && sum == subFrame[subFrame.length - 1]) {
                    ffAaParts[i] = "FF AA" + ffAaParts[i];
                    byte[] frame = AudioUtils.hexToBytes(ffAaParts[i]);
                    activity.updateVersionInfo(frame);
                    // Keeps only the text after the accepted frame, and a later match in this loop
                    // replaces it again.
                    pendingFfAa = AudioUtils.partsAfter(ffAaParts, i, "FF AA");
                }
            }
        }
    }
}
