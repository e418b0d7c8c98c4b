package com.amazon.whisperplay.fling.media.controller.impl;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.ExtendedInfo;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.fling.media.SimplePlayer;
import com.amazon.whisperlink.service.fling.media.SimplePlayerStatus;
import com.amazon.whisperlink.services.WPCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.android.WhisperLinkPlatform;
import com.amazon.whisperlink.services.android.WhisperLinkPlatformListener;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.ThreadUtils;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.fling.media.controller.DiscoveryController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;

public class WhisperplayControllerAdaptor {
	private static final String TAG = "WhisperplayControllerAdapter";
	//Max server threads to be used by the WPServer
    private static final int MAX_SERVER_THREADS = 12;
    //Registered devices map
    private static Map<String, PlayerDeviceImpl> mListenerMap = new HashMap<String, PlayerDeviceImpl>();
    // Track the user  discovery listener
    private static DiscoveryController.IDiscoveryListener mDiscoveryListener;
    private static WPServer mCallbackHandler;
    private static Object mRegistrarCallbackLock = new Object();
    private static Object mWhisperPlayAvailableLock = new Object();
    private static volatile boolean mWhisperPlayAvailable = false;
    private static String mServiceId;
    private static DescriptionFilter IdFilter;
    
    public static final void initialize(Context ctx, String serviceId,
			DiscoveryController.IDiscoveryListener listener) {
		mDiscoveryListener = listener;
		mServiceId = serviceId;
		IdFilter = new SimpleFilter.ServiceIdFilter(mServiceId);
		// Players from an earlier session are dropped so they are not reused for new discoveries.
		mListenerMap.clear();
		WhisperLinkPlatform.bind(ctx, mListener);
	}
    
    public static final void initialize(Context ctx, DiscoveryController.IDiscoveryListener listener) {
    	initialize(ctx, "amzn.thin.pl", listener);
    }
    
    
    public static final void teardown() {
    	// The discovery listener is cleared first so no discovery callbacks reach the client while
    	// shutting down. Resetting the flag afterwards makes later getHandler calls wait for the
    	// next connect.
    	mDiscoveryListener = null;
        WhisperplayControllerAdaptor.shutdownAdapter();  
        WhisperLinkPlatform.unbind(mListener);
        mWhisperPlayAvailable = false;
    }
    
	static final void deviceAdded(Device dev) {
		if (mDiscoveryListener != null) {
			try {
				// A player already in the map is reused so the listener sees the same instance. A
				// new one is not added to the map.
				PlayerDeviceImpl player = mListenerMap.get(dev.getUuid());
				if (player == null) {
					player = new PlayerDeviceImpl(dev);
				}
				mDiscoveryListener.playerDiscovered(player);
			} catch (Exception e) {
				Log.e(TAG, "Exception in client discovery callback", e);
			}
		}
	}
	
	static final void deviceRemoved(Device dev) {
		if (mDiscoveryListener != null) {
			try {
				// Removing here means later status changes for this uuid are dropped. The listener
				// still gets a player object even if none was registered.
				PlayerDeviceImpl player = mListenerMap.remove(dev.getUuid());
				if (player == null) {
					player = new PlayerDeviceImpl(dev);
				}

				mDiscoveryListener.playerLost(player);
			} catch (Exception e) {
				Log.e(TAG, "Exception in client discovery (removed) callback", e);
			}
		}
	}
	
	static final void statusChange(String deviceUuid, SimplePlayerStatus status, long position) {
		// Status for a uuid that is not in the map is ignored.
		PlayerDeviceImpl player = mListenerMap.get(deviceUuid);
		if (player != null) {
			player.statusChange(status, position);
		}
	}

