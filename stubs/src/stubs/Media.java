package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stands in for the media the backend and the public hosts serve: pictures (generated images,
 * news and Wikimedia photos, avatars), speech audio (the brief's audio) and video files
 * (generated videos, loop covers). Each is derived from a seed text, so the same request always
 * gets the same bytes.
 */
final class Media {
    private Media() {}

    /** A PNG of the given size: a two-colour gradient whose colours come from the seed. */
    static byte[] png(int width, int height, String seed) {
        int h = seed.hashCode();
        int[] a = {(h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff};
        int[] b = {255 - a[1], 255 - a[2], 255 - a[0]};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                double t = (x + y) / (double) (width + height);
                for (int c = 0; c < 3; c++) raw.write((int) (a[c] + (b[c] - a[c]) * t));
            }
        }
        try {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
                raw.writeTo(d);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteBuffer ihdr = ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2)
                .put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(out, "IHDR", ihdr.array());
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }

    /** A 16 kHz mono PCM WAV: one short tone per word of the text, pitch from the word. */
    static byte[] wav(String text) {
        String[] words = text.trim().isEmpty() ? new String[] {"."} : text.trim().split("\\s+");
        int rate = 16000;
        int perWord = rate / 8;
        ByteBuffer pcm = ByteBuffer.allocate(words.length * perWord * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (String w : words) {
            double freq = 180 + Math.floorMod(w.hashCode(), 220);
            for (int i = 0; i < perWord; i++) {
                double envelope = Math.sin(Math.PI * i / perWord);
                pcm.putShort((short) (Math.sin(2 * Math.PI * freq * i / rate) * 9000 * envelope));
            }
        }
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.capacity())
            .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
            .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.capacity()).put(pcm.array());
        return wav.array();
    }

    /**
     * An MP4 container head (ftyp) followed by seed-derived payload in an mdat box: enough for
     * downloads, caching and Range reads; it holds no decodable frames.
     */
    static byte[] mp4(String seed) {
        byte[] payload = new byte[64 * 1024];
        new java.util.Random(seed.hashCode()).nextBytes(payload);
        ByteBuffer b = ByteBuffer.allocate(24 + 8 + payload.length);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200)
            .put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(8 + payload.length).put("mdat".getBytes(StandardCharsets.US_ASCII)).put(payload);
        return b.array();
    }

    /** Seconds of audio in a PCM16 WAV (0 when the header is not one). */
    static double wavSeconds(byte[] data) {
        if (data.length < 44 || !new String(data, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) return 0;
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = b.getInt(28);
        return byteRate <= 0 ? 0 : (data.length - 44) / (double) byteRate;
    }

    /** The loudest sample of a PCM16 WAV body, for the silence check. */
    static int wavPeak(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        for (int i = 44; i + 1 < data.length; i += 2) peak = Math.max(peak, Math.abs(b.getShort(i)));
        return peak;
    }
}
