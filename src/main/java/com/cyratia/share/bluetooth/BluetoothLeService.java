/*
 * Runs as a bound Android service that keeps one GATT connection to a BLE sensor and reports on it
 * to clients through broadcast intents. onCreate builds the binder and gets the adapter. A client
 * bound in the same process gets the instance through fromBinder and calls connect(). The
 * connection callback broadcasts ACTION_CONNECTED or ACTION_DISCONNECTED, starts service
 * discovery, and on success broadcasts ACTION_SERVICE_LIST. After that the client can call
 * getSupportedGattServices, readCharacteristic or setCharacteristicNotification, and values come
 * back as ACTION_DATA_AVAILABLE, decoded to text for heart rate and cycling power. The fields
 * bluetoothGatt, address, deviceId and autoConnect tie connect, disconnect, onUnbind and the
 * broadcasts together.
 */
package com.cyratia.share.bluetooth;

import android.app.Service;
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
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.ble.CharacteristicNames;

import java.util.List;
import java.util.UUID;

/**
 * Bluetooth LE service to connect to sensors such as heart rate monitors and power meters.
 */
public class BluetoothLeService extends Service {
	
	/**
	 * Both are matched with String.equals against characteristic.getUuid().toString(), which gives
	 * lowercase hex with dashes, so a constant matches only if it is in that exact form.
	 */
	public static final String heartRateUuid = CharacteristicNames.HEART_RATE_MEASUREMENT;
	public static final String powerUuid = CharacteristicNames.CYCLING_POWER_MEASUREMENT;

	// client characteristic configuration descriptor
	public static final String descriptorUuid = "00002902-0000-1000-8000-00805f9b34fb";

	public BluetoothLeService() {
		super();
	}
	
	//
	// Binder
	//
	public class LeBinder extends Binder {
			public BluetoothLeService getService() {

			return BluetoothLeService.this;
		}
	}
	
	/**
	 * Created once in onCreate and returned unchanged by every onBind, so all clients share this
	 * one service instance.
	 */
	IBinder binder;
	
	/**
	 * The cast works only on the LeBinder handed out by onBind, so the caller must be bound in the
	 * same process; any other IBinder throws ClassCastException.
	 */
	public static BluetoothLeService fromBinder(IBinder binder) {
		return ((LeBinder)binder).getService();
	}

	@Override
	public IBinder onBind(Intent intent) {
		
		log("Service: onBind"); 
		
		return binder;
	}
	
	/**
	 * Closing and nulling bluetoothGatt releases the connection but keeps address, so the next
	 * connect() to the same address skips the reuse branch, which needs a non-null bluetoothGatt,
	 * and opens a new connection.
	 */
	@Override
	public boolean onUnbind(Intent intent) {

		// close the device connection
		//
		if(bluetoothGatt != null) {
			
			bluetoothGatt.close();
		}
		
		bluetoothGatt = null;
		
		return super.onUnbind(intent);
	}
	
	/**
	 * device is the last remote device looked up, address is the one last passed to connectGatt,
	 * autoConnect is the flag given to connectGatt, and deviceId is the caller's id, sent as
	 * EXTRA_ID on every broadcast.
	 */
	BluetoothDevice device = null;
	String address;
	boolean autoConnect = false;
	int deviceId = 0;

	/**
	 * If the Bluetooth manager or adapter is missing, bluetoothAdapter stays null, and connect,
	 * disconnect, readCharacteristic and setCharacteristicNotification then only log and return.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		log("onCreate");
		
		binder = new LeBinder();
		
		// bluetooth manager, adapter
		//
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			log("bluetoothManager = null");
			return;
		}
		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			log("bluetoothAdapter = null");
			return;
		}
	}
	
	BluetoothAdapter bluetoothAdapter;
	BluetoothGatt bluetoothGatt;
	
	/**
	 * Sent as EXTRA_TYPE on every broadcast; because the method is protected, a subclass can
	 * return another type.
	 */
	protected String getSensorType() {
		
		return "hrate";
	};
	
