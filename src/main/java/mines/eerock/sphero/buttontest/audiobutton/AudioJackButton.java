package mines.eerock.sphero.buttontest.audiobutton;

import android.app.Activity;
import android.media.MediaPlayer;

import mines.eerock.sphero.buttontest.R;

public class AudioJackButton {
	
	
	/***********************
	 * AUDIO JACK BUTTON 
	 ***********************/
	
	// The Audio Reader object that will be used to read data from the microphone
	private AudioReader mRecorder;
	private static final int SPECTRUM_SIZE = 256;
	private static final int MIC_SAMPLE_RATE = 8000;
	short[] mMicBuffer = new short[SPECTRUM_SIZE];
	protected double mAvgEnergy = 0;
	protected boolean mIsButtonPressed = false;
	
	private MediaPlayer mPlayer;
	
	private static final int BUTTON_PRESS_THRESHOLD = 10;
	
	/**
	 * Getter method to get the current value of the average energy coming from the mic
	 * @return The average microphone energy
	 */
	public double getAvgEnergy() {
		return mAvgEnergy;
	}
	
	
	protected boolean mJustClicked = false;
	/**
	 * Called when the audio reader has data to share
	 * @param buffer The samples read from the microphone
	 */
	private void receiveAudio(final short[] buffer) {
		
		double totEnergy = 0;
		// We synchronize around mMicBuffer since it will be accessed by multiple threads
		synchronized (mMicBuffer) {
			
			for (int i = 0; i < buffer.length; i++){
				// Scaling by .001 before squaring keeps the sums small. A full-scale sample of
				// 32767 adds about 32.8² ≈ 1073.
				totEnergy += buffer[i] * .001 * buffer[i] * .001;
			}
			
			
		} // end synchronized
		// This divides by SPECTRUM_SIZE, not buffer.length. For example, 256 samples all at 3300
		// give 3.3² ≈ 10.9, which is above the threshold of 10 and counts as a press.
		mAvgEnergy = totEnergy / SPECTRUM_SIZE;
		
		if (mAvgEnergy > BUTTON_PRESS_THRESHOLD){
			// A press is reported once per rise above the threshold. mJustClicked clears only
			// after a reading at or below 10.
			if (mJustClicked == false){
				mIsButtonPressed = true;
				mJustClicked = true;
				mPlayer.stop();
			}
		}
		else
			mJustClicked = false;
		
	} // end receiveAudio 
	
	
	public void startButtonListener(Activity act){
		
		mIsButtonPressed = false; // We are starting to listen from a clean slate
		
		MediaPlayer stoppedPlayer = mPlayer; // the player a press stopped, if any
		mPlayer = MediaPlayer.create(act.getApplicationContext(), R.raw.tonebothchannels);
		mPlayer.setLooping(true);
		mPlayer.setVolume(1, 0); // creates a sound just in the left ear to activate headphone jack
		mPlayer.start();
		if (stoppedPlayer != null)
			stoppedPlayer.release();
		
	}
	
	public void setupButton(Activity act){
		
		mRecorder = new AudioReader(act);
		mRecorder.startReader(MIC_SAMPLE_RATE, SPECTRUM_SIZE, new AudioReader.Listener() {
			
			public final void onReadComplete(short[] buffer) {
				// While a press is pending, reads are skipped, so mAvgEnergy keeps its last value
				// until startButtonListener clears the flag.
				if (mIsButtonPressed == false)
					receiveAudio(buffer);
			}
			
			public void onReadError(int error) {
				handleError(error);					
			}
		});
	}
	
	
	private void handleError(int error){
		
	}
	
	public boolean isButtonPressed(){
		return mIsButtonPressed;
	}
	
	public void cleanUp() {
		if(mPlayer != null)
		{
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
		
		// stop reading audio
		if (mRecorder != null) {
			mRecorder.stopReader();
			mRecorder = null;
		}
		
	}

}
