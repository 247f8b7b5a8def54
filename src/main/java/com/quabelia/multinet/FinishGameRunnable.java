/*
 * Runs a session handler's finish-game callback, skipping it when the handler or its event handler
 * is null, while holding the handler's lock.
 */
package com.quabelia.multinet;

class FinishGameRunnable implements Runnable
{
	MNDirect.SessionEventHandler sessionHandler;
	
	FinishGameRunnable(final MNDirect.SessionEventHandler handler)
	{
		sessionHandler = handler;
	}
		
	@Override
	public void run()
	{
		if( sessionHandler != null )
		{
			// Holding the handler's monitor keeps the null check and the callback together under
			// one lock.
			synchronized( sessionHandler )
			{
				if( sessionHandler.eventHandler != null )
					sessionHandler.eventHandler.mnDirectDoFinishGame();
			}
		}
	}
}
