/*
 * Horizontal scroll view that drops fling momentum, turns off over-scrolling through a reflective
 * call from each constructor, and can defer its first programmatic scroll. The first forceScrollTo
 * only stores a position, and the next scrollTo goes there instead of to its own arguments.
 */
package com.ixrarel.airwings;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NoFlingHorizontalScroll extends HorizontalScrollView{

	static final int OVER_SCROLL_NEVER = 2;
	private Method M_setOverScrollMode;
	boolean setScrollCalled = false;

	private boolean forceScrollTo = false;
	private boolean firstTime = true;
	public int scrollX, scrollY;
	
	public NoFlingHorizontalScroll(Context context) {
			super(context);
			stopOverScroll();
		}

		public NoFlingHorizontalScroll(Context context, AttributeSet attrs) {
			super(context, attrs);
			stopOverScroll();
		}

		public NoFlingHorizontalScroll(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			stopOverScroll();
		}

		 /*
		  * Turns off over-scrolling where the platform supports it.
		  */

		 public void stopOverScroll() {
			try {
				setOverScrollModeAlt(OVER_SCROLL_NEVER);
			} catch (IOException e) {
				System.err.println("dump failed!");
			}
		 }


		  @Override
		  public void fling(int velocityX) {
					// Passes zero instead of the caller's velocity, so a fling adds no momentum.
					super.fling(0);
		  }

		  public void forceScrollTo(int x, int y)
		  {
			  // While a stored position is waiting to be used, further calls are ignored; after it
			  // is used, each call scrolls at once.
			  if(!forceScrollTo)
			  {
				  if(firstTime)
				  {
					  scrollX = x;
					  scrollY = y;
					  forceScrollTo = true;
					  firstTime = false;
				  }else
				  {
					  scrollTo(x, y);
				  }
			  }
		  }
		  
		  @Override
		  public void scrollTo(int x, int y)
		  {
			  // Uses the stored position once: after forceScrollTo(300, 0), a call to scrollTo(0,
			  // 0) scrolls to 300.
			  if(forceScrollTo)
			  {
				  forceScrollTo = false;
				  x = scrollX;
				  y = scrollY;
			  }
			  super.scrollTo(x, y);
		  }

		 private void initCompatibility() {
		  try {
			M_setOverScrollMode = getClass().getMethod("setOverScrollMode", new Class[] { Integer.TYPE });
			 } catch (NoSuchMethodException e) {
			
			 }
		 }

		 public void setOverScrollModeAlt(int mode) throws IOException {
			// The reflective attempt runs at most once per instance, even if the method lookup
			// failed.
			if(!setScrollCalled)
			{
				setScrollCalled = true;
			  	if(M_setOverScrollMode == null)
			  	{
					initCompatibility();
					// With no such method, it returns quietly and over-scroll is left unchanged.
					if (M_setOverScrollMode == null) {
						return;
					}
		  		}
		  		try {
			  		M_setOverScrollMode.invoke(this, new Object[] { mode });
		 	 	}  catch (InvocationTargetException ite)
		 	 	{
		  			// Rethrows the cause with its own type; only an IOException reaches the catch
		  			// in stopOverScroll.
		  			Throwable target = ite.getCause();
		    		if (target instanceof IOException) {
		      		throw (IOException) target;
		    	}
		    	if (target instanceof RuntimeException) {
		      		throw (RuntimeException) target;
		    	}
		    	if (target instanceof Error) {
		      		throw (Error) target;
		    	}
		    	throw new RuntimeException(ite);
		  	}catch (IllegalAccessException ie)
		    {
		     	System.err.println("unexpected " + ie);
		  	}
			}
	}
}
