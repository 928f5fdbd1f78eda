/*
 * Shows one Bluetooth LE device, connects to it, and lists its GATT services and characteristics.
 * onCreate takes the name and address from the launching intent and registers a receiver for the
 * service's broadcasts. It then binds BluetoothLeService, which is asked to connect once the
 * binding arrives. Broadcasts alone drive the UI: they set the connected flag and the button
 * label, rebuild the expandable service list, and show incoming data. Tapping a characteristic in
 * the list reads it and/or enables its notifications. characteristicsByService mirrors the
 * adapter's rows, so that a tap's positions can be mapped back to the characteristic object.
 */
package com.cyratia.activity;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.ble.CharacteristicNames;
import app.ble.GattServiceNameLookup;

import com.cyratia.share.bluetooth.BluetoothLeService;
import com.cyratia.stracks.R;

import ui.DialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BluetoothControlActivity extends FragmentActivity {

    private static final String TAG = "BLE Sample";

    /**
     * Both come from intent extras and stay null if the launcher did not supply them; the address
     * is passed to every connect call.
     */
    private String deviceName;
    private String deviceAddress;
    private ExpandableListView servicesList;
    private TextView connectionStatusView;
    private TextView dataView;
    private Button connectButton;
    private BluetoothLeService bluetoothService;
    /**
     * Mirrors the last connected or disconnected broadcast; it starts false, so the first button
     * click asks for a connection.
     */
    private boolean connected;
    /**
     * The characteristic on which this activity last enabled notifications, kept so that a later
     * read can switch them off again.
     */
    private BluetoothGattCharacteristic notifyingCharacteristic;
    /**
     * Outer index is the service's group position and inner index the characteristic's child
     * position, in the same order as the adapter rows; populateServiceList replaces it as a whole.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicsByService = new ArrayList<>();

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            // The binder may not yield a service, so the result is checked before use.
            bluetoothService = BluetoothLeService.fromBinder(service);
            if (bluetoothService != null) {
                // The returned value is only logged; the activity changes its connection state
                // only when ACTION_CONNECTED or ACTION_DISCONNECTED arrives.
                Log.i(TAG, "Connect request result=" + bluetoothService.connect(deviceAddress, 0));
                Toast.makeText(BluetoothControlActivity.this, "onServiceConnected: service != null", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(BluetoothControlActivity.this, "onServiceConnected: service == null", Toast.LENGTH_LONG).show();
                Log.d(TAG, "Could not initialize BT Service");
            }
        }

        @Override public void onServiceDisconnected(ComponentName arg0) {
            Log.i(TAG, "onServiceDisConnected");
            // Clearing it makes the connect button do nothing until a new binding arrives.
            bluetoothService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_control);

        Intent intent = getIntent();
        deviceName = intent.getStringExtra( "DEVICE_NAME");
        deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
        getActionBar().setTitle(deviceName);

        ((TextView)findViewById(R.id.deviceAddress)).setText(deviceAddress);

        connectButton = findViewById(R.id.connect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The connected flag changes only on broadcasts, so after a click the button keeps
                // its label until the service reports the new state. Until the service is bound, or
                // after it went away, there is nothing to connect with.
                if (bluetoothService == null) {
                    return;
                }
                if (connected) {
                    bluetoothService.disconnect();
                }
                else {
                    bluetoothService.connect(deviceAddress, 0);
                }
            }
        });

        servicesList = findViewById(R.id.servicesList);
        servicesList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                if (BluetoothControlActivity.this.characteristicsByService == null) {
                    return false;
                }
                // The group and child positions index straight into characteristicsByService,
                // because populateServiceList filled it in the same order as the adapter's groups
                // and children.
                BluetoothGattCharacteristic characteristic = characteristicsByService.get(groupPosition).get(childPosition);
                toggleNotification(characteristic);
                return true;
            }
        });

        this.connectionStatusView = findViewById(R.id.connectionState);
        this.dataView = findViewById(R.id.dataValue);
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CONNECTED");
        filter.addAction("ACTION_DISCONNECTED");
        filter.addAction("ACTION_SERVICE_LIST");
        filter.addAction("ACTION_DATA_AVAILABLE");

        Log.i(TAG, "registerReceiver");
        // The receiver is registered before binding, so the connect call made in
        // onServiceConnected cannot produce broadcasts before anything is listening. It is not
        // exported: only this app's broadcasts reach it.
        ContextCompat.registerReceiver(this, gattUpdateReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        Log.i(TAG, "bindService");
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The receiver and the binding are released here, pairing the registration and bindService
     * done once in onCreate.
     */
    @Override protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
        unregisterReceiver(gattUpdateReceiver);
        unbindService(serviceConnection);
    }

    @Override protected void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();
    }

    @Override protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
    }

    /**
     * The receiver is registered without a handler, so it runs on the main thread and can update
     * views directly.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive: action = " + action);

            if (action.equals("ACTION_CONNECTED")) {
                connected = true;
                connectionStatusView.setText("connected");
                connectButton.setText("disconnect");
            }
            else if (action.equals("ACTION_DISCONNECTED")) {
                connected = false;
                connectionStatusView.setText("disconnected");
                connectButton.setText("connect");
                // Removing the adapter leaves no rows to tap, so the old characteristicsByService
                // can no longer be reached until a new service list arrives.
                BluetoothControlActivity.this.servicesList.setAdapter((ExpandableListAdapter) null);
                dataView.setText("No Data");
            }
            else if ("ACTION_SERVICE_LIST".equals(action)) {
                List<BluetoothGattService> services = bluetoothService.getSupportedGattServices();
                // populateServiceList returns false only when the service returned no list at all.
                // An empty list still counts as valid and just shows no groups.
                boolean valid = populateServiceList(BluetoothControlActivity.this, services);
                if (!valid) {
                    DialogBuilder builder = new DialogBuilder(BluetoothControlActivity.this);
                    builder.setTitle(deviceName);
                    builder.setMessage("No Heartrate Monitor");
                    // Both confirming and cancelling the dialog close the activity, so the user
                    // cannot stay on a device without a service list.
                    builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            BluetoothControlActivity.this.finish();
                        }
                    });

                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialogInterface) {
                            BluetoothControlActivity.this.finish();
                        }
                    });

                    builder.show();
                }
                return;
            }
            else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                // The extra is shown as received, without parsing; a missing extra gives a null
                // string.
                String data = intent.getStringExtra("EXTRA_DATA");
                dataView.setText(data);
            }
        }
    };

    /**
     * For a readable characteristic, any earlier notification is switched off and a read is
     * requested. If the characteristic can also notify, its notifications are then enabled and it
     * is recorded. For a notify-only characteristic, the earlier notification is left as it is,
     * and the field now points to the new one.
     */
    void toggleNotification(BluetoothGattCharacteristic characteristic) {
        int properties = characteristic.getProperties();

        // The properties are a bit mask, so each capability is tested with a bitwise AND; any set
        // bit gives a positive result.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            // If there is an active notification on a characteristic, clear
            // it first.
            if (notifyingCharacteristic != null) {
                bluetoothService.setCharacteristicNotification(notifyingCharacteristic, false);
                notifyingCharacteristic = null;
            }
            bluetoothService.readCharacteristic(characteristic);
        }

        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            notifyingCharacteristic = characteristic;
            bluetoothService.setCharacteristicNotification(characteristic, true);
        }
    }

    /**
     * Builds three lists in step: group rows for the services, child rows for their
     * characteristics, and the matching characteristic objects. Example: two services with three
     * characteristics and one characteristic give serviceList of size 2, and both charList and
     * characteristicsByService have inner sizes 3 and 1. A tap on group 1, child 0 then reaches
     * the second service's single characteristic.
     */
    static boolean populateServiceList(BluetoothControlActivity instance, List<BluetoothGattService> bluetoothServices) {
        boolean valid = true;
        if (bluetoothServices != null) {
            ArrayList<HashMap<String, String>> serviceList = new ArrayList<HashMap<String, String>>();
            ArrayList<ArrayList<HashMap<String, String>>> charList = new ArrayList<>();
            // Replaced before the loop, so the old entries are dropped and the positions line up
            // with the adapter set below.
            instance.characteristicsByService = new ArrayList<>();

            for ( BluetoothGattService service : bluetoothServices) {
                HashMap<String, String> serviceEntry = new HashMap<String, String>();
                String uuid = service.getUuid().toString();
                // Unknown UUIDs fall back to a generic label, while the raw UUID is still shown in
                // the second line.
                serviceEntry.put("NAME", GattServiceNameLookup.lookup(uuid, "Unknown Service"));
                serviceEntry.put("UUID", uuid);
                serviceList.add(serviceEntry);

                ArrayList<HashMap<String, String>> characteristicsList = new ArrayList<>();
                List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                // The characteristic objects are kept in the same order as the child rows built
                // alongside them.
                ArrayList<BluetoothGattCharacteristic> characteristics = new ArrayList<>();

                for (BluetoothGattCharacteristic gattCharacteristic: gattCharacteristics) {
                    characteristics.add(gattCharacteristic);
                    HashMap<String, String> charEntry = new HashMap<String, String>();
                    String uuidChar = gattCharacteristic.getUuid().toString();
                    charEntry.put("NAME", CharacteristicNames.lookup(uuidChar, "Unknown Characteristic"));
                    charEntry.put("UUID", uuidChar);
                    characteristicsList.add(charEntry);
                }
                instance.characteristicsByService.add(characteristics);
                charList.add(characteristicsList);
            }

            // Groups and children use the same two-line platform layout: NAME goes to the first
            // text view and UUID to the second.
            SimpleExpandableListAdapter gattServiceAdapter = new SimpleExpandableListAdapter( instance, serviceList,
                    android.R.layout.simple_expandable_list_item_2,
                    new String[] {"NAME", "UUID"},
                    new int[] { android.R.id.text1, android.R.id.text2 }, charList,
                    android.R.layout.simple_expandable_list_item_2,
                    new String[] {"NAME", "UUID"},
                    new int[] { android.R.id.text1, android.R.id.text2 } );

            instance.servicesList.setAdapter(gattServiceAdapter);
        } else {
            // A null list builds no adapter and leaves the current list and
            // characteristicsByService untouched; the caller then shows the dialog.
            valid = false;
        }
        return valid;
    }
}
