/*
 * Checks that a negative result from a microphone read reaches onReadError with the same code and
 * that no block is handed on.
 */
package mines.eerock.sphero.buttontest.audiobutton;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.media.AudioRecord;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest {

	@Test
	public void failedReadReachesOnReadError() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				// Every read returns a negative code, so the first read ends the reading loop.
				return AudioRecord.ERROR_DEAD_OBJECT;
			}
		});
		final BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
		AudioReader reader = new AudioReader(RuntimeEnvironment.getApplication());
		reader.startReader(8000, 256, new AudioReader.Listener() {
			public void onReadComplete(short[] buffer) {
				fail("a failed read handed on a block");
			}
			public void onReadError(int error) {
				errors.add(error);
			}
		});
		// The error comes from the reader thread, so the poll waits up to 5 seconds for it.
		assertEquals(Integer.valueOf(AudioRecord.ERROR_DEAD_OBJECT), errors.poll(5, SECONDS));
		// stopReader joins the thread that has already ended and releases the recorder.
		reader.stopReader();
	}
}
