/*
 * Callers push PCM chunks through write, which queues copies on a thread-safe queue. read hands
 * one chunk per call to the AudioListener base.
 */
package com.dorsara.libstream;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

class AudioListenerPcm extends AudioListener {
  private Queue<byte[]> mAudioIn = new ConcurrentLinkedQueue<>();


  AudioListenerPcm(final StreamBuffer inputBuffer, AudioEncoder audioEncoder, Streamer.Listener listener, Streamer.AudioCallback audioCallback) {
    super(inputBuffer, audioEncoder, listener, audioCallback);
  }

  @Override
  protected int read(byte[] audioBuffer) throws InterruptedException {
    byte[] next = mAudioIn.poll();
    // When the queue is empty or the chunk is too large, read sleeps 100 ms and reports 0 bytes.
    // An oversized chunk has already been polled, so it is dropped.
    if (next == null || audioBuffer.length < next.length) {
        TimeUnit.MILLISECONDS.sleep(100);
        return 0;
    }
    System.arraycopy(next, 0, audioBuffer, 0, next.length);
    return next.length;
  }

  void write(byte[] audio) {
    mAudioIn.add(Arrays.copyOf(audio, audio.length));
  }
}
