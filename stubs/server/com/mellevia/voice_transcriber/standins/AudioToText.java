package com.mellevia.voice_transcriber.standins;

/**
 * Stands for the speech recogniser behind both ASR stand-ins (shared by {@link WebSocketAsrStandIn} and
 * {@link SocketIoAsrStandIn}). No served package recognises speech, so the "transcript" is derived from the
 * audio itself: 16 kHz mono 16-bit little-endian PCM is cut into sentences of 0.5 s (16000 bytes); sentence n
 * reads {@code 第n段音量R。} with R the RMS loudness of its samples ({@code 第n段静音。} when R < 30). Every 0.1 s
 * (3200 bytes) inside a sentence a partial result of that sentence so far (same words, no "。") is reported.
 * As with a streaming recogniser, a sentence is reported finished only when audio after it arrives, or at
 * {@link #finish()}, which reports what is left (a full or a shorter sentence): exactly one finished sentence
 * follows the end of the stream. Times are milliseconds of audio.
 */
final class AudioToText {
    static final int BYTES_PER_MS = 32;          // 16000 samples/s * 2 bytes
    static final int SENTENCE_BYTES = 16000;     // 0.5 s
    static final int PARTIAL_BYTES = 3200;       // 0.1 s

    /** Receives the results, in order. */
    interface Sink {
        void partial(String text, long beginMs, long endMs);

        void sentence(String text, long beginMs, long endMs);
    }

    private final Sink sink;
    private final byte[] current = new byte[SENTENCE_BYTES];
    private int filled;          // bytes of the current sentence
    private long total;          // bytes received so far
    private int sentences;       // sentences reported so far

    AudioToText(Sink sink) { this.sink = sink; }

    synchronized void feed(byte[] pcm) {
        int off = 0;
        while (off < pcm.length) {
            if (filled == SENTENCE_BYTES) emitSentence();   // audio after a full sentence: it has ended
            int nextMark = Math.min(SENTENCE_BYTES, (filled / PARTIAL_BYTES + 1) * PARTIAL_BYTES);
            int n = Math.min(nextMark - filled, pcm.length - off);
            System.arraycopy(pcm, off, current, filled, n);
            filled += n;
            total += n;
            off += n;
            if (filled % PARTIAL_BYTES == 0) sink.partial(words(sentences + 1, filled), beginMs(), total / BYTES_PER_MS);
        }
    }

    /** End of the audio: what is left (if any) as the last sentence. */
    synchronized void finish() {
        if (filled > 0) emitSentence();
    }

    synchronized long millis() { return total / BYTES_PER_MS; }

    synchronized int sentences() { return sentences; }

    private long beginMs() { return (total - filled) / BYTES_PER_MS; }

    private void emitSentence() {
        long begin = beginMs();
        String text = words(++sentences, filled) + "。";
        filled = 0;
        sink.sentence(text, begin, total / BYTES_PER_MS);
    }

    private String words(int n, int len) {
        long rms = rms(current, len);
        return rms < 30 ? "第" + n + "段静音" : "第" + n + "段音量" + rms;
    }

    static long rms(byte[] pcm, int len) {
        int samples = len / 2;
        if (samples == 0) return 0;
        double sum = 0;
        for (int i = 0; i + 1 < len; i += 2) {
            int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (double) s * s;
        }
        return Math.round(Math.sqrt(sum / samples));
    }
}
