/*
 * Writes a ten-second mono 16-bit PCM WAV tone into the server's imported-audio directory unless a
 * file of the expected size already exists, then returns a local HTTP URL for it on the port
 * server.start() returns, along with its duration in seconds.
 */
package io.github.gartarix.tingyu;

import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class PlaybackTestTone {
    static JSObject prepare(LocalAudioServer server) throws Exception {
        File dir = server.importedAudioDirectory();
        File file = new File(dir, "imported-tingyu-playback-test.wav");
        // 22,050 samples per second for 10 seconds gives 220,500 samples; at 2 bytes per sample
        // that is 44,100 bytes per second and 441,000 data bytes.
        int samples = 22050 * 10;
        int byteRate = 22050 * 2;
        int dataSize = samples * 2;
        // Only the length is compared, 441,044 bytes including the 44-byte header, so a file of
        // that size is reused whatever its contents.
        if (file.length() != 44L + dataSize) {
            ByteBuffer wav = ByteBuffer.allocate(44 + dataSize)
                .order(ByteOrder.LITTLE_ENDIAN);
            // RIFF size is the file length minus 8; the fmt chunk gives 16 bytes of format, PCM
            // format 1, one channel, the sample rate, byte rate, a 2-byte block and 16 bits per
            // sample.
            wav.put(new byte[]{'R', 'I', 'F', 'F'})
                .putInt(36 + dataSize)
                .put(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '})
                .putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(22050).putInt(byteRate).putShort((short) 2)
                .putShort((short) 16)
                .put(new byte[]{'d', 'a', 't', 'a'}).putInt(dataSize);
            for (int i = 0; i < samples; i++) {
                // Ramps the amplitude linearly over the first and last 2,205 samples, a tenth of a
                // second at each end.
                double fade = Math.min(1, Math.min(i / 2205.0, (samples - i) / 2205.0));
                // i·880π/22050 equals 2π·440·i/22050, a 440 Hz sine with a peak of 1,800.
                double value = Math.sin(i * 880 * Math.PI / 22050.0) * 1800 * fade;
                wav.putShort((short) value);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(wav.array());
            }
        }
        return new JSObject()
            .put("url", "http://127.0.0.1:" + server.start()
                + "/audio/" + file.getName())
            .put("duration", 10);
    }
}
