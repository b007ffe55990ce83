package com.valtarel.util;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.valtarel.nmea.DaisyManager;
import com.valtarel.nmea.ExternalDataService;

/**
 * Starts, stops and binds the data service for one client, and hands the Messages the service
 * sends to the client's Handler. A client made while the service runs is bound at once.
 */
public class ServiceManager {

	private static final String LOG_TAG = "ServiceManager";

	// One USB AIS receiver forwarder for the whole app
	private static DaisyManager daisyManager;

	private final Context context;
	private final Class<? extends Service> serviceClass;
	private final Messenger incomingMessenger;
	private Messenger service;
	private boolean bound;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder == null) return;
			service = new Messenger(binder);
			try {
				Message msg = Message.obtain(null, ExternalDataService.MSG_REGISTER_CLIENT);
				msg.replyTo = incomingMessenger;
				service.send(msg);
			} catch (RemoteException e) {
				// The service died before the client could register: nothing to unregister later
				service = null;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public ServiceManager(Context context, Class<? extends Service> serviceClass, Handler incomingHandler) {
		this.context = context;
		this.serviceClass = serviceClass;
		this.incomingMessenger = new Messenger(incomingHandler);
		if (isRunning()) {
			bind();
		}
	}

	public void start() {
		context.startService(new Intent(context, serviceClass));
		bind();
	}

	public void stop() {
		unbind();
		context.stopService(new Intent(context, serviceClass));
	}

	public void bind() {
		if (!bound) {
			bound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
		}
	}

	public void unbind() {
		if (bound) {
			if (service != null) {
				try {
					Message msg = Message.obtain(null, ExternalDataService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = incomingMessenger;
					service.send(msg);
				} catch (RemoteException e) {
					// The service is gone already
				}
			}
			context.unbindService(connection);
			service = null;
			bound = false;
		}
	}

	public boolean isBound() {
		return bound;
	}

	public boolean isRunning() {
		return ExternalDataService.isRunning();
	}

	/** Forwards what the USB AIS receiver on port sends to the data service (UDP, localhost). */
	public void startDaisyManager(Context context, UsbSerialPort port) {
		if (daisyManager != null) daisyManager.stop();
		daisyManager = new DaisyManager();
		daisyManager.start(context, port);
		Log.d(LOG_TAG, "dAISy manager running: " + daisyManager.isRunning());
	}

	public boolean isRunningDaisyManager() {
		return daisyManager != null && daisyManager.isRunning();
	}
}
