/*
 * Stand-in for the app's two servers (api.wearhub.example and dev.api-host.example), for tests and
 * the start command only. No canned answers: everything it returns comes from what was sent to it.
 *
 * MaiPackage: the "damai" header of a .MAI watch package, read as ReqInstallApp reads it
 * (little-endian): magic "damai" at 0, check u32 at 5, uuid (40 bytes) at 10, app_id u32 at 50,
 * device_type u16 at 54, version u32 at 58, name (15 bytes) at 62, app_type u8 at 81.
 */
package com.valdatec.watch.stubs.server;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class MaiPackage {

    static final int HEADER_SIZE = 82;

    public final File file;
    public final String uuid;
    public final int appId;
    public final int deviceType;
    public final int version;
    public final String name;
    public final int appType;

    private MaiPackage(File file, ByteBuffer b) {
        this.file = file;
        this.uuid = text(b, 10, 40);
        this.appId = b.getInt(50);
        this.deviceType = b.getShort(54);
        this.version = b.getInt(58);
        this.name = text(b, 62, 15);
        this.appType = b.get(81);
    }

    /** The package's header, or null when the file is too short or has no "damai" magic. */
    static MaiPackage read(File file) {
        byte[] head = new byte[HEADER_SIZE];
        RandomAccessFile in = null;
        try {
            in = new RandomAccessFile(file, "r");
            if (in.length() < HEADER_SIZE) {
                return null;
            }
            in.readFully(head);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
                // nothing to do
            }
        }
        if (!"damai".equals(new String(head, 0, 5, StandardCharsets.UTF_8))) {
            return null;
        }
        return new MaiPackage(file, ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN));
    }

    /**
     * Builds package bytes in that layout: the header, then body (for example the watch image).
     * check is left 0: nothing in the app reads it.
     */
    public static byte[] build(int appId, int version, String name, int appType, int deviceType,
                               String uuid, byte[] body) {
        byte[] b = body == null ? new byte[0] : body;
        ByteBuffer buf = ByteBuffer.allocate(HEADER_SIZE + b.length).order(ByteOrder.LITTLE_ENDIAN);
        buf.put("damai".getBytes(StandardCharsets.UTF_8));
        putText(buf, 10, uuid, 40);
        buf.putInt(50, appId);
        buf.putShort(54, (short) deviceType);
        buf.putInt(58, version);
        putText(buf, 62, name, 15);
        buf.put(81, (byte) appType);
        buf.position(HEADER_SIZE);
        buf.put(b);
        return buf.array();
    }

    /**
     * java MaiPackage FILE APP_ID VERSION NAME [APP_TYPE]: writes a package (APP_TYPE 1 a face, 2 an
     * app, the default) with a body of a few install rounds, e.g. for the start command.
     */
    public static void main(String[] args) throws IOException {
        File file = new File(args[0]).getAbsoluteFile();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), build(Integer.decode(args[1]), Integer.parseInt(args[2]), args[3],
                args.length > 4 ? Integer.parseInt(args[4]) : 2, 1, "uuid-" + Integer.decode(args[1]), new byte[600]));
    }

    private static String text(ByteBuffer b, int off, int len) {
        byte[] d = new byte[len];
        for (int i = 0; i < len; i++) {
            d[i] = b.get(off + i);
        }
        int end = len;
        while (end > 0 && (d[end - 1] == 0 || d[end - 1] == ' ')) {
            end--;
        }
        return new String(d, 0, end, StandardCharsets.UTF_8);
    }

    private static void putText(ByteBuffer buf, int off, String s, int len) {
        byte[] d = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < len && i < d.length; i++) {
            buf.put(off + i, d[i]);
        }
    }
}
