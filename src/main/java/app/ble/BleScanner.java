/*
 * Base for a BLE device picker: showScanDialog checks the adapter and builds a dialog whose SCAN
 * button runs a ten-second scan listing each named device found, and tapping a device passes its
 * name and address to the subclass's connectDevice. The dialog's listeners, scan callback and
 * timed tasks all hold this object and share its handler, devices, scanCallback, stopTask and
 * countdownTask. The setters and applyLocale must run before showScanDialog, which reads their
 * fields while building the dialog.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import util.TextBuilder;
import ui.DialogBuilder;

public abstract class BleScanner {
    /**
     * Service UUIDs used as scan filters for scan types 1 and 2.
     */
    static String heartRateServiceUuid;
    static String cyclingPowerServiceUuid;
    FragmentActivity activity;
    BluetoothAdapter bluetoothAdapter;
    /**
     * Found devices in discovery order; each row's tag is an index into this list, so it is
     * cleared only when a new scan starts.
     */
    ArrayList<BluetoothDevice> devices;
    ScanCallback scanCallback;
    /**
     * Both are replaced on each SCAN/STOP click and run on handler;
     * removeCallbacksAndMessages(null) is how each path cancels them.
     */
    Runnable stopTask;
    Runnable countdownTask;
    Handler handler;
    int messageResId = 0;
    int titleResId = 0;
    /**
     * 0 scans for any device, 1 for heart-rate, 2 for cycling-power; it picks the dialog title and
     * whether a service filter is applied.
     */
    int scanType = 0;
    String emptyText = "No devices detected.";
    String cancelText = "Cancel";
    String labelText = "Monitors";

    static {
        // triggers GattServiceNameLookup class initialization
        int lookupSize = GattServiceNameLookup.size;
        heartRateServiceUuid = "0000180d-0000-1000-8000-00805f9b34fb";
        cyclingPowerServiceUuid = "00001818-0000-1000-8000-00805f9b34fb";
    }

    public BleScanner(FragmentActivity activity) {
        this.activity = activity;
        scanType = 0; // disable scan filter: support any devices, not limited to a service
        // Bound to the looper of the thread running the constructor, and the tasks posted here
        // touch views, so construct on the UI thread.
        handler = new Handler();
        devices = new ArrayList<>();
    }

    /**
     * Rounds dp to pixels: densityDpi 480 and 300 dp give 480/160*300+0.5 = 900.5, truncated to
     * 900.
     */
    int dpToPx(float dp) {
        return (int) (activity.getResources().getDisplayMetrics().densityDpi / 160f * dp + 0.5);
    }

    /**
     * Only the exact string "Deutsch" switches the empty, cancel and label texts; any other value
     * keeps the English defaults.
     */
    public void applyLocale(String locale) {
        if (locale.equals("Deutsch")){
            emptyText = "Keine Sensoren gefunden.";
            cancelText = "Abbrechen";
            labelText = "Sensoren";
        }
    }

    public void setMessageResId(int resId) {
        messageResId = resId;
    }

    public void setTitleResId(int resId) {
        titleResId = resId;
    }

    public void setScanType(int scanType) {
        this.scanType = scanType;
    }

    abstract public void showStatus(String message);

    abstract public void showError(String error);

    abstract public void logMessage(String message);

    abstract public void connectDevice(String name, String address);

    public void showScanDialog() {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // A fresh list per dialog, so row indexes never point at devices from an earlier dialog.
        devices = new ArrayList<BluetoothDevice>();

        if (bluetoothAdapter == null) {
            showError("BT Adapter not inialized.");
            return;
        }

        // When Bluetooth is off, the system enable request is launched and no dialog is shown;
        // showScanDialog has to be called again once it is on.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivity(enableBtIntent);
            return;
        }

        // setup device list dialog
        DialogBuilder dialog = new DialogBuilder(activity);
        dialog.setCancelable(false);
        if (scanType == 0)
            dialog.setTitle(TextBuilder.from("BT ").append(labelText).toString());
        if (scanType == 1)
            dialog.setTitle(TextBuilder.from("HR ").append(labelText).toString());
        if (scanType == 2)
            dialog.setTitle(TextBuilder.from("PWR ").append(labelText).toString());

        // display dialog message if one is set
        if (messageResId != 0) {
            // titleResId is applied only when a message is set.
            dialog.setTitleResId(titleResId);
            dialog.setMessage(messageResId, new EmptyDialogClickListener(this));

        }

        // create relative layout as dialog content view

        RelativeLayout relLayout = new RelativeLayout(activity);
        // The list, countdown label and progress layout are added without position rules, so they
        // stack in the same spot, each 300 dp tall, with the countdown and spinner drawn over the
        // list.
        relLayout.setGravity(Gravity.CENTER);

        // create list layout (for device names)

        LinearLayout listLayout = new LinearLayout(activity);
        listLayout.setOrientation(LinearLayout.VERTICAL);

        relLayout.addView(listLayout);
        listLayout.getLayoutParams().height = dpToPx(300);

        // create countdown text label (over device list)

        TextView countdownView = new TextView(activity);
        countdownView.setGravity(Gravity.CENTER);
        countdownView.setTextSize(20);
        countdownView.setTextColor(0XFFAAAAAA); // gray
        countdownView.setText("");

        relLayout.addView(countdownView);
        countdownView.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        countdownView.getLayoutParams().height = dpToPx(300);

        // create progress layout
        ProgressBar progressBar = new ProgressBar(activity);

        LinearLayout progressLayout = new LinearLayout(activity);
        progressLayout.setOrientation(LinearLayout.VERTICAL);
        progressLayout.setGravity(Gravity.CENTER);

        progressLayout.addView(progressBar);
        progressBar.getLayoutParams().width = dpToPx(75);
        progressBar.getLayoutParams().height = dpToPx(75);

        relLayout.addView(progressLayout);
        progressLayout.getLayoutParams().width = RelativeLayout.LayoutParams.MATCH_PARENT;
        progressLayout.getLayoutParams().height = dpToPx(300);


        // set relative layout as dialog view
        dialog.setView(relLayout);

        // create status text view (shown in the list when no device was found)
        TextView statusView = dialog.createTextView();
        // Not added to the list here; ScanStopTask adds it when a scan ends with no devices.
        statusView.setPadding(30, 25, 25, 25);
        statusView.setTextSize(19);
        statusView.setTextColor(Color.RED);
        statusView.setText(emptyText);

        // The same LE scanner goes to the callback and the SCAN listener, and scanCallback is kept
        // on this object so CancelClickListener, DeviceClickListener and ScanStopTask stop the
        // scan that feeds it.
        BluetoothLeScanner leScanner = bluetoothAdapter.getBluetoothLeScanner();

        // create scan result callback
        scanCallback = new DeviceScanCallback(this, dialog, leScanner, listLayout);
        // configure button "SCAN"
        dialog.setPositiveButton("SCAN", new ScanStartListener(this, dialog, leScanner, progressBar, countdownView, listLayout, statusView));
        dialog.setNegativeButton(cancelText, new CancelClickListener(this, dialog));
        dialog.setOnCancelListener(new ScanCancelListener(this));
        // Showing the dialog clicks SCAN at once, so scanning starts automatically.
        dialog.setOnShowListener(new AutoStartOnShowListener(this, dialog));

        dialog.show();
    }
}
