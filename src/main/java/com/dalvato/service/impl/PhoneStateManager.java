/*
 * Tracks the SIM card's identity and the device's network state for a service host, answering
 * request broadcasts with result broadcasts. onCreate reads the SIM state once. It compares the
 * current SIM serial with the one kept in preferences to set the swap flag, then broadcasts the
 * swap flag and an internal country code. After that, a receiver reacts to SIM state changes and
 * request actions, running each broadcast on a new thread locked on the manager. The static
 * helpers let callers send those requests or query connectivity without an instance, and
 * PhoneStateShareObject exposes Wi-Fi, roaming, connection and swap state to other components.
 * close() drops the receiver and network-listener registrations that onCreate made.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.tools.PreferencesManager;

import java.util.List;
import java.util.Map;

/**
 * Also listens to network events from a shared register so it can announce when the active network
 * is mobile.
 */
public class PhoneStateManager extends BAbstractServiceComponent implements NetworkManager.NetworkEventListener {
	
	// Components	
	protected Context mContext;
	/**
	 * The system services below are fetched in onCreate and stay null until it runs.
	 */
	protected WifiManager mWifiManager;
	protected TelephonyManager mTelManager;
	protected ConnectivityManager mConnectivityManager;
	protected PhoneStateShareObject mPhoneStateShareObject;
	/**
	 * Taken from the shared objects under "NetworkShareObject"; when absent, no network events
	 * reach this manager.
	 */
	private NetworkManager.INetworkEventRegister mNetworkEventRegister;				
	/**
	 * True once onCreate has registered the receiver; close() checks it so unregisterReceiver runs
	 * only once.
	 */
	protected boolean mRegistered;
	
	// Sim data
	protected boolean mSimSwap;	
	/**
	 * Serial read from the SIM in the READY state, compared case-insensitively against
	 * mOldSimNumber.
	 */
	protected String mSimNumber;
	/**
	 * Operator string from getSimOperator: the first three characters are the MCC, the rest the
	 * MNC.
	 */
	protected String mSimMccMnc;
	/**
	 * Set once a non-empty serial has been read; it gates swap answers and stops SIM_STATE_CHANGED
	 * from re-reading the serial.
	 */
	protected boolean mSimNumberReady;
	/**
	 * Set once a non-empty operator string is known; MCC requests are ignored while it is false.
	 */
	protected boolean mSimMccReady;	
	/**
	 * Serial stored in preferences when onCreate ran; an empty value means none was saved and
	 * counts as a first run.
	 */
	protected String mOldSimNumber;
	/**
	 * From the config key "SaveNewSimNumberOnSwap"; when true, a detected swap immediately
	 * replaces the stored serial, so the next startup compares against the new SIM.
	 */
	private boolean mSaveNewSimNumberOnSwap = false;
	
	// Const
	private static final String TAG = "PhoneStateManager - ";		

	/* Related broadcast actions */
	public static final String ACTION_GET_SIM_MCC =
		"com.dalvato.service.phonebackup.getsimmcc";
	
	public static final String ACTION_GET_SIM_MCC_AND_MNC =
		"com.dalvato.service.phonebackup.getsimmccandmnc";
	
	public static final String ACTION_CHECK_SIM_SWAP =
		"com.dalvato.service.phonebackup.checksimswap";
	
	public static final String ACTION_DEACTIVATE_WIFI =
		"com.dalvato.service.phonebackup.deactivatewifi";
	
	public static final String ACTION_ACTIVATE_WIFI =
		"com.dalvato.service.phonebackup.activatewifi";
	
	/**
	 * Result of a swap check, carrying the MESSAGE_SIM_SWAP boolean.
	 */
	public static final String ACTION_SIM_READY_RESULT =
		"com.dalvato.service.phonebackup.simready";
	
	/**
	 * Carries the MESSAGE_SIM_COUNTRY bucket computed by sendSimMcc.
	 */
	public static final String ACTION_SIM_MCC_RESULT =
		"com.dalvato.service.phonebackup.mccresult";
	
