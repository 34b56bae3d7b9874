package co.calvitro.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Receives changes in system network and wakeup states and notifies the
 * chat service when needed
 */
public class ConnectivityReceiver extends BroadcastReceiver
{
	/**
	 * The last active network name used by the application
	 */
	String lastActiveNetworkName = null;

	/**
	 * Fires whenever a network condition changes / screen state changes
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Intent i = new Intent(context, ChatClientService.class);

		// Screen off is ignored; screen on and connectivity changes are
		// forwarded to the service
		if (!(action.equals("android.intent.action.SCREEN_OFF")))
		{
			if (action.equals("android.intent.action.SCREEN_ON"))
			{
				// Tells the service this start came from the screen turning on.
				i.putExtra("screenOn", true);
				context.startService(i); // just calling the onStartCommand of
											// the service would do stuff
			}
			else if (action
				.equals("android.net.conn.CONNECTIVITY_CHANGE"))
			{
				ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

				// if there's a network / not
				if (activeNetwork != null)
				{
					String networkName = activeNetwork.getTypeName();
					boolean isConnected;
					boolean networkChanged = false;
					activeNetwork.isConnectedOrConnecting();

					// check if connected / not
					isConnected = activeNetwork.isConnected();

					// The field starts as null, so the first connected broadcast this instance
					// handles always counts as a network change.
					if (isConnected && !networkName.equals(lastActiveNetworkName))
					{
						networkChanged = true;
						lastActiveNetworkName = networkName;
					}
					isConnected = isConnected
						&& (activeNetwork != null && activeNetwork
							.isConnected());

					// The service is only started while connected. Losing the network is not
					// forwarded.
					if (isConnected)
					{
						i.putExtra("networkChanged", networkChanged);
						i.putExtra("isConnected", isConnected);
						context.startService(i);
					}

				}
			}
		}

	}
}
