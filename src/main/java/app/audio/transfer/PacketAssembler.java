package app.audio.transfer;

import com.ixdazo.hms_2716.MainActivity;

public class PacketAssembler extends MainActivity {

    public String pendingFFAA = "";
    public String pending5049 = "";
    public MainActivity host;

    public PacketAssembler(MainActivity activity) {
        this.host = activity;
    }

    public void parseSegments(String hexData) {
        if (pending5049.equals("")) {
            String[] parts = hexData.split("50 49");

            if (parts.length > 2) {
                for (int i = 1; i < parts.length; ++i) {
                    byte[] bytes = AudioUtils.hexToBytes(parts[i]);
                    if (bytes.length >= 10) {
                        int length = (bytes[6] + (bytes[7] * 256)) + 8;
                        if (bytes[6] < 0) length += 256;
                        if (bytes[7] < 0) length += 65536;
                        if (length != bytes.length) {
                            pending5049 += "50 49" + parts[i];
                        } else {
                            parts[i] = "50 49" + parts[i];
                            parseFfAaSegments(AudioUtils.toHexString(AudioUtils.hexToBytes(parts[i])));
                            pending5049 = "";
                        }
                    } else {
                        pending5049 += "50 49" + parts[i];
                    }
                }
            } else if (parts.length == 2) {
                byte[] bytes = AudioUtils.hexToBytes(parts[1]);
                if (bytes.length >= 10) {
                    int length = (bytes[6] + (bytes[7] * 256)) + 8;
                    if (bytes[6] < 0) length += 256;
                    if (bytes[7] < 0) length += 65536;
                    if (length != bytes.length) {
                        pending5049 += "50 49" + parts[1];
                    } else {
                        parts[1] = "50 49" + parts[1];
                        parseFfAaSegments(AudioUtils.toHexString(AudioUtils.hexToBytes(parts[1])));
                    }
                } else {
                    pending5049 += "50 49" + parts[1];
                }
            } else if (parts.length == 1) {
                pending5049 += "50 49" + parts[0];
            } else {
                pending5049 += "50 49";
            }
        } else {
            pending5049 += " " + hexData;
            String[] parts = pending5049.split("50 49");

            for (int i = 0; i < parts.length; ++i) {
                byte[] bytes = AudioUtils.hexToBytes(parts[i]);
                if (bytes.length >= 10) {
                    int length = (bytes[6] + (bytes[7] * 256)) + 8;
                    if (bytes[6] < 0) length += 256;
                    if (bytes[7] < 0) length += 65536;
                    if (length == bytes.length) {
                        parts[i] = "50 49" + parts[i];
                        parseFfAaSegments(AudioUtils.toHexString(AudioUtils.hexToBytes(parts[i])));
                        // 本帧之后未集齐的片段留在缓冲区
                        pending5049 = AudioUtils.partsAfter(parts, i, "50 49");
                    }
                }
            }
        }
    }

    public void parseFfAaSegments(String hexData) {

        String stripped = hexData.substring(30);
        if (pendingFFAA.equals("")) {
            String[] parts = stripped.split("FF AA");

            if (parts.length > 2) {
                for (int i = 1; i < parts.length; ++i) {
                    byte[] bytes = AudioUtils.hexToBytes(parts[i]);

                    if (bytes.length >= 4) {
                        if (bytes[0] + bytes[1] != bytes.length) {
                            pendingFFAA += "FF AA" + parts[i];
                        } else {
                            byte checksum = 0;

                            for (int j = 0; j < bytes.length - 1; ++j) {
                                checksum += bytes[j];
                            }

                            if (checksum == bytes[bytes.length - 1]) {
                                parts[i] = "FF AA" + parts[i];
                                host.onDataReceived(AudioUtils.hexToBytes(parts[i]));
                                pendingFFAA = "";
                            } else {
                                pendingFFAA += "FF AA" + parts[i];
                            }
                        }
                    } else {
                        pendingFFAA += "FF AA" + parts[i];
                    }
                }
            } else if (parts.length == 2) {
                byte[] bytes = AudioUtils.hexToBytes(parts[1]);

                if (bytes.length >= 4) {
                    if (bytes[0] + bytes[1] != bytes.length) {
                        pendingFFAA += "FF AA" + parts[1];
                    } else {
                        byte checksum = 0;

                        for (int i = 0; i < bytes.length - 1; ++i) {
                            checksum += bytes[i];
                        }

                        if (checksum == bytes[bytes.length - 1]) {
                            parts[1] = "FF AA" + parts[1];
                            host.onDataReceived(AudioUtils.hexToBytes(parts[1]));
                        } else {
                            pendingFFAA += "FF AA" + parts[1];
                        }
                    }
                } else {
                    pendingFFAA += "FF AA" + parts[1];
                }
            } else if (parts.length == 1) {
                pendingFFAA += parts[0];
            }
        } else {
            pendingFFAA += stripped;
            String[] parts = pendingFFAA.split("FF AA");

            for (int i = 0; i < parts.length; ++i) {
                byte[] bytes = AudioUtils.hexToBytes(parts[i]);
                byte checksum = 0;

                for (int j = 0; j < bytes.length - 1; ++j) {
                    checksum += bytes[j];
                }

                if (bytes.length >= 4
                        && bytes[0] + bytes[1] == bytes.length
                        && checksum == bytes[bytes.length - 1]) {
                    parts[i] = "FF AA" + parts[i];
                    host.onDataReceived(AudioUtils.hexToBytes(parts[i]));
                    pendingFFAA = AudioUtils.partsAfter(parts, i, "FF AA");
                }
            }
        }
    }
}