	/**
	 * Carries the numeric country and network plus the raw MCC+MNC string.
	 */
	public static final String ACTION_SIM_MCC_MNC_RESULT =
		"com.dalvato.service.phonebackup.mccmncresult";
	
	public static final String ACTION_RESET_SIM_SWAP =
		"com.dalvato.service.phonebackup.resetsimswap";
	
	public static final String ACTION_RESET_SIM_NUMBER =
		"com.dalvato.service.phonebackup.resetsimnumber";
	
	/**
	 * Platform action, registered separately from the app's own actions in onCreate.
	 */
	public static final String ACTION_SIM_STATE_CHANGED =
		"android.intent.action.SIM_STATE_CHANGED";
	
	/**
	 * Sent by networkConnected when the active network is mobile.
	 */
	public static final String ACTION_3G_NETWORK_ACTIVATED =
		"com.dalvato.service.phonebackup.3gnetworkactivated";
		
	// Intent extra names
	/**
	 * @ingroup ActionIntentExtra
	 * Name of the result intent extra for SIM swap.
	 */
	public static final String MESSAGE_SIM_SWAP = "simswap";
	/**
	 * @ingroup ActionIntentExtra
	 * Name of the result intent extra for Sim number.
	 */
	public static final String MESSAGE_SIM_NUMBER = "simnumber";
	/**
	 * @ingroup ActionIntentExtra
	 * Name of the result intent extra for Sim country.
	 */
	public static final String MESSAGE_SIM_COUNTRY = "simCountry";
	/**
	 * Extras filled only by sendSimMccMnc.
	 */
	public static final String MESSAGE_SIM_NETWORK = "simNetwork";
	public static final String MESSAGE_SIM_MCC_MNC = "simMccMnc";
	
	/**
	 * Name under which the share object is published.
	 */
	public final static String PHONESTATE_SHARE_OBJECT = "PhoneStateShareObject";
	
	/**
	 * MCC prefixes that sendSimMcc maps to buckets: 208 and 647 give 1, 234 and 260 give 2, 214
	 * gives 3.
	 */
	public final static String SIM_MCC_208 = "208";
	public final static String SIM_MCC_647 = "647";
	public final static String SIM_MCC_234 = "234";
	public final static String SIM_MCC_260 = "260";
	public final static String SIM_MCC_214 = "214";
	public static final int DEBUG_SIM_MCC_VALUE = 0;
	public static final int DEBUG_SIM_MNC_VALUE = 0;
	public static final String EMULATOR_MCC_MNC = "310260";

	
	/**
	 * The static helpers only send broadcasts; the running manager's receiver does the work and
	 * answers with result broadcasts. This one empties the stored serial.
	 */
	public static void resetSimNumber(Context a_Context) {	
		a_Context.sendBroadcast(new Intent(PhoneStateManager.ACTION_RESET_SIM_NUMBER));
	}	
	
	/**
	 * Accepts the current SIM: clears the swap flag and makes the current serial the stored
	 * baseline.
	 */
	public static void resetSimSwap(Context a_Context) {
		a_Context.sendBroadcast(new Intent(PhoneStateManager.ACTION_RESET_SIM_SWAP));
	}
	
	/**
	 * Gets an ACTION_SIM_READY_RESULT reply only once a serial has been read.
	 */
	public static void getSimSwap(Context a_Context) {			
		a_Context.sendBroadcast(new Intent(PhoneStateManager.ACTION_CHECK_SIM_SWAP));
	}			
		
	
	/**
	 * The receiver turns Wi-Fi off and sets the "wifideactivated" preference flag; activateWifi
	 * clears it.
	 */
	public static void deactivateWifi(Context a_Context) {
		a_Context.sendBroadcast(new Intent(PhoneStateManager.ACTION_DEACTIVATE_WIFI));
	}
	
	public static void activateWifi(Context a_Context) {
		a_Context.sendBroadcast(new Intent(PhoneStateManager.ACTION_ACTIVATE_WIFI));
	}
	
