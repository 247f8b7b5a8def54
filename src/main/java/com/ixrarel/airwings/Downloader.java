package com.ixrarel.airwings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.CRC32;

/**
 * Each index identifies one terrain file across FileName, FileSize, checkSumVal and both
 * stored-flag arrays, so all five must stay the same length and order.
 */
public class Downloader {

	AirWings awings = null;

	public boolean[] filesStoredInternal = new boolean[7];
	public boolean[] filesStoredExternal = new boolean[7];
	boolean hasWifiInternet = false;
	boolean has3GInternet = false;

	String URL = "http://apps.studio.example/games/airwings/";
	String[] FileName = {"Training.jpg", "TableTop.jpg", "LightsOut.jpg", "Sandbox.jpg", "Maze.jpg", "TheLoop.jpg", "Fortress.jpg"};
	/**
	 * Expected byte counts, used for the free-space check and for scaling download progress.
	 */
	int[] FileSize = {3940618, 1726642, 3284254, 3278396, 4236510, 4374058, 2655376};
	/**
	 * CRC32 values are unsigned 32-bit, so they are held as long to match CRC32.getValue().
	 */
	static final long[] checkSumVal = {2579363801L, 2635801183L, 138444598L, 633644952L, 1617984606L, 3625444217L, 3128375818L};

	public static final String externalSaveLocation = "AirWings/Terrain/";