	/**
	 * This is the live map itself, not a copy, so changes made through it affect every lookup
	 * here.
	 */
	protected static final Map<String, PlayerDeviceImpl> getListenerMap() {
		return mListenerMap;
	}
	
	
	/**
	 * Returns null when the device uuid is already in the map, so a player is never handed a
	 * second callback.
	 */
	static final DeviceCallback registerHandlerForDevice(Device device) {
		/* Prevent access to registered players*/
		if (!mListenerMap.containsKey(device.getUuid())) {
			Log.i(TAG, "registerHandlerForDevice - getting from processor");
			return getHandler();
		}
		else {
			Log.i(TAG, "registerHandlerForDevice - already registered");
		}
		
		return null;
	}

	
	/**
	 * Blocks until onConnected has started the server and registered with the registrar. An
	 * interrupt is only logged and the wait resumes, so this never returns early; calling it
	 * before the platform connects stalls the calling thread.
	 */
	static final DeviceCallback getHandler() {
		synchronized (mWhisperPlayAvailableLock) {
			while (!mWhisperPlayAvailable) {
				try {
					Log.d(TAG, "getHandler - wait for WhisperPlayAvailable");
					mWhisperPlayAvailableLock.wait();
				} catch (InterruptedException e) {
					Log.e(TAG, "InterruptedException msg="+e);
				}
			}
		}
		
		if (mCallbackHandler != null) {
			// Every caller gets the same callback object from the ProxyStatusCallback processor.
			// The lines below stamp this phone's manufacturer and model into its device info,
			// creating the info first when it is absent.
			DeviceCallback handler = ((WPCallback)mCallbackHandler.
					findProcessor(ProxyStatusCallback.class)).getRegisteredCallback();
			
			if(handler.device.getExInfo() == null){
            	handler.device.setExInfo(new ExtendedInfo());
            }
			handler.device.exInfo.setManufacturer(Build.MANUFACTURER);
			handler.device.exInfo.setModel(Build.MODEL);
			handler.device.exInfo.setManufacturerIsSet(true);
			handler.device.exInfo.setModelIsSet(true);
			return handler;
		}
		else {
			Log.e(TAG, "getHandler - mCallbackHandler was null");
			return null;
		}
	}
	

	static final void unregisterHandlerForDevice(Device device) {
		Log.i(TAG, "unregisterHandlerForDevice - Removing device from the map");
        mListenerMap.remove(device.getUuid());
	}
	
	static final Connection<SimplePlayer.Iface, SimplePlayer.Client> getConnection(Device dev) {
		// The lookup is narrowed to this service id on this one device.
		DescriptionFilter deviceIdFilter = new SimpleFilter.ServiceIdDeviceFilter(mServiceId,dev);
		return new Connection<SimplePlayer.Iface, SimplePlayer.Client>(
				dev,
				WhisperLinkUtil.quickDescriptionLookup(deviceIdFilter),
				new SimplePlayer.Client.Factory() );
	}
	
	// go to Registrar to get any devices that are currently supporting Fling Service
	private static final void initRegistrarListener() {
		Connection<Registrar.Iface, Registrar.Client> regConn = null;
		Registrar.Iface registrar = null;
		try {
			regConn = WhisperLinkUtil.getRegistrarConnection();
       	 	registrar = (Registrar.Iface) regConn.connect();
       	 	if (mCallbackHandler != null) {
				// Adding and deregistering the registrar listener share this lock, so the two
				// never overlap.
				synchronized (mRegistrarCallbackLock) {
					registrar.addRegistrarListener(((WPCallback) mCallbackHandler
							.findProcessor(RegistrarListener.class)).
							getRegisteredCallback());
					Log.i(TAG,"initRegistrarListener - searchAll");
					/* Search over all available explorers except tcomm */
					List<String> list = registrar.getAvailableExplorers();
					// The explorer list from the registrar is edited in place to leave out tcomm.
					// A null list becomes empty rather than failing in searchAll.
					if (list != null) {
						list.remove("tcomm");
					} else {
						list = new ArrayList<String>();
					}
					registrar.searchAll(null, list, false);
					List<Device> devices = getKnownDevicesExceptTCOMMOnlyTransports(registrar, IdFilter);

					if (devices != null) {
						for (Device dev : devices) {
							
							// Each callback is guarded on its own, so one failing device does not
							// stop the rest from being reported.
							try {
								mDiscoveryListener.playerDiscovered(new PlayerDeviceImpl(dev));  
							} catch (Exception e) {
								Log.e(TAG, "Exception in client discovery callback", e);								}
							}
						}
					Log.i(TAG,"Number of initial devices supporting:"+(devices == null ? 0 : devices.size()));
       	 			}
       	 		}
       	 	else {
       	 		Log.e(TAG,"initRegistrar - CallbackHandler was null");
       	 	}
		}
		catch (TException e) {
			Log.e(TAG, "TException connecting to registrar", e);
		} finally { 
			if (regConn != null) {
				regConn.close();
			}
		}
    }
	
