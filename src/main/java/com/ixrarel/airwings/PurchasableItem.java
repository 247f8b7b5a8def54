package com.ixrarel.airwings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Store item whose purchased flag is kept in the "PrefsAirWings" preferences under prefsString.
 */
public class PurchasableItem {

	private int identifier =-1;
	private String name = null;
	private String description = null;
	private boolean purchased = false;
	private String purchaseID = null;
	private String cost = null;
	private String prefsString = null;

	private Context mContext = null;

	PurchasableItem(Context context, int _ident, String _name, String _desc, String _purchaseID, String _cost, String _prefs)
	{
		mContext = context;

		identifier = _ident;
		name = _name;
		description = _desc;
		purchaseID = _purchaseID;
		cost = _cost;
		prefsString = _prefs;
	}

	/**
	 * The constructor leaves purchased false; call this to load the saved value. A missing key
	 * reads as false.
	 */
	public void getPrefs()
	{
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences settings = mContext.getSharedPreferences("PrefsAirWings", 0);
		purchased = settings.getBoolean(prefsString, false);
	}

	public void setPrefs()
	{
		SharedPreferences settings = mContext.getSharedPreferences("PrefsAirWings", 0);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean(prefsString, purchased);

		// Commit the edits!
		edit.commit();
	}
	

	/**
	* Gets or sets the identifier for the item.
	* 
	* @value An identifier for the item.
	*/
	public int getIdentifier()
	{
		return identifier;
	}
	public void setIdentifier(int value)
	{
		identifier = value;
	}

	/**
	* Gets or sets the name for the item.
	* 
	* @value A short name for the item.
	*/
	public String getName()
	{
		return name;
	}
	public void setName(String value)
	{
		name = value;
	}

	/**
	* Gets or sets the description for the item.
	* 
	* @value A brief description of the item.
	*/
	public String getDescription()
	{
		return description;
	}
	public void setDescription(String value)
	{
		description = value;
	}

	/**
	* Gets or sets the Purchase ID for the item.
	* 
	* @value The purchase ID used to reference the item for purchasing.
	*/
	public String getPurchaseID()
	{
		return purchaseID;
	}
	public void setPurchaseID(String value)
	{
		purchaseID = value;
	}

	/**
	* Gets or sets the cost for the item.
	* 
	* @value The cost for the item, stored as a string.
	*/
	public String getCost()
	{
		return cost;
	}
	public void setCost(String value)
	{
		cost = value;
	}

	/**
	* Gets or sets the Preferences string for the item.
	* 
	* @value The preferences key under which the purchased value for the item is stored.
	*/
	public String getPrefsString()
	{
		return prefsString;
	}
	/**
	 * Changing the key does not move the stored value; the next getPrefs reads the new key.
	 */
	public void setPrefsString(String value)
	{
		prefsString = value;
	}

	/**
	* Gets or sets a value indicating that the item has been purchased.
	* Setting the value also saves it to the preferences.
	* 
	* @value True if the item has been purchased, otherwise false.
	*/
	public boolean getPurchased()
	{
		return purchased;
	}
	/**
	 * Saves at once, through setPrefs, under the current prefsString.
	 */
	public void setPurchased(boolean value)
	{
		purchased = value;
		
		setPrefs();
	}
}
