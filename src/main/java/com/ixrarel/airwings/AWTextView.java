/*
 * A TextView that uses a typeface loaded from the app's assets and lets no shadow be set. The
 * constructors that take XML attributes read an optional font path from the AWTextView styleable
 * and fall back to a default asset. The public setCustomFont can switch the font later from code.
 */
package com.ixrarel.airwings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class AWTextView extends TextView {

	private static final String TAG = "com.fallingskies.android.app.controls.FSTextView";
		

	/**
	 * This constructor applies no custom font, so the view keeps the platform typeface until
	 * setCustomFont(Context, String) is called.
	 */
	public AWTextView(Context context) {
		super(context);			
	}

	public AWTextView(Context context, AttributeSet attrs) {
		super(context, attrs);					
		setCustomFont(context, attrs);		
	}	
	
	public AWTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);			
		setCustomFont(context, attrs);	
	}	
	
	// Shadows are intentionally ignored
	@Override
	public void setShadowLayer (float radius, float dx, float dy, int color){
		
	}
	
	/**
	 * Index 0 is the first attribute of the AWTextView styleable. When the XML leaves it out, the
	 * default asset path is used. The TypedArray is recycled only after the value has been read.
	 */
	private void setCustomFont(Context ctx, AttributeSet attrs) {
		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.AWTextView);
		String customFont = a.getString(0);
		
		if(customFont == null)			
			customFont = "fonts/EraserDust.ttf";

		setCustomFont(ctx, customFont);
		
		a.recycle();
		
		// No extra spacing is added, and each line is set 1.1 times the font's normal line height.
		setLineSpacing(0f, 1.1f);
	}
	
	/**
	 * The asset path is made relative to the fonts folder, so "Foo.ttf" becomes "fonts/Foo.ttf",
	 * while "fonts/Foo.ttf" is left as it is. If the load throws, the method returns false and the
	 * view keeps its current typeface.
	 */
	public boolean setCustomFont(Context ctx, String asset) {
		Typeface tf = null;
		try {
			
			if(asset == null)	
				asset = "fonts/EraserDust.ttf";
			
			if(asset.startsWith("fonts/") == false)
				asset = "fonts/" + asset;
			
		    tf = Typeface.createFromAsset(ctx.getAssets(), asset); 
		} catch (Exception e) {
			Log.e(TAG, "Could not get typeface: "+e.getMessage());
			return false;
		}
		
		setTypeface(tf);
		return true;
	}	
}
