/*
 * Builds and holds the game's modal AlertDialogs: credits, a pause menu, a control-edit notice,
 * connection and memory warnings, a mobile-download prompt, a save failure and an upgrade offer.
 * Each has a custom LinearLayout body and a custom title view. setAirWings must run first, because
 * every init method reads the activity and some read its Resources. After that, each initX builds
 * its dialog once and the getters hand it out; getUpgradeDialog is the only getter that builds on
 * demand. Button and cancel handlers pass the user's choice to the activity, its AWView.awLib, its
 * downloader or its handler, then dismiss through the activity's managed-dialog ids. The dialogOut
 * flag is shared by all of them: it is set from outside through setDialogOut, cleared by every
 * click and cancel handler, and checked before dismissing in the credits, pause and edit-controls
 * dialogs.
 */
package com.ixrarel.airwings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AirwingsDialogs {
	/**
	 * Width of every dialog body in unscaled units. Each init method multiplies it by
	 * awings.getScale() and adds 0.5 before the int cast, so it rounds to the nearest pixel. With
	 * a scale of 1.5 the body is (int)375.5 = 375 px; with 0.75 it is (int)188.0 = 188 px.
	 */
	private static final int dipDialogWidth = 250;

	/**
	 * Resources of the activity, cached by setAirWings. The credits, pause and edit-controls
	 * dialogs take their drawables and colours from here, so they need setAirWings to have run
	 * first.
	 */
	private Resources Res;
	/**
	 * The owning activity. It is the Context for every view and builder, supplies getScale, and
	 * owns the dialog ids, attemptLevelDownload, AWView, AWDownloader and awViewHandler that the
	 * handlers reach into.
	 */
	private AirWings awings;
	/**
	 * Each dialog field stays null until its init method assigns it; the getters return the field
	 * as is, except getUpgradeDialog.
	 */
	private AlertDialog creditsDialog;
	private AlertDialog loadDialog;
	private AlertDialog pauseDialog;
	private AlertDialog editButtonsDialog;
	private AlertDialog noInternetConnectionDialog;
	private AlertDialog notEnoughMemoryDialog;
	private AlertDialog internetConnection3GDialog;
	private AlertDialog saveFailedDialog;
	private AlertDialog upgradeDialog;
	
	// Toggling some dialogs on/off
	private boolean currButtonDown = false;
	/**
	 * True while code outside marks a dialog as shown through setDialogOut. The credits, pause and
	 * edit-controls click handlers act only when it is true, and every click or cancel handler
	 * here resets it to false, so a second tap after the first has cleared it does nothing.
	 */
	private boolean dialogOut = false;

	/**
	 * Does no setup; setAirWings must be called before any init method.
	 */
	public AirwingsDialogs()
	{
	}
	
	/**
	 * Builds the credits dialog: a scrollable text panel and an OK button under a centred
	 * "CREDITS" title. Both an OK tap and a cancel tell awLib to close the credits. Only the tap
	 * calls dismissDialog, and only while dialogOut is true; a cancel already closes the dialog by
	 * itself.
	 */
	public void initCreditsDialog()
	{
		/////////////////////////////////////////////////////////////////////// 
		// CREDITS 
		/////////////////////////////////////////////////////////////////////// 
		AlertDialog.Builder builder = new AlertDialog.Builder(awings);
		LinearLayout ll = new LinearLayout(awings);
		final int dialogWidth = (int) (dipDialogWidth * awings.getScale() + 0.5f);
		ll.setLayoutParams(new ViewGroup.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		
	    Button buttons = new Button(awings);
        buttons.setTextColor(Color.rgb(255, 255, 255));
        buttons.setTextSize(20);
        buttons.setBackgroundDrawable(Res.getDrawable(R.drawable.graybutton));
        buttons.setOnClickListener(new OnClickListener() 
           { 
             public void onClick(View view){ 
                // The guard means a repeated tap, after the first has reset dialogOut, calls
                // neither closeCredits nor dismissDialog.
                if(dialogOut)
                {
                	awings.AWView.awLib.closeCredits();
                	// The id passed to dismissDialog must match the one this dialog was shown
                	// under through the activity's managed dialogs.
                	awings.dismissDialog(AirWings.CREDITS_DIALOG);
                }
             	dialogOut = false;
             }
           });
        
        buttons.setClickable(true);
        buttons.setText("OK");
        buttons.setTextColor(Res.getColor(R.color.aw_dark_green));        
        
		// dialog text
	    TextView tv = new TextView(awings);
	    tv.setPadding(20, 0, 20, 0);
	    tv.setTextSize(20);
	    tv.setBackgroundDrawable(Res.getDrawable(R.drawable.whitebutton));
	    tv.setTextColor(Color.rgb(0, 0, 0));
	    // With at most five visible lines and the ScrollingMovementMethod set below, longer
	    // credits text scrolls inside the view instead of growing the dialog.
	    tv.setMaxLines(5);
	    tv.setText(R.string.credits, TextView.BufferType.NORMAL);
	    tv.setMovementMethod(new ScrollingMovementMethod());
	    
		ll.setPadding(20, 0, 20, 0);
		// The text wraps and the button spans the panel width.
		ll.addView(tv, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll.addView(buttons, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
	    LinearLayout titleView = new LinearLayout(awings);
	    titleView.setOrientation(LinearLayout.VERTICAL);
	    titleView.setGravity(Gravity.CENTER);
	    TextView titleText = new TextView(awings);
	    titleText.setText("CREDITS");
	    titleText.setTextSize(26);
	    titleText.setGravity(Gravity.CENTER);
	    titleView.addView(titleText, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		// The custom title view replaces the builder's standard title; create() then builds the
		// dialog once from these views.
		builder.setCustomTitle(titleView);
        builder.setView(ll);
        creditsDialog = builder.create();
        
		// setCancelable(true) lets the back key cancel. The cancel listener calls closeCredits
		// whatever dialogOut holds, unlike the OK tap.
		creditsDialog.setCancelable(true);
		creditsDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						dialogOut = false;
						awings.AWView.awLib.closeCredits();
					}
				}
		);
	}
	
	/**
	 * Builds the pause menu from three buttons that share one click listener and tell each other
	 * apart by view id. Resume sits in the custom title area; Settings and End Game sit in the
	 * body.
	 */
	public void initPauseDialog()
	{
		/////////////////////////////////////////////////////////////////////// 
		// PAUSE 
		/////////////////////////////////////////////////////////////////////// 
		AlertDialog.Builder builder = new AlertDialog.Builder(awings);
		LinearLayout ll = new LinearLayout(awings);
		final int dialogWidth = (int) (dipDialogWidth * awings.getScale() + 0.5f);
		ll.setLayoutParams(new ViewGroup.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		
	    Button buttons[] = new Button[3];
        for (int iterator = 0; iterator < 3; iterator++)
        {
            buttons[iterator] = new Button(awings);
    	    // Ids map each array slot to the code awLib.closePause receives: slot 0 (Resume) gets
    	    // id 1, slot 1 (Settings) gets id 2, slot 2 (End Game) gets id 0. So tapping End Game
    	    // sends closePause(0) and then onCancelGame.
    	    if (iterator != 2)
    	    	buttons[iterator].setId(iterator + 1);
    	    else
    	    	buttons[iterator].setId(0);
            buttons[iterator].setTextColor(Res.getColor(R.color.aw_dark_green));
            buttons[iterator].setTextSize(20);
            buttons[iterator].setBackgroundDrawable(Res.getDrawable(R.drawable.graybutton));
            buttons[iterator].setOnClickListener(new OnClickListener() 
            { 
                 public void onClick(View view){
            	     // The id read back here is the one set above, so changing the id scheme
            	     // changes what closePause is told.
            	     int tempButtonId = view.getId();
            	     
            	     if (dialogOut)
            	     {
            	    	 // awLib is told which button was pressed before any game cancel or
            	    	 // dismiss happens.
            	    	 awings.AWView.awLib.closePause(tempButtonId);
            	    	 
            	    	 // Only End Game (id 0) also cancels the running game, after awLib has
            	    	 // been told to close the pause.
            	    	 if (tempButtonId == 0)
            	    	 {
            	    		 AirWings.getInstance().getCMQuabeLia().onCancelGame();
            	    	 }
            	    	 
                  	     // This is checked again because closePause or onCancelGame may have
                  	     // cleared dialogOut. In that case the dismiss is skipped.
                  	     if (dialogOut)
                  	    	 awings.dismissDialog(AirWings.PAUSE_DIALOG);                 
            	     }
  	                dialogOut = false;                
                 }
            });
            buttons[iterator].setClickable(true);
        }
	    buttons[0].setText("Resume Game");
	    buttons[1].setText("Settings");
	    buttons[2].setText("End Game");
	    
	    // The loop starts at 1 because buttons[0] goes into the title view below. A view can have
	    // only one parent, so adding it here as well would throw.
	    for (int iterator = 1; iterator < 3; iterator++)                
        {
		  	ll.addView(buttons[iterator], new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        }
	    
	    LinearLayout titleView = new LinearLayout(awings);
	    titleView.setOrientation(LinearLayout.VERTICAL);
	    // Bottom gravity keeps Resume at the bottom of the title area, just above the body's
	    // Settings and End Game buttons.
	    titleView.setGravity(Gravity.BOTTOM);
	    titleView.setVisibility(View.VISIBLE);
	    titleView.addView(buttons[0], new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		builder.setCustomTitle(titleView);
        builder.setView(ll);
        pauseDialog = builder.create();
        
        // swallow every key except back
        pauseDialog.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(DialogInterface DI, int keyCode, KeyEvent event) {
				// Returning true marks the key as handled, so the dialog ignores it. For back it
				// returns false, so default handling cancels the dialog and runs the cancel
				// listener below.
				return keyCode != KeyEvent.KEYCODE_BACK;
			}
		});
        
        pauseDialog.setCancelable(true);
        pauseDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						dialogOut = false;
						// closePause(1) sends the same code as the Resume button, so backing out
						// resumes the game. Unlike the Resume tap, it runs without checking
						// dialogOut.
						awings.AWView.awLib.closePause(1);
					}
				}
		);
	}
	
	/**
	 * Builds a notice with centred text and an OK button under "EDIT CONTROLS". Unlike credits and
	 * pause, it calls nothing in awLib, so OK and cancel only close the dialog and clear
	 * dialogOut.
	 */
	public void initEditButtonsDialog()
	{
		/////////////////////////////////////////////////////////////////////// 
		// Edit Buttons 
		/////////////////////////////////////////////////////////////////////// 			
		AlertDialog.Builder builder = new AlertDialog.Builder(awings);
		LinearLayout ll = new LinearLayout(awings);
		final int dialogWidth = (int) (dipDialogWidth * awings.getScale() + 0.5f);
		ll.setLayoutParams(new ViewGroup.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		
	    Button buttons = new Button(awings);
        buttons.setTextColor(Res.getColor(R.color.aw_dark_green));
        buttons.setTextSize(20);
        buttons.setBackgroundDrawable(Res.getDrawable(R.drawable.graybutton));
        buttons.setOnClickListener(new OnClickListener() 
           { 
             public void onClick(View view){
            	 // Dismisses only while dialogOut is true, the same guard the credits and pause
            	 // buttons use.
            	 if (dialogOut)
            		 awings.dismissDialog(AirWings.EDITBUTTONS_DIALOG);      	
                 dialogOut = false;                
             }
           });
        
        buttons.setClickable(true);
        buttons.setText("OK");
        
	    TextView tv = new TextView(awings);
	    tv.setGravity(Gravity.CENTER);
	    tv.setPadding(20, 0, 20, 0);
	    tv.setTextSize(16);
	    tv.setBackgroundResource(R.drawable.whitebutton);
	    tv.setTextColor(Color.rgb(0, 0, 0));
	    tv.setMaxLines(5);
	    tv.setText(R.string.editButtons, TextView.BufferType.NORMAL);
	    
		ll.setPadding(20, 0, 20, 0);
		ll.addView(tv, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll.addView(buttons, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
	    LinearLayout titleView = new LinearLayout(awings);
	    titleView.setOrientation(LinearLayout.VERTICAL);
	    titleView.setGravity(Gravity.CENTER);
	    TextView titleText = new TextView(awings);
	    titleText.setText("EDIT CONTROLS");
	    titleText.setTextSize(26);
	    titleText.setGravity(Gravity.CENTER);
	    titleView.addView(titleText, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		builder.setCustomTitle(titleView);
        builder.setView(ll);
        editButtonsDialog = builder.create();
        
		editButtonsDialog.setCancelable(true);
		editButtonsDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						dialogOut = false;
					}
				}
		);
	}	

	/**
	 * Builds the no-connection notice with one OK button. Both OK and cancel clear
	 * awings.attemptLevelDownload, so the pending level download is dropped either way.
	 */
	public void initInternetConnectionDialog()
	{

		/////////////////////////////////////////////////////////////////////// 
		// InternetConnection 
		/////////////////////////////////////////////////////////////////////// 			
		AlertDialog.Builder builder = new AlertDialog.Builder(awings);
		LinearLayout ll = new LinearLayout(awings);
		final int dialogWidth = (int) (dipDialogWidth * awings.getScale() + 0.5f);
		ll.setLayoutParams(new ViewGroup.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		
	    Button buttons = new Button(awings);
        buttons.setTextSize(20);
        buttons.setOnClickListener(new OnClickListener() 
           { 
             public void onClick(View view){
            	 awings.attemptLevelDownload = false;
            	 dialogOut = false;
            	 // Here dismissDialog runs with no dialogOut check, unlike the credits, pause and
            	 // edit-controls buttons; dialogOut is cleared just before.
            	 awings.dismissDialog(AirWings.INTERNETCONNECTION_DIALOG);       	
             }
           });
        
        buttons.setClickable(true);
        buttons.setText("OK");
        
        TextView tv = new TextView(awings);
	    tv.setPadding(20, 0, 20, 0);
	    tv.setTextSize(20);
	    tv.setText(R.string.internetConnectionNeeded, TextView.BufferType.NORMAL);
	    tv.setMovementMethod(new ScrollingMovementMethod());
	    
		ll.setPadding(20, 0, 20, 0);
		ll.addView(tv, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll.addView(buttons, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
	    LinearLayout titleView = new LinearLayout(awings);
	    titleView.setOrientation(LinearLayout.VERTICAL);
	    titleView.setGravity(Gravity.CENTER);
	    TextView titleText = new TextView(awings);
	    titleText.setText("Internet connection");
	    titleText.setTextSize(26);
	    titleText.setGravity(Gravity.CENTER);
	    titleView.addView(titleText, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		builder.setCustomTitle(titleView);
        builder.setView(ll);
        noInternetConnectionDialog = builder.create();
        
		noInternetConnectionDialog.setCancelable(true);
		noInternetConnectionDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						dialogOut = false;
						awings.attemptLevelDownload = false;
					}
				}
		);
	}
	
	/**
	 * Same layout and handlers as the no-connection notice, but with the not-enough-memory text
	 * and the MEMORY_DIALOG id. OK and cancel both clear attemptLevelDownload.
	 */
	public void initMemoryRequirementsDialog()
	{
		/////////////////////////////////////////////////////////////////////// 
		// Memory Requirements 
		/////////////////////////////////////////////////////////////////////// 			
		AlertDialog.Builder builder = new AlertDialog.Builder(awings);
		LinearLayout ll = new LinearLayout(awings);
		final int dialogWidth = (int) (dipDialogWidth * awings.getScale() + 0.5f);
		ll.setLayoutParams(new ViewGroup.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		
	    Button buttons = new Button(awings);
        buttons.setTextSize(20);
        buttons.setOnClickListener(new OnClickListener() 
           { 
             public void onClick(View view){
            	 awings.attemptLevelDownload = false;
            	 dialogOut = false;
            	 awings.dismissDialog(AirWings.MEMORY_DIALOG);       	
             }
           });
        
        buttons.setClickable(true);
        buttons.setText("OK");
        
        TextView tv = new TextView(awings);
	    tv.setPadding(20, 0, 20, 0);
	    tv.setTextSize(20);
	    tv.setText(R.string.notEnoughMemory, TextView.BufferType.NORMAL);
	    tv.setMovementMethod(new ScrollingMovementMethod());
	    
		ll.setPadding(20, 0, 20, 0);
		ll.addView(tv, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll.addView(buttons, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
	    LinearLayout titleView = new LinearLayout(awings);
	    titleView.setOrientation(LinearLayout.VERTICAL);
	    titleView.setGravity(Gravity.CENTER);
	    TextView titleText = new TextView(awings);
	    titleText.setText("Memory Requirements");
	    titleText.setTextSize(26);
	    titleText.setGravity(Gravity.CENTER);
	    titleView.addView(titleText, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		builder.setCustomTitle(titleView);
        builder.setView(ll);
        notEnoughMemoryDialog = builder.create();
        
		notEnoughMemoryDialog.setCancelable(true);
		notEnoughMemoryDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						awings.attemptLevelDownload = false;
						dialogOut = false;
					}
				}
		);
	}
	
	/**
	 * Builds a yes/no prompt with OK and Cancel side by side below the text. OK starts the terrain
	 * download with downloadTerrainFiles(0) and leaves attemptLevelDownload untouched; Cancel and
	 * a back-key cancel clear attemptLevelDownload instead.
	 */
	public void initInternetConnection3GDialog()
	{

		/////////////////////////////////////////////////////////////////////// 
		// InternetConnection3G
		/////////////////////////////////////////////////////////////////////// 			
		AlertDialog.Builder builder = new AlertDialog.Builder(awings);
		LinearLayout ll = new LinearLayout(awings);
		final int dialogWidth = (int) (dipDialogWidth * awings.getScale() + 0.5f);
		ll.setLayoutParams(new ViewGroup.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		
		// Horizontal row that holds the two buttons. It is added to the vertical body after the
		// text, so the buttons sit beneath it.
		LinearLayout ll2 = new LinearLayout(awings);
		ll2.setLayoutParams(new ViewGroup.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT));
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		ll2.setGravity(Gravity.CENTER);
		
	    Button buttons = new Button(awings);
        buttons.setTextSize(20);
        buttons.setOnClickListener(new OnClickListener() 
           { 
             public void onClick(View view){
            	 // The download starts before the dialog is dismissed, with dialogOut cleared in
            	 // between.
            	 awings.AWDownloader.downloadTerrainFiles(0);
            	 dialogOut = false;
            	 awings.dismissDialog(AirWings.INTERNETCONNECTION3G_DIALOG);       	
             }
           });
        
        buttons.setClickable(true);
        buttons.setText("OK");
        
        Button buttons2 = new Button(awings);
        buttons2.setTextSize(20);
        buttons2.setOnClickListener(new OnClickListener() 
           { 
             public void onClick(View view){
            	 awings.attemptLevelDownload = false;
            	 dialogOut = false;
            	 awings.dismissDialog(AirWings.INTERNETCONNECTION3G_DIALOG);       	
             }
           });
        
        buttons2.setClickable(true);
        buttons2.setText("Cancel");
        
        ll2.addView(buttons, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ll2.addView(buttons2, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        TextView tv = new TextView(awings);
	    tv.setPadding(20, 0, 20, 0);
	    tv.setTextSize(20);
	    tv.setText(R.string.downloadOn3G, TextView.BufferType.NORMAL);
	    tv.setMovementMethod(new ScrollingMovementMethod());
	    
		ll.setPadding(20, 0, 20, 0);
		ll.addView(tv, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The row fills the body width, and its centre gravity keeps the two wrap-content buttons
		// grouped in the middle.
		ll.addView(ll2, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
	    LinearLayout titleView = new LinearLayout(awings);
	    titleView.setOrientation(LinearLayout.VERTICAL);
	    titleView.setGravity(Gravity.CENTER);
	    TextView titleText = new TextView(awings);
	    titleText.setText("3G Download Okay?");
	    titleText.setTextSize(26);
	    titleText.setGravity(Gravity.CENTER);
	    titleView.addView(titleText, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		builder.setCustomTitle(titleView);
        builder.setView(ll);
        internetConnection3GDialog = builder.create();
        
		internetConnection3GDialog.setCancelable(true);
		internetConnection3GDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						awings.attemptLevelDownload = false;
						dialogOut = false;
					}
				}
		);
	}

	/**
	 * Single-button notice with the save-failed text. Like the connection and memory notices, its
	 * OK and cancel handlers clear attemptLevelDownload and dialogOut, and OK dismisses
	 * SAVE_FAILED_DIALOG without checking dialogOut.
	 */
	public void initSaveFailedDialog()
	{

		/////////////////////////////////////////////////////////////////////// 
		// Save failed
		/////////////////////////////////////////////////////////////////////// 			
		AlertDialog.Builder builder = new AlertDialog.Builder(awings);
		LinearLayout ll = new LinearLayout(awings);
		final int dialogWidth = (int) (dipDialogWidth * awings.getScale() + 0.5f);
		ll.setLayoutParams(new ViewGroup.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		
	    Button buttons = new Button(awings);
        buttons.setTextSize(20);
        buttons.setOnClickListener(new OnClickListener() 
           { 
             public void onClick(View view){
            	 awings.attemptLevelDownload = false;
            	 dialogOut = false;
            	 awings.dismissDialog(AirWings.SAVE_FAILED_DIALOG);       	
             }
           });
        
        buttons.setClickable(true);
        buttons.setText("OK");
        
        TextView tv = new TextView(awings);
	    tv.setPadding(20, 0, 20, 0);
	    tv.setTextSize(20);
	    tv.setText(R.string.saveFailed, TextView.BufferType.NORMAL);
	    tv.setMovementMethod(new ScrollingMovementMethod());
	    
		ll.setPadding(20, 0, 20, 0);
		ll.addView(tv, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		ll.addView(buttons, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
	    LinearLayout titleView = new LinearLayout(awings);
	    titleView.setOrientation(LinearLayout.VERTICAL);
	    titleView.setGravity(Gravity.CENTER);
	    TextView titleText = new TextView(awings);
	    titleText.setText("Save failed!");
	    titleText.setTextSize(26);
	    titleText.setGravity(Gravity.CENTER);
	    titleView.addView(titleText, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		builder.setCustomTitle(titleView);
        builder.setView(ll);
        saveFailedDialog = builder.create();
        
		saveFailedDialog.setCancelable(true);
		saveFailedDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						awings.attemptLevelDownload = false;
						dialogOut = false;
					}
				}
		);
	}
	
	/**
	 * Builds the upgrade offer with OK and No Thanks in a horizontal row. OK calls
	 * awLib.doUpgrade, dismisses, then asks awViewHandler to show the upgrade view. No Thanks
	 * calls awLib.cancelUpgrade. A back-key cancel only clears the two flags and calls neither.
	 */
	public void initUpgradeDialog()
	{

		/////////////////////////////////////////////////////////////////////// 
		// Upgrade
		/////////////////////////////////////////////////////////////////////// 			
		AlertDialog.Builder builder = new AlertDialog.Builder(awings);
		LinearLayout ll = new LinearLayout(awings);
		final int dialogWidth = (int) (dipDialogWidth * awings.getScale() + 0.5f);
		ll.setLayoutParams(new ViewGroup.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setGravity(Gravity.CENTER);
		
		LinearLayout ll2 = new LinearLayout(awings);
		ll2.setLayoutParams(new ViewGroup.LayoutParams(dialogWidth, LayoutParams.WRAP_CONTENT));
		ll2.setOrientation(LinearLayout.HORIZONTAL);
		ll2.setGravity(Gravity.CENTER);
		
	    Button buttons = new Button(awings);
        buttons.setTextSize(18);
        buttons.setOnClickListener(new OnClickListener() 
           { 
             public void onClick(View view){
            	 awings.attemptLevelDownload = false;
            	 dialogOut = false;
				 // doUpgrade runs before the dismiss and before the view message is posted, so
				 // awLib sees the upgrade before the upgrade view is requested.
				 awings.AWView.awLib.doUpgrade();
				 awings.dismissDialog(AirWings.UPGRADE_DIALOG);
				 // sendEmptyMessage queues DISPLAY_UPGRADE_VIEW for the handler's thread instead
				 // of running it inside this click handler.
				 awings.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_UPGRADE_VIEW);
             }
           });
        
        buttons.setClickable(true);
        buttons.setText("OK");
        // Adds 30 px of horizontal padding inside OK only; No Thanks keeps its default padding.
        buttons.setPadding(30, 0, 30, 0);
        
        Button buttons2 = new Button(awings);
        buttons2.setTextSize(18);
        buttons2.setOnClickListener(new OnClickListener() 
           { 
             public void onClick(View view){
            	 awings.attemptLevelDownload = false;
            	 dialogOut = false;
				awings.AWView.awLib.cancelUpgrade();
				awings.dismissDialog(AirWings.UPGRADE_DIALOG);
             }
           });
        
        buttons2.setClickable(true);
        buttons2.setText("No Thanks");
        
        TextView tv = new TextView(awings);
	    tv.setPadding(20, 0, 20, 0);
	    tv.setTextSize(18);
	    tv.setText(R.string.upgradeRequired, TextView.BufferType.NORMAL);
	    tv.setMovementMethod(new ScrollingMovementMethod());
	    
		ll.setPadding(20, 0, 20, 0);
		ll.addView(tv, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ll2.addView(buttons, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ll2.addView(buttons2, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The row is filled before it is added to the body; the resulting layout matches the 3G
		// prompt's.
		ll.addView(ll2, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
	    LinearLayout titleView = new LinearLayout(awings);
	    titleView.setOrientation(LinearLayout.VERTICAL);
	    titleView.setGravity(Gravity.CENTER);
	    TextView titleText = new TextView(awings);
	    titleText.setText("Upgrade Required");
	    titleText.setTextSize(26);
	    titleText.setGravity(Gravity.CENTER);
	    titleView.addView(titleText, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		builder.setCustomTitle(titleView);
        builder.setView(ll);
        upgradeDialog = builder.create();
        
		upgradeDialog.setCancelable(true);
		upgradeDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener(){
					public void onCancel(DialogInterface dialog){
						awings.attemptLevelDownload = false;
						dialogOut = false;
					}
				}
		);
	}
	
	/**
	 * Must be called before any init method or getUpgradeDialog, since those read awings and some
	 * of them read the cached Resources.
	 */
	public void setAirWings(AirWings airWings)
	{
		awings = airWings;
		// Resources are fetched once here; the init methods that call Res.getDrawable or
		// Res.getColor rely on this cache.
		Res = awings.getResources();
	}

	//////////////////////We will get/set data from/to the dialogs here/////////////////////
	public boolean isDialogOut() {
		// Reads false once any button or cancel handler here has run, until setDialogOut(true)
		// sets it again.
		return dialogOut;
	}

	/**
	 * While the flag is false, the credits, pause and edit-controls buttons skip both
	 * dismissDialog and their awLib calls, so it must be set true for those buttons to close their
	 * dialog.
	 */
	public void setDialogOut(boolean _out) {
		dialogOut = _out;
	}
	
	public AlertDialog getCreditsDialog() {
		// Returns null until initCreditsDialog has run; there is no lazy build as in
		// getUpgradeDialog.
		return creditsDialog;
	}
	
	public AlertDialog getPauseDialog() {
		return pauseDialog;
	}
	
	public AlertDialog getUpgradeDialog()
	{
		// Builds the upgrade dialog on first request, so later calls return the same instance;
		// this needs setAirWings to have been called.
		if (upgradeDialog == null)
		{
			initUpgradeDialog();
		}
		
		return upgradeDialog;
	}
	
	public AlertDialog getLoadDialog() {
		return loadDialog;
	}
	
	public AlertDialog getEditButtonsDialog() {
		return editButtonsDialog;
	}
	
	public AlertDialog getNoInternetConnectionDialog() {
		// This and the getters below return whatever the matching init method stored, or null if
		// it has not run.
		return noInternetConnectionDialog;
	}
	
	public AlertDialog getNotEnoughMemoryDialog() {
		return notEnoughMemoryDialog;
	}

	public AlertDialog getInternetConnection3GDialog() {
		return internetConnection3GDialog;
	}
	
	public AlertDialog getSaveFailedDialog() {
		return saveFailedDialog;
	}
}
