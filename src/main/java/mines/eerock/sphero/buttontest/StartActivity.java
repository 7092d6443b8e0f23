package mines.eerock.sphero.buttontest;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import mines.eerock.sphero.buttontest.audiobutton.AudioJackButton;
import mines.eerock.sphero.buttontest.audiobutton.MediaButtonBlocker;

/**
 * This is the opening screen which shows the microphone energy and
 * reacts to presses of the headphone jack button.
 */
public class StartActivity extends Activity {
    
	/**
	 * A helper class which handles playing a tone to the headphone jack
	 * and having the app react to its button.
	 */
	protected AudioJackButton mButton = null;
	
	/**
	 * Runs the repeated display updates on the UI thread.
	 */
	private final Handler mHandler = new Handler();
	
	/**
	 * App starts here!
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Sets the window feature to have no system title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The no-title request above has to come before setContentView, because Android rejects
        // window features once content has been set.
        setContentView(R.layout.main);
    }

	/**
	 * Sets up everything having to do with the the headphone jack button
	 * and checks it!
	 */
	private void startButtonListener(){
		
		// Blocking starts before the tone, so jack button presses reach this app's receiver and
		// are not passed on to other media apps.
		MediaButtonBlocker.setBlocking(this, true);
		mButton = new AudioJackButton();
		mButton.setupButton(this);
		mButton.startButtonListener(this);
		
		checkButton();
	}
	
	/**
	 * Shows the current microphone energy, reacts to a button press and
	 * schedules itself to run again after 100 ms.
	 */
	private void checkButton(){
		
		// Checks the microphone and shows the output on the screen
		double micEnergy = mButton.getAvgEnergy();
		TextView txtEnergy = findViewById(R.id.textBoxEnergy);
		txtEnergy.setText(Double.toString(micEnergy));
		
		// Checks to see if the button class is saying the button has been pressed
		if(mButton.isButtonPressed()){
			txtEnergy.setBackgroundResource(R.color.Blue);
			// A press stops the tone, so this clears the pressed flag and starts a new looping
			// tone. Without it, the display would stay blue and ignore later presses.
			mButton.startButtonListener(this);
		}
		else
			txtEnergy.setBackgroundResource(R.color.White);
			
		// Re-posting itself keeps the energy display updating about ten times a second on the UI
		// thread.
    	mHandler.postDelayed(new Runnable() {
    		public void run() {
    			checkButton();
    		}
    	}, 100);
	}
	
	
	
	/**
	 * App is terminating; cleanup resources.
	 */
	private void cleanUp() {
		
		mHandler.removeCallbacksAndMessages(null);
		MediaButtonBlocker.setBlocking(this, false);
		if (mButton != null){
			mButton.cleanUp();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen, by the home key or a rotation, stops the tone, the microphone and
		// the blocking; onResume starts them again.
		cleanUp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startButtonListener();
	}

	@Override
	protected void onDestroy() {
		// onPause has cleaned up already, so this call finds nothing left to stop.
		if (isFinishing()) {
			cleanUp();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		
		// onPause and onDestroy call cleanUp again after this. The null checks in AudioJackButton
		// make those calls do nothing there.
		cleanUp();
		finish();
	}

}
