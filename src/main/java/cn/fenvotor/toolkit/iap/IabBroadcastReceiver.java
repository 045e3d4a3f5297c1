/*
 * Passes every broadcast it receives on to one listener and ignores the intent's contents. Which
 * broadcasts arrive depends on the filter the receiver is registered with.
 */
package cn.fenvotor.toolkit.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Hears the Play Store's purchases-updated broadcast and tells its listener. */
public class IabBroadcastReceiver extends BroadcastReceiver
{
	public interface IabBroadcastListener
	{
		void receivedBroadcast ();
	}

	private final IabBroadcastListener mListener;

	public IabBroadcastReceiver ( IabBroadcastListener listener )
	{
		mListener = listener;
	}

	@Override
	public void onReceive ( Context context, Intent intent )
	{
		// With a null listener the receiver does nothing.
		if ( mListener != null )
		{
			mListener.receivedBroadcast ();
		}
	}
}
