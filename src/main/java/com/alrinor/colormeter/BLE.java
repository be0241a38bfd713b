package com.alrinor.colormeter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/* Bluetooth LE controller */
public class BLE {
	private BluetoothAdapter mBta = null;
	/**
	 * mUserRequested ensures the enable-Bluetooth request is shown at most once per BLE instance,
	 * whatever the user answers.
	 */
	private boolean mUserReqPending = false;
	private boolean mUserRequested = false;
	private BLEDevice mDev = null;
	final CMA mApp;
	
	/**
	 * All Logd calls shown use level 1, so with loglev 0 they neither format nor log.
	 */
	private static final int loglev = 0;
	static final void Logd(int lev, String msgFormat, Object ... args) {
		if (lev <= loglev) {
			String fmsg = String.format(msgFormat, args);
		    Log.d("BLE", fmsg);
		}
	}
	
	/* Private constructor (as we need to test the return value when allocating */
	private BLE(CMA app) {
		mApp = app;
    	mHandler = new Handler();
	}
	
	/* Public allocation of an instance */
	public static BLE newBLE(CMA app) {
		
		// The LE scan and GATT APIs used here need API level 18. Callers must handle a null
		// return.
		if (Build.VERSION.SDK_INT < 18 ||
		    !app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
	        return null;
	    }
		
		return new BLE(app);
	}


	/* Intent to enable BLE requested - result received */
	public void userResponded (boolean result) {
		if (mUserReqPending) {
			mUserReqPending = false;
			mUserRequested = true;	// So we don't re-request
		}
	}
	
	/* Initialise BLE Scanning */
	public boolean initBLEscans(ColorMeterActivity parent) {
		boolean result = true;

		// Don't proceed if we're waiting for a reply from the user
		if (mUserReqPending) {
			// initBLEscans returns false only when scanning has been started; true means the
			// adapter is unavailable or off, or the user is still being asked.
			return true;
		}
		
		BluetoothManager btm = (BluetoothManager)mApp.getSystemService(Context.BLUETOOTH_SERVICE);
		if (btm != null) {
			mBta = btm.getAdapter();
		
			if (mBta == null || !mBta.isEnabled()) {
				if (!mUserRequested) {
					mUserReqPending = true;
					mUserRequested = true;
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            	parent.startActivityForResult(enableBtIntent, ColorMeterActivity.REQUEST_ENABLE_BT);
				}
	        	return true;
	        } else {
	        	result = false;
				isActive = true;
				
				startScanning();
	        }
		}

		return result;
	}
	
	public void disableBLEscans() {
		isActive = false;
		stopScan();
    	// Cancels any pending scan or idle step so the cycle cannot restart itself.
    	mHandler.removeCallbacks(mRunnable);
	}
	
	public void enableBLEscans() {
		if (!isActive) {
			isActive = true;
			startScanning();
		}
	}

	/* Scanning management. */
	private static final long SCAN_PERIOD = 1000;           // Scan for 1 seconds at a time
	/**
	 * Epochs are measured from scan_start, which startScanning resets.
	 */
	private static final long SCAN_EPOC_2 = 120000;         // Time after which spend less time scanning (2 mins)
	private static final long SCAN_EPOC_3 = 600000;         // Time after which spend less time scanning (10 mins)
	private static final long IDLE_PERIOD_1 = 4000;         // Idle period initially
	private static final long IDLE_PERIOD_2 = 19000;        // Idle period after SCAN_EPOCH_2
	private static final long IDLE_PERIOD_3 = 59000;        // Idle period after SCAN_EPOCH_3

