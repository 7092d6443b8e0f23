/*
 * Reads 16-bit mono audio from the microphone on a background thread and hands it to a Listener in
 * blocks of a fixed number of samples. startReader creates the AudioRecord and thread and sets the
 * volatile mRunning flag. readAudio loops on that flag. stopReader clears the flag, waits for the
 * thread, then stops and releases the recorder. The same short array is passed in every
 * onReadComplete call and is refilled afterwards, so a listener that keeps samples must copy them.
 */
package mines.eerock.sphero.buttontest.audiobutton;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Reads 16-bit mono PCM from the microphone on a thread of its own and
 * hands each full block of samples to a Listener.
 */
public class AudioReader {
	
	/**
	 * Receives the blocks read from the microphone, on the reader's thread
	 */
	public interface Listener {
		void onReadComplete(short[] buffer);
		void onReadError(int error);
	}
	
	private AudioRecord mRecord;
	private Thread mThread;
	private volatile boolean mRunning = false;
	
	public AudioReader(Context context) {
	}
	
	/**
	 * Starts reading the microphone
	 * @param rate The sample rate in Hz
	 * @param blockSize The number of samples handed on in each block
	 * @param listener Gets each full block, or the error code of a failed start or read
	 */
	public void startReader(int rate, final int blockSize, final Listener listener) {
		
		// The buffer is sized in bytes and each 16-bit sample takes two, so it holds at least one
		// whole block: a blockSize of 256 needs at least 512 bytes, even if the platform minimum
		// is smaller.
		int bufferSize = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), blockSize * 2);
		final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		mRecord = record;
		mRunning = true;
		mThread = new Thread(new Runnable() {
			public void run() {
				readAudio(record, blockSize, listener);
			}
		}, "AudioReader");
		mThread.start();
	}
	
	private void readAudio(AudioRecord record, int blockSize, Listener listener) {
		
		// A failure inside startRecording is swallowed here; the state check after it decides
		// whether reading goes on.
		try {
			record.startRecording();
		} catch (IllegalStateException e) {
			// the recorder was not initialised, e.g. without the microphone permission
		}
		// If the recorder is not recording, the listener gets ERROR_INVALID_OPERATION and the
		// thread ends without reading.
		if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			listener.onReadError(AudioRecord.ERROR_INVALID_OPERATION);
			return;
		}
		
		short[] buffer = new short[blockSize];
		while (mRunning) {
			int filled = 0;
			// A read can return fewer samples than asked for, so reads are repeated at offset
			// filled until the block is full. For example, with 256 samples, a read of 100 is
			// followed by a read of 156 at offset 100.
			while (mRunning && filled < blockSize) {
				int read = record.read(buffer, filled, blockSize - filled);
				if (read < 0) {
					listener.onReadError(read);
					return;
				}
				filled += read;
			}
			// A block cut short by stopReader is dropped rather than handed on.
			if (mRunning)
				listener.onReadComplete(buffer);
		}
	}
	
	/**
	 * Ends the reading thread and releases the microphone
	 */
	public void stopReader() {
		
		mRunning = false;
		if (mThread != null) {
			try {
				// Joining first means the reader thread has finished with the recorder before it
				// is stopped and released below.
				mThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mThread = null;
		}
		if (mRecord != null) {
			// stop is only called on a recorder that initialised; release and clearing the field
			// happen either way.
			if (mRecord.getState() == AudioRecord.STATE_INITIALIZED)
				mRecord.stop();
			mRecord.release();
			mRecord = null;
		}
	}
}