    /**
     * Returns true once a connection attempt has been started or resumed, not when the link is up;
     * the outcome arrives later as ACTION_CONNECTED or ACTION_DISCONNECTED. deviceId is set before
     * any check, so even a call that returns false changes the id on later broadcasts.
     */
    public boolean connect(String address, int id) {
    	
    	deviceId = id;
    	log("connect: id = " + id);
        if (bluetoothAdapter == null) {
            log("bluetoothAdapter = null");
            return false;
        }

        if (address == null) {
        	
        	log("address = null");
            return false;
        }
        
        // try to reconnect to the same device we already had
        //
        if(this.address != null && bluetoothGatt != null) { 
        
        	if(address.equals(this.address) ) {
        		
        		log("use existing bluetoothGatt");
        		
                if (bluetoothGatt.connect()) {
                	
                	return true;
                } else {
                	
                    return false;
                }
            }
        }

        //
        // create a new connection
        
        // connect device
        //

        device = null;
        // getRemoteDevice throws IllegalArgumentException for a malformed address; the exception
        // is only logged, device stays null and connect returns false.
        try {
        	
        	device = bluetoothAdapter.getRemoteDevice(address);
        } catch(Exception ex) {
        	
        	log(ex.toString());
        }
        
        if(device == null) {
        	
        	log("Device not found.");
            return false;
        }
        else {
        	
        	log("create new connection");
        }
        
        this.address = address;
        
        // A connection to another device is closed before it is replaced.
        if(bluetoothGatt != null) {
        	
        	bluetoothGatt.close();
        }
        // autoConnect is read here, so setAutoConnect has to be called before connect() to affect
        // this connection.
        bluetoothGatt = device.connectGatt(this, autoConnect, new BluetoothGattCallback() {
        	
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				
				BluetoothDevice device = gatt.getDevice();
				
				log("onConnectionStateChange");
				
				// status is not checked; only the new state decides, and intermediate states such
				// as connecting are ignored.
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					
					log("STATE_CONNECTED");
					
					String info = getDeviceInfo(device);
					broadcastValue("ACTION_CONNECTED", info);
				
					// Service discovery starts only once connected, on the connection that reports it;
					// its result arrives in onServicesDiscovered.
					boolean res = gatt.discoverServices();
                    log("connect result = " + res);
				}
				else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
						
					log("STATE_DISCONNECTED");
					
					String info = getDeviceInfo(device);
					broadcastValue("ACTION_DISCONNECTED", info);
				}
			}
			
			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				
				log("onServicesDiscovered: status = " + status);
				// A failed discovery broadcasts nothing, so a client waiting for
				// ACTION_SERVICE_LIST gets no signal of the failure.
				if (status == BluetoothGatt.GATT_SUCCESS) {
				
					broadcastServices();
				} 
			}
			
			@Override
			public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			
				log("onCharacteristicRead: status = " + status);
				if(status == BluetoothGatt.GATT_SUCCESS) {
					
					// Read results and notifications share ACTION_DATA_AVAILABLE, so a receiver
					// cannot tell them apart.
					broadcastCharacteristic("ACTION_DATA_AVAILABLE", characteristic);
				}
			}
			
			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {				

				// Notifications arrive here only after setCharacteristicNotification has enabled them.
				broadcastCharacteristic("ACTION_DATA_AVAILABLE", characteristic);
			}
        });

        log("done");
        return true;
    }

    /**
     * Only disconnects; bluetoothGatt is kept, so a later connect() to the same address goes
     * through gatt.connect(). onUnbind is what closes it.
     */
    public void disconnect() {
    	
        if (bluetoothAdapter == null || bluetoothGatt == null) {
        	
        	log("disconnect: Adapter not initialized");
            return;
        }
        else {
        	
        	bluetoothGatt.disconnect();
        }
    }

    /**
     * Returns null when no connection object exists; call it after ACTION_SERVICE_LIST so that
     * discovery has filled the list.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
    	
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
    	
        if (bluetoothAdapter == null || bluetoothGatt == null) {
        	
            log("BluetoothAdapter not initialized");
            return;
        }
        else {
        	
        	bluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
    	
        if (bluetoothAdapter == null || bluetoothGatt == null) {
        	
            log("BluetoothAdapter not initialized");
            return;
        }
        else {
        	
        	// This only enables local delivery; for heart rate and power the descriptor write
        	// below also enables or disables the sensor side.
        	bluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        	String uuid = characteristic.getUuid().toString();
        	// Other characteristics get local delivery only, with no descriptor write.
        	if(uuid.equals(heartRateUuid) || uuid.equals(powerUuid)) {
        		
        		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUuid));
        		// A characteristic without the configuration descriptor gets no write, so the
        		// sensor is never told to start notifying.
        		if(descriptor != null) {
        		
        			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            		// The result of writeDescriptor is not checked.
            		bluetoothGatt.writeDescriptor(descriptor);
        		}
        	}        	
        }
    }
    
    //
    // broadcast
    //
    
	void broadcastValue(final String action, String value) {
		
		// Used for connection events, where value is the name|address text from getDeviceInfo.
		final Intent intent = new Intent(action);
		intent.putExtra("EXTRA_TYPE", getSensorType());
		intent.putExtra("EXTRA_ID", deviceId);
		intent.putExtra("EXTRA_DATA", value);
		sendBroadcast(intent);
	}
	
	public void setAutoConnect(boolean flag) {
		
		autoConnect = flag;
	}
	
    /**
     * Each message goes to the optional LogListener with a "BLE Service " prefix, and always to
     * Logcat under the tag "BLE Service".
     */
    void log(String string) {
    	
    	if(logger != null) {
    		
    		logger.onLog("BLE Service " + string);
    	}
    	Log.d("BLE Service", string);
	}

	/**
	 * Receives every message passed to log(), already prefixed.
	 */
	public abstract static class LogListener {

		public abstract void onLog(String message);
	}
    
	LogListener logger = null;
   	public void setLogger(LogListener listener) {
    	
		logger = listener;
   	}

	//
	// Service Discouvered
	//
	
	private void broadcastServices() {
       
		// Carries no service list, only type and id; receivers fetch the services with
		// getSupportedGattServices.
		Intent intent = new Intent("ACTION_SERVICE_LIST");
		intent.putExtra("EXTRA_TYPE", getSensorType());
		intent.putExtra("EXTRA_ID", deviceId);
		sendBroadcast(intent);		
	}
	
	/**
	 * EXTRA_BYTES holds the raw value as hex pairs, each followed by a space; for example, bytes
	 * 0x06 0x48 give "06 48 ". EXTRA_DATA holds the decoded text for heart rate and power, or the
	 * same hex string otherwise.
	 */
	void broadcastCharacteristic(final String action,  final BluetoothGattCharacteristic characteristic) {
		
		final Intent intent = new Intent(action);
		intent.putExtra("EXTRA_TYPE", getSensorType());
		intent.putExtra("EXTRA_ID", deviceId);
		
		byte[] byteArray = characteristic.getValue();
		String byteValues = "";
		if(byteArray != null) {
			
			for(byte b: byteArray) {
			
				// %02X on a byte prints its unsigned value, so -1 becomes "FF".
				byteValues += String.format("%02X ", b);
			}
		}
		intent.putExtra("EXTRA_BYTES", byteValues);
		
		String uuid = characteristic.getUuid().toString();
		String msg = null;
		if(uuid.equals(heartRateUuid)) {
			
			// getIntValue is little-endian, so the bits 0x01 and 0x08 tested below come from the
			// first byte.
			int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);

			// offset of the first r-r interval
			int rrstart = 2;

			final int hrValue;
			// Example: bytes 00 48 give flag 0, an 8-bit value 0x48 = 72 read at offset 1, and r-r
			// intervals read from offset 2.
			if ((flag & 0x01) != 0) {
				// 16-bit
				hrValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
				rrstart = 3;
			} else {
				// 8-bit
				hrValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
			}

			if ((flag & 0x08) != 0) {

				// read energy expended
				int energyExpended = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, rrstart);
				// The energy field is stepped over by moving rrstart past its two bytes.
				rrstart += 2;
			}
			// add heart rate value to log
			msg = String.format("hrt %d", hrValue);

			// one or more r-r intervals follow
			for (int idx = rrstart; idx < byteArray.length - 1; idx += 2) {
				int rrVal = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
				msg += " " + rrVal;

			}
			intent.putExtra("EXTRA_DATA", msg);
		}
		else if(uuid.equals(powerUuid)) {
			
			// Flags are UINT16 at 0 and power is SINT16 at 2; optional fields start at 4 in
			// flag-bit order, and any absent field stays -1. revs and eventTime are the crank's.
			int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
			int power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
			int pedalDelta = -1;
			int revs = -1;
			int torque = -1;
			int eventTime = -1;
			int wheelRevs = -1;
			int wheelTime = -1;

			int startOffset = 4;
			// Each present field advances startOffset by its size (1, then 2, then 4 + 2), so the
			// offset of a later field depends on which earlier flags are set.
			if(0x0001 == (flag & 0x0001)) {
				
				pedalDelta = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, startOffset);
				startOffset += 1;
			}
			if(0x0004 == (flag & 0x0004)) {
				
				torque = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, startOffset);
				startOffset += 2;
			}
			if(0x0010 == (flag & 0x0010)) {
				
				wheelRevs = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, startOffset);
				startOffset += 4;
				
				wheelTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, startOffset);
				startOffset += 2;
			}
			// startOffset is not advanced here because the crank pair is the last field read.
			// Example: flags 0x0020 and bytes 20 00 C8 00 0A 00 00 08 give power 200, revs 10 and
			// eventTime 2048, so msg is "pwr 200 -1 -1 10 2048 -1 -1".
			if(0x0020 == (flag & 0x0020)) {
				
				revs = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, startOffset);
				eventTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, startOffset + 2);
			}
			
			// The field order is fixed: "pwr power balance torque crank_revs crank_time wheel_revs
			// wheel_time"; a packet with flags 0 and power 250 gives "pwr 250 -1 -1 -1 -1 -1 -1".
			msg = "pwr " + power + " " + pedalDelta + " " + torque + " " + revs + " " + eventTime + " " + wheelRevs + " " + wheelTime;
			intent.putExtra("EXTRA_DATA", msg);
		}
		else {
			
			// For any other UUID, EXTRA_BYTES and EXTRA_DATA both carry the hex string.
			intent.putExtra("EXTRA_DATA", byteValues);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Returns "name|address". A device with no name gives "null|address", because concatenating a
	 * null String prints null.
	 */
	String getDeviceInfo(BluetoothDevice device) {
		
		String info = device.getName();
		info += "|" + device.getAddress();
		
		return info;
	}
}
