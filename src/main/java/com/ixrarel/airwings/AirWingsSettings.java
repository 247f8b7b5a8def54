/*
 * Holds the game's music, sound-effect, sensitivity and vibration settings and binds them to the
 * settings screen, where each control is a NoFlingHorizontalScroll whose horizontal scroll offset
 * encodes the value. initSettingsSwitches installs touch listeners that read the offset, update
 * the fields and forward the new value to awings.AWView.awLib, and for volumes to awings.AWAudio.
 * setSettingsSettings does the reverse, scrolling each control to match the stored fields.
 * initDoneButton wires the Done image, whose release returns to the main view. setAirWings must
 * run before any other method, since each of them dereferences awings.
 */
package com.ixrarel.airwings;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

public class AirWingsSettings {
	private AirWings awings;
	
	// state of "Done" button
	private boolean currButtonDown = false;
	
	// settings
	boolean musicOff = false;
	/**
	 * Volumes run from 0 (slider fully scrolled) to 1 (slider at its left end).
	 */
	float musicVol = 0.6f;
	boolean sfxOff = false;
	float sfxVol = 0.9f;
	/**
	 * Sensitivity spans 0.75 to 2.5 on its slider; the default sits about a quarter of the way up
	 * that range.
	 */
	float sensitivityLevel = 1.2f;
	float qualityLevel = 1.0f;
	boolean vibrationOn = true;
	