	private long idle_period = IDLE_PERIOD_1;				// Current idle peroid
	private long scan_start = System.currentTimeMillis();   // Time we started scanning
    private boolean isActive = false;
    private boolean isScanning = false;
    private Handler mHandler;
    /**
     * Alternates a SCAN_PERIOD scan with an idle_period pause. That is a 5 s cycle for the first 2
     * minutes, then 20 s, then 60 s after 10 minutes. Clearing isActive stops reposting, so the
     * cycle ends after the current step.
     */
    private Runnable mRunnable = new Runnable() {
        @Override public void run() {
			if (isScanning) {                           // We are in a scan phase
				mBta.stopLeScan(mLeScanCallback);
				isScanning = false;
                if (isActive) {
	                long scan_elapsed = System.currentTimeMillis() - scan_start;
	
					/* Reduce scan time after 2 minutes and 10 minutes */
	                if (scan_elapsed > SCAN_EPOC_3) { 
	                	idle_period = IDLE_PERIOD_3;
	                } else if (scan_elapsed > SCAN_EPOC_2) { 
	                	idle_period = IDLE_PERIOD_2;
	                } else {
	                	idle_period = IDLE_PERIOD_1;
	                }
	
	                Logd(1, " onLeScan going idle for %d secs\n", (int)(idle_period/1000));
					mHandler.postDelayed(mRunnable, idle_period);
                }
			} else if (isActive) {					    // Idle
                mHandler.postDelayed(mRunnable, SCAN_PERIOD);
                isScanning = true;
                mBta.startLeScan(mLeScanCallback);
			}
        }
    };
	
	/* Scan for Cube device */
	private void startScanning() {
	    // The isScanning check keeps a second runnable from being posted while a cycle is already
	    // running.
	    if (isActive && mDev == null && !isScanning) {
            idle_period = IDLE_PERIOD_1;
	        scan_start = System.currentTimeMillis();   // Time we started scanning
	        mHandler.postDelayed(mRunnable, SCAN_PERIOD);
            isScanning = true;
	        mBta.startLeScan(mLeScanCallback);
	    }
	}
	
	private void stopScan() {
		isScanning = false;
        mBta.stopLeScan(mLeScanCallback);
	}
	
//	The advertisement packet is a series of length, type, data chunks.
//	The second byte identifies what it is, where 0x07 is a "Complete list of 128-bit UUIDs available".

	/* 128-bit service UUID advertised by the Cube, in advertisement byte order */
	private byte[] cube_uuid = new byte[] {(byte)0x66, (byte)0x9A, 0x0C, 0x20, 0x00, 0x08, 0x78, (byte)0xB7,
								   (byte)0xE2, 0x11, (byte)0xDE, (byte)0xFD, 0x01, 0x00, 0x2A, (byte)0x9B};

