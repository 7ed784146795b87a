/*
 * Reads the whole stream into memory in 8 KB chunks and decodes it as UTF-8, throwing IOException
 * for a null stream or for input larger than MAX_BYTES.
 */
package io.github.gartarix.tingyu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Reads an imported script as UTF-8, bounded to MAX_BYTES. */
public final class NativeTextDocument {
    public static final int MAX_BYTES = 1024 * 1024;

    private NativeTextDocument() {}

    public static String read(InputStream raw) throws IOException {
        if (raw == null) throw new IOException("无法读取所选文件");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int read; (read = raw.read(chunk)) != -1;) {
            // Checked before writing, so exactly 1,048,576 bytes is accepted while one more byte
            // fails, and no oversized data is buffered.
            if (output.size() + read > MAX_BYTES) {
                throw new IOException("音源脚本不能超过 1 MB");
            }
            output.write(chunk, 0, read);
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }
}