	// init done button
	public void initDoneButton(){
		ImageView infoDoneButton = (ImageView) awings.findViewById(R.id.settingsdonebutton);
		infoDoneButton.setClickable(true);
		
		// The press image and currButtonDown track whether the finger is still on the button, so
		// dragging off and releasing cancels the exit.
		infoDoneButton.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					((ImageView)v).setImageResource(R.drawable.donebutton);
					// Only a release that ends a press still inside the button counts as a tap.
					if(currButtonDown == true){
						// Leaving is refused while another view is showing; the mismatch is only
						// logged.
						if(awings.currView == AirWings.DISPLAY_SETTINGS_VIEW){
							// exit settings, return to game
							awings.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_MAIN_VIEW);	
							awings.AWView.awLib.closeSettings();
						}else
							Log.i("AirWings", "SETTINGS VIEW EXITING BUT CURRENT VIEW IS NOT SETTINGS VIEW");
					}
					currButtonDown = false;
					
				}else if(event.getAction() == MotionEvent.ACTION_DOWN){
					((ImageView)v).setImageResource(R.drawable.donebuttonpressed);
					currButtonDown = true;
					
				}else {
					// Moves and other actions compare the touch point with the view bounds,
					// swapping between pressed and normal images as the finger enters or leaves.
					int y = (int) event.getY();
					int x = (int) event.getX();
					if(y >= 0 && y <= v.getHeight() && x >= 0 && x <= v.getWidth()){	
						if(currButtonDown == false){
							((ImageView)v).setImageResource(R.drawable.donebuttonpressed);
							currButtonDown = true;
						}
						
					}else {
						if(currButtonDown){
							((ImageView)v).setImageResource(R.drawable.donebutton);
							currButtonDown = false;
						}
					}
				}				
				// Returning false leaves the event unconsumed by this listener.
				return false;
			}
		});
	}

	// init settings switches
	public void initSettingsSwitches(){
		// Converts the 33 dp switch travel and 163 dp slider travel to pixels with rounding; at
		// scale 1.5 these are 50 px and 245 px.
		final int MAX_SCROLL_PX = (int) (33*awings.getScale() + 0.5f);
		final int MAX_SCROLL_SLIDERS_PX = (int) (163*awings.getScale() + 0.5f);
		NoFlingHorizontalScroll music;
				
		music = (NoFlingHorizontalScroll) awings.findViewById(R.id.musicswitchscroller);
		music.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					// On release the switch snaps to whichever end is nearer: past half the travel
					// (25 px at scale 1.5) means off. awLib receives the on state, hence false
					// here.
					if(v.getScrollX() > (MAX_SCROLL_PX/2)){
						musicOff = true;
						awings.AWView.awLib.musicSwitchAction(false);
						((HorizontalScrollView) v).scrollTo(MAX_SCROLL_PX, 0);
						
					} else {
						musicOff = false;
						awings.AWView.awLib.musicSwitchAction(true);
						((HorizontalScrollView) v).scrollTo(0, 0);
					}
				}
				
				return false;
			}
		});
		
		NoFlingHorizontalScroll musicSlider = (NoFlingHorizontalScroll) awings.findViewById(R.id.musicvolumeslider);
		musicSlider.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Runs on every touch event so the value follows the drag; scroll 0 gives 1.0,
				// full travel gives 0.0, e.g. 61 of 245 px gives about 0.75.
				float newVal = (float) (MAX_SCROLL_SLIDERS_PX - v.getScrollX()) / MAX_SCROLL_SLIDERS_PX;
				musicVol = newVal;
				awings.AWView.awLib.musicSliderMoved(newVal);
				awings.AWAudio.adjustVolume(newVal);
				
				return false;
			}
			
		});
		
		NoFlingHorizontalScroll sfx;
		
		sfx = (NoFlingHorizontalScroll) awings.findViewById(R.id.soundeffectsswitchscroller);
		sfx.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					if(v.getScrollX() > (MAX_SCROLL_PX/2)){
						sfxOff = true;
						awings.AWView.awLib.sfxSwitchAction(false);
						((HorizontalScrollView) v).scrollTo(MAX_SCROLL_PX, 0);
						
					} else {
						sfxOff = false;
						awings.AWView.awLib.sfxSwitchAction(true);
						((HorizontalScrollView) v).scrollTo(0, 0);
					}
				}
				
				return false;
			}
		});
		
		NoFlingHorizontalScroll sfxSlider = (NoFlingHorizontalScroll) awings.findViewById(R.id.soundeffectsvolumeslider);
		sfxSlider.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				float newVal = (float) (MAX_SCROLL_SLIDERS_PX - v.getScrollX()) / MAX_SCROLL_SLIDERS_PX;
				sfxVol = newVal;
				awings.AWView.awLib.sfxSliderAction(newVal);
				awings.AWAudio.adjustSFXVolume(newVal);
				
				return false;
			}
			
		});

		NoFlingHorizontalScroll sensitivitySlider = (NoFlingHorizontalScroll) awings.findViewById(R.id.sensitivityslider);
		sensitivitySlider.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Maps the same 0–1 fraction onto 0.75–2.5; a half-scrolled slider gives 0.75 +
				// 0.5 × 1.75 = 1.625.
				float newVal = .75f + ((float) (MAX_SCROLL_SLIDERS_PX - v.getScrollX()) / MAX_SCROLL_SLIDERS_PX) * 1.75f;
				sensitivityLevel = newVal;
				awings.AWView.awLib.controlSensitivitySliderAction(newVal);
				
				return false;
			}
			
		});

		NoFlingHorizontalScroll vibration;
		
		vibration = (NoFlingHorizontalScroll) awings.findViewById(R.id.vibrationswitchscroller);
		vibration.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					// Same snapping as the audio switches, but vibration is only stored here, with
					// no call into awLib.
					if(v.getScrollX() > (MAX_SCROLL_PX/2)){
						vibrationOn = false;
						((HorizontalScrollView) v).scrollTo(MAX_SCROLL_PX, 0);
						
					} else {
						vibrationOn = true;
						((HorizontalScrollView) v).scrollTo(0, 0);
					}
					
				}
				return false;
			}
		});
	}
	
	/**
	 * Inverts each mapping used by the listeners so the controls show the stored values;
	 * forceScrollTo positions them directly.
	 */
	public void setSettingsSettings(){
		final int MAX_SCROLL_PX = (int) (33*awings.getScale() + 0.5f);
		final int MAX_SCROLL_SLIDERS_PX = (int) (163*awings.getScale() + 0.5f);
		NoFlingHorizontalScroll music;
		
		music = (NoFlingHorizontalScroll) awings.findViewById(R.id.musicswitchscroller);
		if(musicOff){
			music.forceScrollTo(MAX_SCROLL_PX, 0);
		}else{
			music.forceScrollTo(0, 0);
		}
		NoFlingHorizontalScroll musicSlider = (NoFlingHorizontalScroll) awings.findViewById(R.id.musicvolumeslider);
		// Volume 0.6 with a 245 px track scrolls to (1 − 0.6) × 245 = 98 px.
		musicSlider.forceScrollTo((int) ((1f-musicVol)*MAX_SCROLL_SLIDERS_PX), 0);
		
		NoFlingHorizontalScroll sfx;
		
		sfx = (NoFlingHorizontalScroll) awings.findViewById(R.id.soundeffectsswitchscroller);
		if(sfxOff){
			sfx.forceScrollTo(MAX_SCROLL_PX, 0);
		}else{
			sfx.forceScrollTo(0, 0);
		}
		NoFlingHorizontalScroll sfxSlider = (NoFlingHorizontalScroll) awings.findViewById(R.id.soundeffectsvolumeslider);
		sfxSlider.forceScrollTo((int) ((1f-sfxVol)*MAX_SCROLL_SLIDERS_PX), 0);

		NoFlingHorizontalScroll sensitivity;
		
		sensitivity = (NoFlingHorizontalScroll) awings.findViewById(R.id.sensitivityslider);
		// Undoes the sensitivity mapping: the default 1.2 gives fraction 0.45 / 1.75 ≈ 0.257, so
		// scroll ≈ 0.743 × 245, about 182 px.
		sensitivity.forceScrollTo((int) ((1f-((sensitivityLevel-.75f)/1.75f))*MAX_SCROLL_SLIDERS_PX), 0);
		
		NoFlingHorizontalScroll vibration;
		
		vibration = (NoFlingHorizontalScroll) awings.findViewById(R.id.vibrationswitchscroller);
		if(vibrationOn == false){
			vibration.forceScrollTo(MAX_SCROLL_PX, 0);
		}else{
			vibration.forceScrollTo(0, 0);
		}
		
	}
	
	public void setAirWings(AirWings airWings){
		awings = airWings;
	}
}