	// remove the registrar callback handler
	private static void removeRegistrarListener() {
		// Every failure is logged and swallowed, so shutdown always goes on to stop the server.
		try {
			Log.i(TAG, "removeRegistrarListener - Enter");

			Connection<Registrar.Iface, Registrar.Client> regConn = WhisperLinkUtil.getRegistrarConnection();
			Registrar.Iface registrar = null;
			try {
				registrar = (Registrar.Iface) regConn.connect();

				if (mCallbackHandler != null) {
					synchronized (mRegistrarCallbackLock) {
						registrar
								.deregisterCallback(((WPCallback) mCallbackHandler
										.findProcessor(RegistrarListener.class)).getRegisteredCallback());
						Log.i(TAG, "removeRegistrarListener - Exit");
					}
				}
			} finally {
				regConn.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception msg= ", e);
		}
	}
		
	/** Run on worker thread */
	private static final WhisperLinkPlatformListener mListener = new WhisperLinkPlatformListener() {
		/**
		 * Called when the WhisperlinkPlatformService becomes available.
		 * Create the WPServer, and run it on Background thread.
		 */
		@Override
		public final void onConnected() {
			ThreadUtils.runInWorker(new Runnable() {
                @Override
                public final void run() {
                    try {
                        Log.i(TAG, "WhisperLinkPlatform connected");                        
                        // Create the WPServer
                        mCallbackHandler = WhisperLinkUtil.createDefaultServer(
                            new WPProcessor[] {                                     
                                // RegistrarListener
                                new RegistrarListener(mServiceId),
                                new ProxyStatusCallback()
                            }, MAX_SERVER_THREADS);
                                              
                        Log.i(TAG,"WhisperLinkPlatform connected - start callback handler");
                        mCallbackHandler.start();                                                    
                        Log.i(TAG,"WhisperLinkPlatform connected - init registrarListener");
                        initRegistrarListener();
						// The flag is set only after registrar setup, so getHandler waiters resume
						// with a working handler. If any step above throws, the flag stays false
						// and those waiters keep waiting.
						synchronized (mWhisperPlayAvailableLock) {
							Log
									.i(
											TAG,
											"WhisperLinkPlatform connected - synchronized enter");
							mWhisperPlayAvailable = true;
							mWhisperPlayAvailableLock.notifyAll();
							Log
									.i(TAG,
											"WhisperLinkPlatform connected - synchronized exit");
						}
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: ", e);
                    }
                }           
            });
		}
		
		
		/**
         * Called when the WhisperlinkPlatformService is unbound.
         */
		@Override
		public final void onDisconnected() {}
		
		/**
         * Called when the WP connect fails to establish a connection to the WLP.
         */
		@Override
		public final void onConnectFailed(int errorCode) {
			if ( mDiscoveryListener != null )
	    	{
	    		try {
					mDiscoveryListener.discoveryFailure();
				} catch (Exception e) {
					Log.e(TAG, "Exception in client discovery failure callback", e);
				}
	    	}		
		}
		
		/**
		 * Called when the WP disconnect fails to tear down the connection to the WLP.
		 */
		@Override
		public final void onDisconnectFailed(int errorCode) {}
	};
	
	// cleanup the registrarListener and the callbackHandler
	private static void cleanupCallbackHandler()
	{
		// unregisterCallback
		removeRegistrarListener();
							 		
		mCallbackHandler.stop();
	}
	
	private static void shutdownAdapter() {
        Log.i(TAG, "shutdownAdapter - Init");
        
        if (mCallbackHandler != null) {                 
        	Log.i(TAG, "shutdownAdapter - Enter");
        	cleanupCallbackHandler();
        	mCallbackHandler.stop();
        	mCallbackHandler = null;
        	Log.i(TAG, "shutdownAdapter - Exit");
        }
	}
	
	// return list of known devices matching the filter that have a route other than cloud only
	private static List<Device> getKnownDevicesExceptTCOMMOnlyTransports(Registrar.Iface registrar, DescriptionFilter filter) throws TException
	{
		List<Device> knownDevices = registrar.getKnownDevices(filter);
		List<Device> knownDevicesOnViableRoutes = new ArrayList<Device>();
		
		for(Device dev : knownDevices){
			if (isDeviceHasOnlyTCOMMRouteOrNone(dev)) { 
				continue;
			}
			
			knownDevicesOnViableRoutes.add(dev);
		}
		return knownDevicesOnViableRoutes;
	}
	
	// true if the device has no routes or only the cloud (TCOMM) route
	private static boolean isDeviceHasOnlyTCOMMRouteOrNone(Device dev)
	{
		// No routes or an empty map gives true, {"cloud"} gives true, {"cloud","inet"} gives
		// false, and {"inet"} gives false.
		if(dev.isSetRoutes()) {
			Map<String, Route> routes=dev.getRoutes();
			Log.d(TAG, "device=" + dev.getUuid() + " routes="+routes.keySet().toString());
			if(routes.size()>0) {
				if(routes.containsKey("cloud")){
					return routes.size()==1;
				}else {
					return false;
				}	
			}
		}
		return true;
	}
	
}
