/*
 * Robolectric tests of StartActivity that fake both the tone player and the microphone. Each read
 * fills its range with the volatile mLevel, and every MediaPlayer created is recorded in order.
 * The tests set the level and check the energy text, its background colour and the players created
 * or ended. They also check that media buttons are blocked, and that back, pause/stop and recreate
 * stop the reads and release everything.
 */
package mines.eerock.sphero.buttontest;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.Window;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import mines.eerock.sphero.buttontest.audiobutton.MediaButtonBlocker;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ComponentName blocker = new ComponentName(app, MediaButtonBlocker.class);
	// The microphone: every sample of every block is at mLevel; mReads counts the reads begun
	private volatile short mLevel = 0;
	private final AtomicInteger mReads = new AtomicInteger();
	private final List<MediaPlayer> mPlayers = new ArrayList<>();
	private ActivityController<StartActivity> mController;
	private StartActivity mActivity;

	@Before
	public void setUp() {
		// Every media source reports a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		// Players are listed in creation order, so player(0) is the tone started at launch and
		// later indexes are players made after it.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				mReads.incrementAndGet();
				// Each read fills the whole range asked for and returns its full size, so every
				// read completes a block in one call.
				Arrays.fill(buffer, offset, offset + size, mLevel);
				return size;
			}
		});
	}

	@After
	public void tearDown() {
		// A test that leaves the activity open is closed by a back press, which stops the reads
		// and unblocks media buttons, as backPressCleansUpOnceAndDestroyDoesNothingMore shows.
		if (mActivity != null && !mActivity.isFinishing())
			mActivity.onBackPressed();
	}

	private void launch() {
		mController = Robolectric.buildActivity(StartActivity.class).setup();
		mActivity = mController.get();
	}

	/** Sets the microphone's level, waits until a whole block at it was handled, runs one update. */
	private TextView feed(int level) throws InterruptedException {
		mLevel = (short) level;
		// Two more reads are awaited because the read running when the level changed may still
		// hold the old level. The next read is then a whole block at the new one. The wait is
		// capped at about 5 seconds of 1 ms sleeps.
		int target = mReads.get() + 2;
		for (int i = 0; i < 5000 && mReads.get() < target; i++)
			Thread.sleep(1);
		// The block's result is posted to the main thread, so the looper is idled for it to reach
		// the text view.
		ShadowLooper.idleMainLooper(100, MILLISECONDS);
		return mActivity.findViewById(R.id.textBoxEnergy);
	}

	private int background(TextView text) {
		return ((ColorDrawable) text.getBackground()).getColor();
	}

	private ShadowMediaPlayer player(int index) {
		return Shadows.shadowOf(mPlayers.get(index));
	}

	@Test
	public void launchBlocksMediaButtonsPlaysToneAndReadsMicrophone() throws Exception {
		launch();
		assertTrue(mActivity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(MediaButtonBlocker.isBlocking(app, blocker));
		assertEquals(1, mPlayers.size());
		assertEquals(R.raw.tonebothchannels, player(0).getSourceResId());
		assertEquals(State.STARTED, player(0).getState());
		assertTrue(mPlayers.get(0).isLooping());
		assertEquals(1f, player(0).getLeftVolume(), 0);
		assertEquals(0f, player(0).getRightVolume(), 0);
		// Energy follows the square of the level: 1000 gives 1.0 and 2000 gives 4.0. By that rule
		// 3300 gives about 10.9, just above the threshold of 10.
		assertEquals("1.0", feed(1000).getText().toString());
	}

	@Test
	public void energyDisplayFollowsMicrophone() throws Exception {
		launch();
		assertEquals("1.0", feed(1000).getText().toString());
		TextView text = feed(2000);
		assertEquals("4.0", text.getText().toString());
		assertEquals(app.getColor(R.color.White), background(text));
	}

	@Test
	public void riseAboveTenIsOnePressUntilRearmed() throws Exception {
		launch();
		int blue = app.getColor(R.color.Blue), white = app.getColor(R.color.White);
		// A press shows blue, ends the launch tone and starts a second player.
		assertEquals(blue, background(feed(3300)));
		assertEquals(State.END, player(0).getState());
		assertEquals(State.STARTED, player(1).getState());
		// held above 10: no second press
		assertEquals(white, background(feed(3300)));
		assertEquals(2, mPlayers.size());
		// Falling to 0 rearms the button, so the next rise to 3300 is a new press with a third
		// player.
		assertEquals(white, background(feed(0)));
		assertEquals(blue, background(feed(3300)));
		assertEquals(3, mPlayers.size());
	}

	@Test
	public void blockingAbortsOrderedMediaButtonBroadcast() {
		assertFalse(MediaButtonBlocker.isBlocking(app, blocker));
		launch();
		assertTrue(MediaButtonBlocker.isBlocking(app, blocker));
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
		// While blocking is on, this priority-0 receiver never sees the ordered broadcast.
		filter.setPriority(0);
		app.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter, Context.RECEIVER_EXPORTED);
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON), null);
		ShadowLooper.idleMainLooper();
		assertTrue(received.isEmpty());
		MediaButtonBlocker.setBlocking(app, false);
		assertFalse(MediaButtonBlocker.isBlocking(app, blocker));
	}

	@Test
	public void backPressCleansUpOnceAndDestroyDoesNothingMore() throws Exception {
		launch();
		// a press is still pending when back is pressed
		mLevel = 3300;
		// The loop waits until the button has registered a press, so that one is still pending
		// when back is pressed.
		for (int i = 0; i < 5000 && !mActivity.mButton.isButtonPressed(); i++)
			Thread.sleep(1);
		mActivity.onBackPressed();
		assertTrue(mActivity.isFinishing());
		assertFalse(MediaButtonBlocker.isBlocking(app, blocker));
		assertEquals(State.END, player(0).getState());
		// An unchanged read count after 20 ms shows the reader thread has stopped.
		int reads = mReads.get();
		Thread.sleep(20);
		assertEquals(reads, mReads.get());
		// Destroying after the back press must end no other player and create none.
		mController.pause().stop().destroy();
		ShadowLooper.idleMainLooper(200, MILLISECONDS);
		assertEquals(State.END, player(0).getState());
		assertEquals(1, mPlayers.size());
	}

	@Test
	public void homeAndRotationStopEverythingAndResumeStartsAgain() throws Exception {
		launch();
		// Pausing and stopping, as when going home, unblocks media buttons, ends the tone and
		// stops the reads.
		mController.pause().stop();
		assertFalse(MediaButtonBlocker.isBlocking(app, blocker));
		assertEquals(State.END, player(0).getState());
		int reads = mReads.get();
		Thread.sleep(20);
		assertEquals(reads, mReads.get());
		// Restarting and resuming starts a second tone and blocks media buttons again.
		mController.restart().resume();
		assertTrue(MediaButtonBlocker.isBlocking(app, blocker));
		assertEquals(State.STARTED, player(1).getState());
		assertEquals("1.0", feed(1000).getText().toString());
		// Recreating ends the second tone and starts a third, keeps media buttons blocked, and
		// reads resume.
		mActivity = mController.recreate().get();
		assertEquals(State.END, player(1).getState());
		assertEquals(3, mPlayers.size());
		assertTrue(MediaButtonBlocker.isBlocking(app, blocker));
		assertEquals("4.0", feed(2000).getText().toString());
	}
}