	private BluetoothAdapter.LeScanCallback mLeScanCallback =
	        new BluetoothAdapter.LeScanCallback() {

	    // Connect with first device found
	    @Override
	    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanrec) {
			boolean found = false;
            int i, j;
            
			// Only the first matching device is taken; later results are ignored until it is
			// closed.
			if (mDev == null) {
				Logd(1, " onLeScan found device '%s'", device.getName() == null ? "(null)" : device.getName());

				/* Check the advertised service UUID as well as the name */
				if (device.getName() != null && device.getName().equals("Cube")) {
					/* Check all the data fields */
					for (i = 0; i < (scanrec.length-1); ) {
						// A zero length byte ends the significant part of the scan record.
						if (scanrec[i] == 0)		// EOF
							break;

						// Possibly found SwatchMate Cube
						int len = scanrec[i] & 0xFF;

						// A matching chunk has length 0x11 (one type byte plus 16 UUID bytes) and
						// type 0x07. Its last UUID byte is at i+1+16 = i+len, so requiring len+i <
						// scanrec.length keeps every index read below in range.
						if (len == 0x11 && scanrec[i + 1] == 0x07 && (len + i) < scanrec.length) {
							for (j = 0; j < 16; j++) {
								// cube_uuid is UUID_CUBE_SERVICE with its bytes reversed
								// (9B2A0001-... read from the end), which is the order it takes in
								// the advertisement.
								if (scanrec[i + 2 + j] != cube_uuid[j]) {
									break;
								}
							}						
							
							if (j >= 16) {
								Logd(1, " Found SwatchMate Cube");

								found = true;
								break;
							}
						}

						// Each chunk is one length byte followed by len bytes of type and data, so
						// the next chunk starts len+1 bytes on.
						i += len + 1;
					}
					
				}
				if (found) {
					Logd(1, " Creating BLE device '%s'", device.getName());
					mDev = new BLEDevice (BLE.this, device, CIL.instSMCube);
					if (mDev != null) {
						// Scanning stops once a device is being connected. isActive stays set, so
						// devClosed can start scanning again.
						stopScan();	 /// Stop scanning for any more devices
						mHandler.removeCallbacks(mRunnable);
					}
				}
			}
	    }
	};
	
	/* Return the current open BLE device used by CIL, or null if it isn't ready */
	public BLEDevice getDevice() {
		// A device stays hidden until its Rx notification descriptor write has completed.
		return(mDev != null && mDev.isReady()) ? mDev : null;
	}
	
	/* Called by BLEDevice when it is ready */
	final void devReady() {
		mApp.mInst.trigger_scanusb(0);
	}

	/* Called by BLEDevice when it is closed */
	private void devClosed() {
		// mDev must be cleared first because startScanning does nothing while a device is held. It
		// also needs isActive to be set.
		mDev = null;		  // No device
		startScanning();      // Re-start scanning
		mApp.mInst.trigger_scanusb(0);
	}


	/*************************************************
	 * Class to represent a BLE device
	 */
	public static class BLEDevice {
		/**
		 * States advance CONNECTING -> DISCOVERY -> NOTESETUP -> READY through the GATT callbacks;
		 * close() sets CLOSED from any state.
		 */
		private static final int ST_CLOSED = 0;        // Closed
		private static final int ST_CONNECTING = 1;    // Connection was found, and connect requested
		private static final int ST_DISCOVERY = 2;     // Connected and started service discovery
		private static final int ST_NOTESETUP = 3;     // Started notification setup of Rx
		private static final int ST_READY = 4;         // Notification setup finished
		
		BLE mBLE = null;
		private BluetoothDevice mDev = null;
		BluetoothGatt mGatt = null;

		private int mItype = CIL.instUnknown;
		
		int state;
		public boolean isReady() { return state == ST_READY; }
		
		public int getItype() { return mItype; }

		public final static UUID UUID_CUBE_SERVICE  = UUID.fromString("9B2A0001-FDDE-11E2-B778-0800200C9A66");
		public final static UUID UUID_CUBE_TX       = UUID.fromString("9B2A0002-FDDE-11E2-B778-0800200C9A66");
		public final static UUID UUID_CUBE_RX       = UUID.fromString("9B2A0003-FDDE-11E2-B778-0800200C9A66");
		public final static UUID UUID_CUBE_CCONFIG  = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

		BluetoothGattService          mCubeService;
		BluetoothGattCharacteristic   mCubeTX;
		BluetoothGattCharacteristic   mCubeRX;

		final Lock txlock = new ReentrantLock();	// Transmit lock & condition signalled when transmission is complete
		final Condition txsent  = txlock.newCondition();
		int             txResult = 0;

		// Information used by onCharacteristicChanged when receiving a packet
		final Lock rxlock = new ReentrantLock();
		final Condition rxsent  = rxlock.newCondition();
		int             rxResult = -1;                      // Result of last received packet
		boolean         rxValid = false;                    // Last received packet valid
		byte            rxValues[];

		/* Send a command and wait until the write completes or times out */
		int sendCommand(byte c[], double timeo) {
			int rv = 1;

			Logd(1, "sendCommand got %d bytes", c.length);

			if (state != ST_CLOSED) {
				boolean ret;

				if (!mCubeTX.setValue(c)) {
					Logd(1, "mCubeTX.setValue() failed");
				} else {

					// txlock is taken before writeCharacteristic and held until awaitUntil
					// releases it. A write callback that arrives early therefore blocks in
					// onCharacteristicWrite and cannot signal before we wait.
					txlock.lock();
					txResult = -1;
					if (!mGatt.writeCharacteristic(mCubeTX)) {
						Logd(1, "mGatt.writeCharacteristic(ping) failed");
						ret = false;		// Transmit failed
					} else {
						ret = true;
					}

					if (ret) {
						// Clearing the reply state here makes a later receiveReply wait for the
						// reply to this command rather than an earlier one.
						rxResult = -1;		// Time out on reply
						rxValid = false;
						// Rounds to the nearest millisecond, e.g. timeo 1.0 gives 1000 ms and
						// timeo 0.0004 gives 0 ms.
						long timeoutMs = (long)(timeo * 1000.0 + 0.5);
						long deadlineMs = System.currentTimeMillis() + timeoutMs;

						/* Wait until the write completes (or timeout!). */

						Date deadline = new Date(deadlineMs);
						Logd(1, "sendCommand about to enter wait loop");
						// The loop absorbs spurious wakeups, and interrupts are swallowed so the
						// wait still runs to the deadline. A timeout leaves txResult at -1.
						while (txResult == -1) {
							try {
								if (!txsent.awaitUntil(deadline)) {
									break;
								}
							} catch (InterruptedException e) {
							}
						}
						rv = txResult;
						txlock.unlock();
						Logd(1, "sendCommand got result %d", rv);
					} else {
						txlock.unlock();
					}
				}
			}

			// Returns 0 when the write completed, -1 on timeout, and 1 when nothing was sent
			// (closed, setValue or writeCharacteristic failed).
			return rv;
		}

		/* Receive a reply if one isn't available */
		/* Implies destArry != null; */
		int receiveReply(byte destArry[][], double timeo) {
			int rv = 1;

			Logd(1, "recieveReply", destArry.length);

			if (state != ST_CLOSED) {
				rxlock.lock();
				// A reply that already arrived is returned at once without waiting.
				if (!rxValid) {
					long timeoutMs = (long)(timeo * 1000.0 + 0.5);
					long deadlineMs = System.currentTimeMillis() + timeoutMs;

					/* Wait until we get the response (or timeout!). */

					Date deadline = new Date(deadlineMs);
					Logd(1, "recieveReply about to enter wait loop");
					while (rxResult == -1) {
						try {
							if (!rxsent.awaitUntil(deadline)) {
								break;
							}
						} catch (InterruptedException e) {
						}
					}
				}

				// On timeout this hands back whatever rxValues holds, with rv -1, so callers
				// should use destArry[0] only when 0 is returned.
				destArry[0] = rxValues;
				rxValid = false;
				rxlock.unlock();
				rv = rxResult;

				Logd(1, "recieveReply got result %d", rv);
				if (rv == 0) {
					Logd(1, "got respose of %d bytes", destArry[0].length);
					if (destArry[0].length >= 4) {
						Logd(1, "got %02x %02x %02x %02x", destArry[0][0], destArry[0][1], destArry[0][2], destArry[0][3]);
					}
				}
			}

			return rv;
		}

		/* BLEDevice constructor - start the connection process */
		private BLEDevice(BLE ble, BluetoothDevice dev, int itype) {
			this.mBLE = ble;
			mDev = dev;
			mItype = itype;
			state = ST_CONNECTING;

			Logd(1, " Opening device '%s'", mDev.getName());

			// gatCB is an instance field initializer, so it is already set when the constructor
			// body runs. autoConnect false asks for a direct connection.
			mGatt = mDev.connectGatt(ble.mApp, false, gatCB);
		}

	    /**
	     * The GATT client is released before the owning BLE clears mDev and resumes scanning.
	     */
	    public void close() {
	        state = ST_CLOSED;
	        mGatt.disconnect();
	        mGatt.close();
	        mBLE.devClosed();
	    }

	    /* Write the ping to the mCubeTX, which will make a reply appear */
	    /* on the mCubeRX channel. We then wait 1 second for this to happen */
	    private void doPing()
	    {
	    	/* Do this in a thread, because it will stall the BLE thread */
	    	Thread th = new Thread(new Runnable() {
                @Override
                public void run() {

            		// sendCommand blocks until the write callback or the deadline, so it must not
            		// run on the thread that delivers GATT callbacks.
            		byte c[] = new byte[] {(byte)'p', (byte)'i', (byte)'n', (byte)'g' };

            		sendCommand(c, 1.0);
                }
	    	});

            th.start();
	    }

		// Log the supported GATT Services/Characteristics.
		private void displayGattServices(List<BluetoothGattService> gattServices) {
			if (gattServices == null) return;
			String uuid = null;

			// Loops through available GATT Services.
			for (BluetoothGattService gattService : gattServices) {

				// Extract service name 
				uuid = gattService.getUuid().toString();
				Logd(1, "Found service UUID '%s'", uuid);

				List<BluetoothGattCharacteristic> gattCharacteristics =
						gattService.getCharacteristics();

				// Loops through available Characteristics.
				for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					uuid = gattCharacteristic.getUuid().toString();
					Logd(1, " Found characteristic UUID '%s'", uuid);
		        }
			}
		}

	    private BluetoothGattCallback gatCB = new BluetoothGattCallback() {

			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				Logd(1, " onConnectionStateChange() %d -> %d", status, newState);

				if (newState == BluetoothProfile.STATE_CONNECTED) {
		            // Attempts to discover services after successful connection.
					state = ST_DISCOVERY;
		            boolean tv = mGatt.discoverServices();
		            Logd(1, " discoverServices tried to start %d", tv);
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					close();
				}
			}

			// New services discovered
			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				List<BluetoothGattService> gattServices;

				Logd(1, " onServicesDiscovered() %d", status);

				if (status == BluetoothGatt.GATT_SUCCESS) {
					gattServices = mGatt.getServices();
					displayGattServices(gattServices);
					mCubeService = mGatt.getService(UUID_CUBE_SERVICE);

					/* Get the Tx and Rx characteristics, and setup notification on the Rx one. */
					mCubeTX = mCubeService.getCharacteristic(UUID_CUBE_TX);
                    mCubeRX = mCubeService.getCharacteristic(UUID_CUBE_RX);
					// This only enables local delivery of notifications. The peripheral sends them
					// once its 0x2902 client configuration descriptor is written below.
					boolean tv = mGatt.setCharacteristicNotification(mCubeRX, true);
					Logd(1, " setCharacteristicNotification() returned %d", tv);
					/* Note UUID_CUBE_CCONFIG descriptor */
					BluetoothGattDescriptor descriptor = mCubeRX.getDescriptor(UUID_CUBE_CCONFIG);
	                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
	    			tv = mGatt.writeDescriptor(descriptor);
					// onDescriptorWrite moves to ST_READY only from this state.
					state = ST_NOTESETUP;
					Logd(1, " writeDescriptor() returned %d", tv);
				} else {
					/* We got an error. Close down the BLE device */
					close();
				}
			}

			// Done trying to write to peripheral
			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor desc, int status) {
				Logd(1, " onDescriptorWrite() %d", status);

				if (state == ST_NOTESETUP) {		/* Setting up notification on Rx */
					state = ST_READY;		// Ready for use now
					mBLE.devReady();		// The device is ready for use
				}
			}

			// Writing to a characteristic
			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
				Logd(1, " onCharacteristicWrite() %d", status);
				txlock.lock();
				txResult = 0;
				txsent.signal();
				txlock.unlock();
			}

	        @Override
	        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
				Logd(1, " onCharacteristicChanged()");

				// Setting rxValid under rxlock lets receiveReply pick up a reply that arrives
				// before it starts waiting.
				rxlock.lock();
				rxResult = 0;
				rxValues = c.getValue();
				rxValid = true;
				rxsent.signal();
				rxlock.unlock();
	        }

	    };

	    
	};
}
