/*
 * A progress row for one download: a file name, a status text and a horizontal progress bar, all
 * declared in an inflated layout. The child views are looked up only in onFinishInflate, so every
 * setter and the show and hide methods need the layout to have been inflated first; on an instance
 * built in code with no children, they would have null fields to work on.
 */
package com.ixrarel.airwings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class AWDownload extends LinearLayout{

	private ProgressBar progressBar;
	private AWTextView fileName, status, separator;
	private Context mContext;
	
	public AWDownload(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public AWDownload(Context context) {
		super(context);
		mContext = context;
	}
	
	public void setFileName(String value)
	{
		fileName.setText(value);
	}
	
	public void setFileStatus(String value)
	{
		status.setText(value);
	}
	
	public void setProgress(int value)
	{
		progressBar.setProgress(value);
	}
	
	public void showProgress()
	{
		progressBar.setVisibility(VISIBLE);
	}
	
	public void hideProgress()
	{
		progressBar.setVisibility(GONE);
	}

	@Override
	protected void onFinishInflate() {

		fileName = (AWTextView) findViewById(R.id.downloadLoadingFile);

		separator = (AWTextView) findViewById(R.id.downloadLoadingFileSeparator);

		status = (AWTextView) findViewById(R.id.downloadLoadingFileStatus);
		
		progressBar = (ProgressBar) findViewById(R.id.downloadLoadingProgressBar);
		// Progress values are percentages from 0 to 100. Setting a fixed maximum and turning off
		// indeterminate mode makes setProgress(50) draw a half-filled bar.
		progressBar.setMax(100);
		progressBar.setIndeterminate(false);
			
	}
}
