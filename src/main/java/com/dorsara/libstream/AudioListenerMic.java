/*
 * Feeds microphone audio into the AudioListener pipeline through an AudioRecord. startRecording
 * must run before read, and release frees the recorder before the base class cleanup.
 */
package com.dorsara.libstream;

import android.media.AudioRecord;

class AudioListenerMic extends AudioListener {
  private AudioRecord mAudioRecord;
  private int mAudioSource;


  AudioListenerMic(final StreamBuffer inputBuffer, int audioSource, AudioEncoder audioEncoder, Streamer.Listener listener, Streamer.AudioCallback audioCallback) {
    super(inputBuffer, audioEncoder, listener, audioCallback);
    mAudioSource = audioSource;
  }


  void startRecording(int sampleRate, int channelConfig, int audioFormat, int minBufSize) throws Exception {
    // The buffer is four times the given minimum size. A recorder that fails to initialize, for
    // example on an unavailable source, raises an exception instead of starting.
    mAudioRecord = new AudioRecord(mAudioSource, sampleRate, channelConfig, audioFormat, minBufSize * 4);

    if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
      throw new Exception();
    }
    mAudioRecord.startRecording();
  }

  @Override
  protected int read(byte[] audioBuffer) {
    return mAudioRecord.read(audioBuffer, 0, audioBuffer.length);
  }

  @Override
  protected void release() {
    if (mAudioRecord != null) {
      mAudioRecord.release();
      mAudioRecord = null;
    }
    super.release();
  }
}