	/**
	 * Starts a background thread that sends SHOWDOWNLOAD with the file names, passes each index to
	 * runDownloader, then sends HIDEDOWNLOAD.
	 */
	public void downloadAll(final AirWings _awings)
	{
		// This call also sets awings, which the thread's messages go through.
		if(needsDownload(_awings))
		{
			Thread tr = new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = Message.obtain();
					msg.what = AirWings.SHOWDOWNLOAD;
					msg.obj = FileName;
					awings.awViewHandler.sendMessage(msg);

					for(int i=0; i<FileName.length; i++)
					{
						// runDownloader checks the file again and downloads only if neither copy
						// passes its checksum.
						runDownloader(_awings, i);
					}

					msg = Message.obtain();
					msg.what = AirWings.HIDEDOWNLOAD;
					awings.awViewHandler.sendMessage(msg);
				}
			});
			tr.start();
		}
	}

	// Checks whether every terrain file is stored locally with a valid checksum,
	// filling in the filesStoredInternal and filesStoredExternal arrays.
	// Returns true as soon as one file is missing from both locations.
	public boolean needsDownload(AirWings _awings)
	{
		boolean returnVal = false;
		awings = _awings;
		boolean tstFile = false;

		for(int currentLevelNum = 0; currentLevelNum<FileName.length; currentLevelNum++)
		{
			filesStoredInternal[currentLevelNum] = true;
			tstFile = false;

			try{
				FileInputStream fileTst = awings.openFileInput(FileName[currentLevelNum]);
				try {
					tstFile = testFile(fileTst, currentLevelNum);
				} catch (IOException _ex) {
					_ex.printStackTrace();
				}
				if(!tstFile)
					filesStoredInternal[currentLevelNum] = false;
			}catch(FileNotFoundException e)
			{
				filesStoredInternal[currentLevelNum] = false;
			}

			// External storage is only checked when the internal copy is missing or fails its
			// checksum.
			filesStoredExternal[currentLevelNum] = false;
			if(!filesStoredInternal[currentLevelNum])
			{
				try {
					File tstFile2 = new File(awings.getExternalFilesDir(null), FileName[currentLevelNum]);

					if(!tstFile2.exists())
						filesStoredExternal[currentLevelNum] = false;
					else
					{
						filesStoredExternal[currentLevelNum] = true;
						FileInputStream fileTst = new FileInputStream(tstFile2);
						try {
							tstFile = testFile(fileTst, currentLevelNum);
						} catch (IOException _ex) {
							_ex.printStackTrace();
						}
						if(!tstFile)
							filesStoredExternal[currentLevelNum] = false;
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					filesStoredExternal[currentLevelNum] = false;
				} catch(FileNotFoundException e)
				{
					e.printStackTrace();
					filesStoredExternal[currentLevelNum] = false;
				}
			}

			if((!filesStoredInternal[currentLevelNum]) && (!filesStoredExternal[currentLevelNum]))
			{
				returnVal = true;
				// Stopping early leaves the stored flags of later indexes unchanged.
				break;
			}
		}

		return returnVal;
	}
	
	
	//currentLevelNum is 0 based
	public boolean runDownloader(AirWings _awings, int currentLevelNum)
	{
		boolean returnVal = false;
		awings = _awings;
		boolean tstFile = false;
		
		filesStoredInternal[currentLevelNum] = true;
		
		try{
			FileInputStream fileTst = awings.openFileInput(FileName[currentLevelNum]);
			try {
				tstFile = testFile(fileTst, currentLevelNum);
			} catch (IOException _ex) {
				_ex.printStackTrace();
			}
			if(!tstFile)
				filesStoredInternal[currentLevelNum] = false;
			}catch(FileNotFoundException e)
			{
				filesStoredInternal[currentLevelNum] = false;
			}

			filesStoredExternal[currentLevelNum] = false;
			if(!filesStoredInternal[currentLevelNum])
			{
				try {
					File tstFile2 = new File(awings.getExternalFilesDir(null), FileName[currentLevelNum]);

					if(!tstFile2.exists())
						filesStoredExternal[currentLevelNum] = false;
					else
					{
						filesStoredExternal[currentLevelNum] = true;
						FileInputStream fileTst = new FileInputStream(tstFile2);
						try {
							tstFile = testFile(fileTst, currentLevelNum);
						} catch (IOException _ex) {
							_ex.printStackTrace();
						}
						if(!tstFile)
							filesStoredExternal[currentLevelNum] = false;
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					filesStoredExternal[currentLevelNum] = false;
				} catch(FileNotFoundException e)
				{
					e.printStackTrace();
					filesStoredExternal[currentLevelNum] = false;
				}
			}

			//If neither files exists, try to download one
			if((!filesStoredInternal[currentLevelNum]) && (!filesStoredExternal[currentLevelNum]))
			{
				checkNetworkStatus();
				if(hasWifiInternet || has3GInternet)
				{
					downloadTerrainFiles(currentLevelNum);
					returnVal = true;
				}else{
					awings.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_INTERNETCONNECTION_DIALOG);
				}
			}

			return returnVal;
	}

	/**
	 * Reads the stream to its end, closes it and compares its CRC32 with the expected value for that
	 * index. A read of 0 bytes does not end the loop; only -1 does.
	 */
	boolean testFile(FileInputStream fileTst, int index) throws IOException
	{
		boolean returnVal = false;

		CRC32 checkSum = new CRC32();
		checkSum.reset();
		byte[] bytes = new byte[1024];

		int numRead = 0;
		do {
			  numRead = fileTst.read(bytes);
			  if(numRead > 0)
				  checkSum.update(bytes, 0, numRead);
			} while (numRead != -1);
		fileTst.close();

		long chkSum = checkSum.getValue();
		Log.i("CHKSUM", "FileName " + FileName[index] + " checksum " + chkSum);
		if(chkSum == checkSumVal[index])
			returnVal = true;

		return returnVal;
	}
	
	/**
	 * Saves to internal storage unless its free space is below the file size; only then is
	 * external storage checked. Sends DISPLAY_MEMORY_DIALOG when there is no room,
	 * DISPLAY_SAVE_FAILED_DIALOG on failure, and progress as UPDATEPROGRESSBAR with arg1 as the
	 * percentage and arg2 as the index.
	 */
	void downloadTerrainFiles(int downloadIndex)
	{
		float totalFilePosition = 0.0f;
		InputStream in = null;
		boolean saveInternal = true;
		boolean saveFailed = false;
		//Determine if file can be stored in internal memory
		StatFs inStat = new StatFs(Environment.getDataDirectory().getPath());
		// Cast before multiplying, because block count times block size can exceed an int:
		// 1,000,000 blocks of 4096 bytes is 4,096,000,000.
		long inBytesAvailable = (long)inStat.getFreeBlocks() * (long)inStat.getBlockSize();
		if(inBytesAvailable < FileSize[downloadIndex])
		{
			saveInternal = false;

			//check to make sure this media is mounted
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				File exStPath = awings.getExternalFilesDir(null);
				if(exStPath == null)
				{
					//Send error Message that no memory to save files
					awings.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_MEMORY_DIALOG);
					return;
				}
				StatFs exStat = new StatFs(exStPath.getPath());
				long exBytesAvailable = (long)exStat.getFreeBlocks() * (long)exStat.getBlockSize();
				if(exBytesAvailable < FileSize[downloadIndex])
				{
					//Send error Message that no memory to save files
					awings.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_MEMORY_DIALOG);
					return;
				}
			}
		}

		HttpURLConnection httpConn = null;
		try {
			URL url = new URL(URL + FileName[downloadIndex]);
			httpConn=(HttpURLConnection)url.openConnection();
			in = httpConn.getInputStream();
		} catch (MalformedURLException _ex) {
			Log.i("AirWings", "MalformedURLException");
			saveFailed = true;
			_ex.printStackTrace();
		} catch (IOException _ex) {
			Log.i("AirWings", "IOException");
			saveFailed = true;
			_ex.printStackTrace();
		}

		// Progress per 1024 bytes read, scaled to reach 99. Training.jpg: 3940618 / 1024 is about
		// 3848 KB, so each KB adds about 0.0257.
		final float incrementValue = 99.0f/(FileSize[downloadIndex]/1024.0f);
		if(in != null)
		{
			try {
				FileOutputStream fos = null;
				if(saveInternal)
				{
					try{
						fos = awings.openFileOutput(FileName[downloadIndex], Context.MODE_PRIVATE);}
					catch(FileNotFoundException e)
					{
						saveFailed = true;
						e.printStackTrace();
					}
				}else
				{
					File tstFile2;
					try {
						tstFile2 = new File(awings.getExternalFilesDir(null), FileName[downloadIndex]);

						if(!tstFile2.exists())
							tstFile2.createNewFile();
						fos = new FileOutputStream(tstFile2);
					} catch (FileNotFoundException e) {
						saveFailed = true;
						e.printStackTrace();
					} catch (NullPointerException e) {
						saveFailed = true;
						e.printStackTrace();
					} catch (SecurityException e) {
						fos = null;
						saveFailed = true;
						e.printStackTrace();
					}
				}
				if(fos != null)
				{
					byte[] buf = new byte[1024];
					int bytesRead = 0, numRead;
					CRC32 checkSum = new CRC32();
					try {
						while((numRead = in.read(buf)) != -1)
						{
							bytesRead += numRead;
							fos.write(buf, 0, numRead);
							checkSum.update(buf, 0, numRead);

							Message msg = Message.obtain();
							if(msg == null)
								msg = new Message();

							msg.what = AirWings.UPDATEPROGRESSBAR;
							totalFilePosition += incrementValue * numRead / 1024.0f;
							msg.arg1 = (int) totalFilePosition;
							msg.arg2 = downloadIndex;
							// Values of 100 or more are held back, so 100 is only ever sent by the
							// completion message below.
							if (totalFilePosition < 100) {
								awings.awViewHandler.sendMessage(msg);
							}
						}
					} finally {
						fos.close();
					}
					// A short or different file fails the same check a stored copy must pass.
					if(checkSum.getValue() != checkSumVal[downloadIndex])
						saveFailed = true;
				}else
				{
					//Send error Message that no memory to save files
					awings.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_MEMORY_DIALOG);
					httpConn.disconnect();
					return;
				}
			}catch (IOException _ex) {
				Log.i("AirWings", "IOException bottom");
				saveFailed = true;
				_ex.printStackTrace();
			}catch (IndexOutOfBoundsException _ex) {
				Log.i("AirWings", "IndexOutOfBoundsException");
				saveFailed = true;
				_ex.printStackTrace();
			}catch (NullPointerException _ex) {
				Log.i("AirWings", "NPE");
				saveFailed = true;
				_ex.printStackTrace();
			}
		}

		if(httpConn != null)
			httpConn.disconnect();

		// Marks the location that was written, so the flags match where the file now is.
		if(!saveFailed)
		{
			if(saveInternal)
				filesStoredInternal[downloadIndex] = true;
			else
				filesStoredExternal[downloadIndex] = true;

			Message msg = Message.obtain();
			if(msg == null)
				msg = new Message();
			
			msg.what = AirWings.UPDATEPROGRESSBAR;
			msg.arg1 = 100;
			msg.arg2 = downloadIndex;
			
			awings.awViewHandler.sendMessage(msg);
		}else
		{
			awings.awViewHandler.sendEmptyMessage(AirWings.DISPLAY_SAVE_FAILED_DIALOG);
		}
	}

	/**
	 * Mobile data is only checked when Wi-Fi is not connected. Both flags start false on each check.
	 */
	public void checkNetworkStatus()
	{
		hasWifiInternet = false;
		has3GInternet = false;
		ConnectivityManager connMgr = (ConnectivityManager) awings.getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connMgr != null)
		{
			NetworkInfo NetInfoWIFI = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if((NetInfoWIFI != null) && NetInfoWIFI.isConnected())
				hasWifiInternet = true;
			else
			{
				NetworkInfo NetInfo3G = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if((NetInfo3G != null) && NetInfo3G.isConnected())
					has3GInternet = true;
			}
		}
	}
}
