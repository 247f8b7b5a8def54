/*
 * Holds one incoming message's bytes, the sender's player ID and whether it came reliably.
 */
package com.ixrarel.airwings;

public class ReceivedMessage {

	public byte[] message;
	public long playerID;
	public boolean reliable;

	public ReceivedMessage(byte[] _message, long _playerID, boolean _reliable)
	{
		message = _message;
		playerID = _playerID;
		reliable = _reliable;
	}
}