	/**
	 * Gets an ACTION_SIM_MCC_RESULT reply only while mSimMccReady is true.
	 */
	public static void getSimMCC(Context a_Context) {			
		a_Context.sendBroadcast(new Intent(PhoneStateManager.ACTION_GET_SIM_MCC));
	}
	
	public static void getSimMccMnc(Context a_Context) {			
		a_Context.sendBroadcast(new Intent(PhoneStateManager.ACTION_GET_SIM_MCC_AND_MNC));
	}
	
	/**
	 * True only when getNetWorkType returns "wifi"; that method falls back to "unknown", never
	 * null.
	 */
	public static boolean isWifiNetWork(Context a_Context) {
		
		String aNetWorkType = getNetWorkType(a_Context);
		if (aNetWorkType != null) {
			return (aNetWorkType.equals("wifi")); 
		}
		
		return false;
		
	}
	
	/**
	 * Maps the active network to a label, defaulting to "unknown" when there is no connectivity
	 * service, no active network, or a type or mobile subtype not listed below.
	 */
	public static String getNetWorkType(Context a_Context) {
		String result = "unknown";

		ConnectivityManager cm = 
			(ConnectivityManager) a_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			
			if (networkInfo != null) {
				switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					result = "wifi";
					break;
				case ConnectivityManager.TYPE_MOBILE:
					switch (networkInfo.getSubtype()) {
					case TelephonyManager.NETWORK_TYPE_CDMA:
						result = "cdma";
						break;
					case TelephonyManager.NETWORK_TYPE_GPRS:
						result = "gprs";
						break;
					case TelephonyManager.NETWORK_TYPE_EDGE:
						result = "edge";
						break;
					// HSDPA, HSUPA, HSPA and UMTS all report "3g".
					case TelephonyManager.NETWORK_TYPE_HSDPA:
					case TelephonyManager.NETWORK_TYPE_HSUPA:
					case TelephonyManager.NETWORK_TYPE_HSPA:
						result = "3g"; // More than 3G 
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
						result = "3g";
						break;

					default:
						break;
					}
					break;
				default:
					break;
				}
			}
		}
		return result;
	}

	/**
	 * False when the telephony service is unavailable.
	 */
	public static boolean isRoamingNetwork(Context a_Context) {
		TelephonyManager oTelephonyManager 
			= (TelephonyManager)a_Context.getSystemService(Context.TELEPHONY_SERVICE);
		if (oTelephonyManager != null) {
			return oTelephonyManager.isNetworkRoaming();
		} else {
			return false;

		}
	}
	
	
	/**
	 * Counts as connected when the active network is CONNECTED; otherwise it falls back to the
	 * telephony data state. It returns false when there is no active network at all.
	 */
	public static boolean isNetworkConnected(Context a_Context) {
		boolean bIsNetworkConnected = false;
		
		ConnectivityManager cm 
			= (ConnectivityManager) a_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		 
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			 
			if (networkInfo != null) {
				// L'état CONNECTED permet de vérifier qu'on est connecté.
				if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
					bIsNetworkConnected = true;
				} else {
					
					// On regarde si on est connecte en GPRS
					TelephonyManager oTelephonyManager = (TelephonyManager)a_Context.getSystemService(Context.TELEPHONY_SERVICE);
					if (oTelephonyManager != null) {
						bIsNetworkConnected = (oTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED);
					}
				}
			}
		}

		return bIsNetworkConnected;
	}
		
	
	/**
	 * Order matters: mContext must be set before registering receivers and before reading the
	 * stored serial, and the baseline serial is loaded before the SIM state is inspected.
	 */
	@Override
	public void onCreate(
			IServiceManager xServiceManager,
			ServiceParserConfig.TServiceParameters a_ConfigParams,
			Map a_ShareObjects) {

		mContext = (Context) xServiceManager.getContext();
		if (a_ConfigParams != null) {
			// A missing key parses as false, so saving on swap is off by default.
			mSaveNewSimNumberOnSwap = Boolean.parseBoolean(a_ConfigParams.get("SaveNewSimNumberOnSwap"));			
		}

		// Register broadCast receiver
		IntentFilter filter = new IntentFilter(ACTION_GET_SIM_MCC);		
		filter.addAction(ACTION_CHECK_SIM_SWAP);
		filter.addAction(ACTION_RESET_SIM_SWAP);		
		filter.addAction(ACTION_RESET_SIM_NUMBER);
		filter.addAction(ACTION_DEACTIVATE_WIFI);
		filter.addAction(ACTION_ACTIVATE_WIFI);
		filter.addAction(ACTION_GET_SIM_MCC_AND_MNC);
				
		// Not exported, so other apps cannot send these actions to this receiver. The platform's
		// SIM state comes from the phone process, so it keeps a registration of its own.
		mContext.registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		// The same receiver object serves both registrations, so the single unregisterReceiver in
		// close() removes both.
		mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_SIM_STATE_CHANGED));
		mRegistered = true;
		mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		mTelManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

		mNetworkEventRegister = (NetworkManager.INetworkEventRegister)a_ShareObjects.get("NetworkShareObject");
		if (mNetworkEventRegister != null) {
			mNetworkEventRegister.registerNetworkEvent(this);
		}

		mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Baseline for swap detection; an empty string means no SIM has been recorded yet.
		mOldSimNumber = getPreviousSimNumber();
		
		// Sim state
		int Simstate = 0;
		// Simstate stays 0, the value of SIM_STATE_UNKNOWN, when there is no telephony service.
		if(mTelManager != null) {
			Simstate = mTelManager.getSimState();
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG+"The service does exist setting SimState to "+ Simstate);
		}
		if (Simstate == 0) {
			// Let's check whether the device is an LG one 
			String manuf = Build.BRAND;			
			// Only the "LGE" brand with a non-null operator string is promoted from unknown to
			// READY.
			if (manuf != null && manuf.equalsIgnoreCase("LGE") && mTelManager.getSimOperator() != null) {
				// LG workaround: an unknown state with a known operator is treated as "SIM_STATE_READY" 
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG+"LG device workaround - Sim State is changed to READY");
				Simstate = TelephonyManager.SIM_STATE_READY;
			}
		}
		// ABSENT and UNKNOWN share the no-SIM branch; other non-READY states go to the unmanaged
		// branch below.
		if (Simstate != TelephonyManager.SIM_STATE_ABSENT && Simstate != TelephonyManager.SIM_STATE_UNKNOWN) {
			
			if (Simstate == TelephonyManager.SIM_STATE_READY) {
				// Sim MCC+MNC	
				mSimMccMnc = mTelManager.getSimOperator();			
				if (AppConfig.DEBUG) Log.v ("PHONEBACKUP_SRV", TAG + "MCC+MNC : " + mSimMccMnc);
				// Sim Serial
				mSimNumber = mTelManager.getSimSerialNumber();
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG+ "SIM_STATE_READY: old SimSerialNumber = "+mOldSimNumber);		
				if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG+ "SIM_STATE_READY: new SimSerialNumber = "+mSimNumber);
				// An empty or null serial leaves mSimNumberReady false and sends no swap result.
				if (mSimNumber != null && mSimNumber.length() > 0) {
					// Let's check if theses are different				
					if (mOldSimNumber != null && mOldSimNumber.length() != 0 && mSimNumber != null && !mSimNumber.equalsIgnoreCase(mOldSimNumber)) {
						mSimSwap = true;
						if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG+ "SIM_STATE_READY: simswap detected");
						if (mSaveNewSimNumberOnSwap) {
							if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG+ "SIM_STATE_READY save new SimSerialNumber = "+mSimNumber);
							saveSimNumber(mSimNumber);
							
						}
						
					}
					mSimNumberReady = true;

					
					// First time
					if (mOldSimNumber == null || mOldSimNumber.length() == 0) { 
						saveSimNumber(mSimNumber);
						
					}							
					// Announces the swap state once at startup; later requests go through
					// ACTION_CHECK_SIM_SWAP.
					sendSimSwap(mContext);

				} else {
					Log.e("PHONEBACKUP_SRV" , TAG + "Sim serial number is unavailable.");			
				}
				
				// debugSimMCC returns false here, so only a non-empty operator string marks the
				// MCC as ready.
				if (debugSimMCC() || (mSimMccMnc != null && mSimMccMnc.length() > 0)) {
					// Sim provider
					mSimMccReady = true;		
					sendSimMcc(mContext);
				}
				
			} else {
				// States such as a locked SIM clear both flags; sendSimMcc then broadcasts bucket
				// 0 if no operator string was read.
				Log.e("PHONEBACKUP_SRV" , TAG + "Unmanageed sim state");
				mSimNumberReady = false;
				mSimMccReady = false;				
				sendSimMcc(mContext);
			}
			
			
		} else {					
			// no sim card in the device, or unknown state
			mSimNumberReady = false;
			mSimMccReady = false;				
			sendSimMcc(mContext);
			
		}
		
		
		// Created last, so the share object only sees a fully initialised manager.
		mPhoneStateShareObject = new PhoneStateShareObject(PHONESTATE_SHARE_OBJECT, this);						
		
	}
	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {

	}

	@Override
	public void onDestroy() {
		// Same teardown as an explicit close().
		close();
	}
	
	@Override
	public ShareObject getShareObject() {
		return mPhoneStateShareObject;
	}
	
	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}
	
	@Override
	public boolean isStarted() {
		// Always reports started; there is no separate start step.
		return true;
	}
	
	@Override
	public void onStart(Object xParams) {

	}
	@Override
	public Object onBind(Object xIntent) {
		return null;
	}
	
	
	/**
	 * Broadcasts only when the active network is mobile; Wi-Fi connections are ignored.
	 */
	@Override
	public void networkConnected() {
		if (mConnectivityManager != null) {
			NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV" , TAG + "MyPhoneStateListener.onDataConnectionStateChanged 3G network activated");
				mContext.sendBroadcast(new Intent(PhoneStateManager.ACTION_3G_NETWORK_ACTIVATED));												
			} 
		}
		
	}
	
	@Override
	public void networkDisConnected() {
		// Nothing to do here
		
	}
	
	@Override
	public void networkSwitch() {
		// A switch is handled like a new connection, so moving onto mobile data is announced too.
		networkConnected();		
		
	}
	

	/**
	 * Each broadcast runs on a fresh thread that locks the manager, so concurrent broadcasts
	 * cannot interleave updates to the SIM fields.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context a_Context, final Intent a_Intent) {

			Thread oThread = new Thread() {

				@Override
				public void run() {
					synchronized (PhoneStateManager.this) {
					// Check for intent action
					
					if (a_Intent.getAction().equalsIgnoreCase(PhoneStateManager.ACTION_GET_SIM_MCC)) {

						if (AppConfig.DEBUG)  Log.v("PHONEBACKUP_SRV" , TAG + "onReceive GET_SIM_MCC");

						// Requests that arrive before the operator is known get no reply; the
						// result is sent later, when a READY state change marks the MCC ready.
						if (mSimMccReady) {
							sendSimMcc(mContext);	
						}

					} else if (a_Intent.getAction().equalsIgnoreCase(PhoneStateManager.ACTION_GET_SIM_MCC_AND_MNC)) {

						if (AppConfig.DEBUG)  Log.d("PHONEBACKUP_SRV" , TAG + "onReceive GET_SIM_MCC_AND_MNC");

						if (mSimMccReady) {
							sendSimMccMnc(mContext);	
						}

					} else if (a_Intent.getAction().equalsIgnoreCase(PhoneStateManager.ACTION_SIM_STATE_CHANGED)) {
						// SIM State Changed
						// Reading SIM State

						if (AppConfig.DEBUG)  Log.v("PHONEBACKUP_SRV" , TAG + "onReceive SIM_STATE_CHANGED");

						// The state is read from TelephonyManager, not from the intent extras.
						if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
							if (AppConfig.DEBUG)  Log.v("PHONEBACKUP_SRV" , TAG +"SIM state absent");

							// Removing the SIM clears both flags, so the next READY event re-reads
							// the serial and operator.
							mSimNumberReady = false;
							mSimMccReady = false;				
							sendSimMcc(mContext);
						} 
						else if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
							// SIM state READY

							if (!mSimNumberReady) {
								// Only re-read while not ready, so repeated READY events do not
								// repeat the swap check.
								mSimNumber = mTelManager.getSimSerialNumber(); 
								if (AppConfig.DEBUG)  Log.v("PHONEBACKUP_SRV" , TAG +"SIM serial number: "+mSimNumber);

								if (mSimNumber != null && mSimNumber.length() > 0) {
									mSimNumberReady = true;
									
									// Let's check if theses are different								
									if (mOldSimNumber != null && mOldSimNumber.length() != 0 && !mSimNumber.equalsIgnoreCase(mOldSimNumber)) {
										// Same swap and first-run rules as in onCreate.
										mSimSwap = true;
										if (mSaveNewSimNumberOnSwap) {
											saveSimNumber(mSimNumber);
											
										}
										
									}
									
									// First time
									if (mOldSimNumber == null || mOldSimNumber.length() == 0) { 
										saveSimNumber(mSimNumber);
										
									}							
									sendSimSwap(mContext);
								}
							}
							if (!mSimMccReady) {		
								// Read only until a non-empty operator string is found; sendSimMcc
								// may then reset sync data if the country bucket changed.
								mSimMccMnc  =  mTelManager.getSimOperator();
								if (AppConfig.DEBUG)  Log.v("PHONEBACKUP_SRV" , TAG +"MCC+MNC: "+mSimMccMnc);

								if (mSimMccMnc != null && mSimMccMnc.length() > 0) {
									mSimMccReady = true;				
									sendSimMcc(mContext);											    
								}
							}
						}		
						
					
					} else if (a_Intent.getAction().equalsIgnoreCase(PhoneStateManager.ACTION_CHECK_SIM_SWAP)) {
						if (AppConfig.VERBOSE) Log.v("PHONEBACKUP_SRV", "PhoneStateManager onReceive ACTION_CHECK_SIM_SWAP");
						// Without a serial the request is dropped silently.
						if (mSimNumberReady) {
							sendSimSwap(mContext);
						}	    			    	

					} else if (a_Intent.getAction().equalsIgnoreCase(PhoneStateManager.ACTION_RESET_SIM_SWAP)) {
						// The current serial becomes both the in-memory and the stored baseline,
						// so later checks compare against it.
						mSimSwap = false;
						mOldSimNumber = mSimNumber;
						saveSimNumber(mSimNumber);
						
					} else if (a_Intent.getAction().equalsIgnoreCase(PhoneStateManager.ACTION_RESET_SIM_NUMBER)) {
						// Only the stored value is emptied; mOldSimNumber keeps its value until
						// onCreate runs again.
						saveSimNumber("");
						
					} else if (a_Intent.getAction().equalsIgnoreCase(PhoneStateManager.ACTION_DEACTIVATE_WIFI)) {
						deactvateWifi();
	    			    	
					} else if (a_Intent.getAction().equalsIgnoreCase(PhoneStateManager.ACTION_ACTIVATE_WIFI)) {
						actvateWifi();						

					}
					}


				}

			};

			oThread.start();

		}
	};

	/**
	 * Close all resources
	 * @category Initialization
	 */
	public void close() {


		// Can be called more than once: the mRegistered flag makes later calls skip
		// unregisterReceiver.
		if (AppConfig.VERBOSE) Log.d("PHONEBACKUP_SRV", TAG+"close");

		if (mNetworkEventRegister != null) {
			mNetworkEventRegister.unregisterNetworkEvent(this);
		}

		if (mRegistered) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mRegistered = false;
		}
	}
	
	/**
	 * True only when an active network exists and reports isConnected.
	 */
	private boolean isConnected() {
		boolean bCanLaunch = false;

		if (mConnectivityManager != null) {
			NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();

			if (networkInfo == null) {
				if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG +"canLaunchSync - No ActiveNetworkInfo");
			} else if (!networkInfo.isConnected()) {
				if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV",TAG +"canLaunchSync - NetWork is unavailable");
			} else {
				// Network connected
				bCanLaunch = true;					    		
			}
		} 
		return bCanLaunch;
	}
	
	private boolean isRoaming() {
		// Needs onCreate to have set mTelManager.
		return mTelManager.isNetworkRoaming();
	}
	
	/**
	 * True only when the active network's type is Wi-Fi.
	 */
	private boolean isWifi() {
		if (mConnectivityManager!= null) {
			NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                	return true;                
				default:
					return false;
				}
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Check if sim card has been swapped.
	 *
	 * @return true if sim card has been swapped. Otherwise, false
	 */
	protected boolean isSimSwapped() {
		// Reports a swap only once a serial has been read, even if the swap flag is set.
		return mSimNumberReady & mSimSwap;
	}
	/**
	 * Retrieve the IMSI number from device
	 * @category SimCard Management
	 * @return IMSI
	 */
	private String getIMSI() {
		// Needs onCreate to have set mTelManager.
		return mTelManager.getSubscriberId();
	}

	protected void sendSimSwap(Context a_Context) {
		// Puts the current mSimSwap value into the result broadcast.
		mContext.sendBroadcast(new Intent(PhoneStateManager.ACTION_SIM_READY_RESULT)
		.putExtra(PhoneStateManager.MESSAGE_SIM_SWAP,mSimSwap));
	}

	/**
	 * After toggling Wi-Fi, the preference flag records that this manager turned it off.
	 */
	protected void deactvateWifi() {
		mWifiManager.setWifiEnabled(false);
		
		wifiDeactivationDone();
	}
	
	protected void actvateWifi() {
		mWifiManager.setWifiEnabled(true);
		
		wifiActivationDone();
	}
	
	protected boolean debugSimMCC() {
		return false;
	}
	
	/**
	 * Example: operator "20801" gives MCC "208" and bucket 1. A stored 0 is overwritten; a stored
	 * 2 with new bucket 1 resets sync data and stores 1. A new bucket of 0 never overwrites a
	 * stored value.
	 */
	protected void sendSimMcc(Context a_Context) {
	
		// Getting the old value
		int oldSimCountry = PreferencesManager.getInt(
				a_Context, PreferencesManager.PREFS_NAME, "simmcc", 0);
		
		// Creating the new one
		int simCountry=0;
						
		// Needs at least three characters for the MCC; shorter strings leave the bucket at 0.
		if(mSimMccMnc != null && mSimMccMnc.length() > 2) {
			String mcc = mSimMccMnc.substring(0, 3);
			
			if (mcc.equalsIgnoreCase(PhoneStateManager.SIM_MCC_208) || mcc.equalsIgnoreCase(PhoneStateManager.SIM_MCC_647)) {
				simCountry = 1;					
			} else if (mcc.equalsIgnoreCase(PhoneStateManager.SIM_MCC_234) || mcc.equalsIgnoreCase(PhoneStateManager.SIM_MCC_260)) {
				simCountry = 2;
				
			} else if (mcc.equalsIgnoreCase(PhoneStateManager.SIM_MCC_214)) {
				simCountry = 3;
				
			} else {
				// Any MCC other than the listed ones falls into bucket 4.
				simCountry = 4;
			}					
		}
		
		// Value has changed
		if (oldSimCountry == 0) {
			PreferencesManager.setInt(a_Context, PreferencesManager.PREFS_NAME, "simmcc", simCountry);
		} else if (simCountry != 0 && oldSimCountry != simCountry) {
			// The new SIM is a different country sim
			if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV" , TAG + "sendSimMcc new Sim with different MCC");
			SyncManager.resetSyncInfos(mContext, true);
			PreferencesManager.setInt(a_Context, PreferencesManager.PREFS_NAME, "simmcc", simCountry);
		}
		
		// Set client app sim MCC parameter
		if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV" , TAG + "sendSimMcc internal country " + simCountry);	
		
		// The bucket is broadcast on every call, even when the stored value did not change.
		mContext.sendBroadcast(new Intent(PhoneStateManager.ACTION_SIM_MCC_RESULT)
		.putExtra(PhoneStateManager.MESSAGE_SIM_COUNTRY,simCountry));				
			
				
	}
	/**
	 * Example: "20801" gives country 208 and network 1, since the leading zero is lost as an int,
	 * while the raw string keeps it. Strings shorter than five characters send 0, 0 and null.
	 */
	protected void sendSimMccMnc(Context a_Context) {

		int simCountry = 0;
		int simNetwork=0;
		String aMccMnc = null;
		
		if(mSimMccMnc != null && mSimMccMnc.length() >= 5) {
			String aMcc = mSimMccMnc.substring(0, 3);
			String aMnc = mSimMccMnc.substring(3);
			simCountry = Integer.parseInt(aMcc);
			simNetwork = Integer.parseInt(aMnc);	
			aMccMnc  = mSimMccMnc;
		}	
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV" , TAG + "sendSimMccMnc country " + simCountry + ", network " + simNetwork);
		
		// Set result			
		mContext.sendBroadcast(new Intent(PhoneStateManager.ACTION_SIM_MCC_MNC_RESULT)
		.putExtra(PhoneStateManager.MESSAGE_SIM_COUNTRY,simCountry)
		.putExtra(PhoneStateManager.MESSAGE_SIM_NETWORK,simNetwork)
		.putExtra(PhoneStateManager.MESSAGE_SIM_MCC_MNC,aMccMnc));				

	}
	
	
	protected String getPreviousSimNumber() {
		// Returns an empty string when nothing was stored, which callers treat as a first run.
		return PreferencesManager.getString(
				mContext, 
				PreferencesManager.PREFS_SRV_NAME,
				PreferencesManager.PREFS_SRV_SIM_NUMBER, 
				"");
	}
	
	protected void saveSimNumber(String simNumber) {
		PreferencesManager.setString(
				mContext,
				PreferencesManager.PREFS_SRV_NAME,
				PreferencesManager.PREFS_SRV_SIM_NUMBER, 
				simNumber); 
	}
	
	/**
	 * Sets the flag recording that Wi-Fi was switched off by this manager.
	 */
	protected void wifiDeactivationDone() {
		
		// Activates the flag 		
		PreferencesManager.setBoolean(
				mContext, 
				PreferencesManager.PREFS_NAME, 
				"wifideactivated", 
				true);				
	}
	
	/**
	 * Clears the flag once Wi-Fi has been switched back on.
	 */
	protected void wifiActivationDone() {
		
		// Disactivates the flag 
		PreferencesManager.setBoolean(
				mContext, 
				PreferencesManager.PREFS_NAME, 
				"wifideactivated", 
				false);				
	}
	
	/**
	 * Read-only view of the phone's network and SIM state offered to other components.
	 */
	public interface PhoneState {
		 boolean getWifi();
		 
		 boolean getRoaming();
		 
		 boolean getConnected();
		 
		 boolean getSimSwapped();		 
		 
	}
	
	/**
	 * Inner class, so each getter delegates to the owning manager's private checks and uses its
	 * live fields.
	 */
	public class PhoneStateShareObject extends ShareObject implements PhoneState {
		public PhoneStateShareObject(
				String a_Name, 
				Object a_Object) {
			super(a_Name, a_Object);
		}
		
		/**
		 * Test if the phone is connected to a Wifi network
		 */
		@Override
		public boolean getWifi() {
			return isWifi();
		}
		
		/**
		 * Test if the phone is roaming
		 */
		@Override
		public boolean getRoaming() {
			return isRoaming();
		}
		
		/**
		 * Test if the phone is connected. WiFi or Mobile
		 */
		@Override
		public boolean getConnected() {
			return isConnected();
		}
		
		/**
		 * Test if the phone's SIM card has been swapped by another one.
		 */
		@Override
		public boolean getSimSwapped() {
			return isSimSwapped();
		}
		
		/**
		 * Not part of PhoneState; callers need the concrete type to read the subscriber id.
		 */
		public String getIMSI() {
			return PhoneStateManager.this.getIMSI();
		}
		
	}
}
