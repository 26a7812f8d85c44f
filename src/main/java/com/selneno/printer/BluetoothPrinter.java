/*
 * Keeps one Bluetooth serial link to a receipt printer and turns text and bitmaps into the byte
 * commands it is sent. init must run first: it stores the context, loads the saved printer address
 * from shared preferences and starts listening. After that, connectSaved, or a pick in the
 * DeviceChooser dialog, leads to a connection. Three worker threads pass ownership of the socket
 * along: AcceptThread listens for incoming links, ConnectThread dials out, and onConnected hands
 * the socket to a ConnectedThread. That last thread reads incoming bytes into the spool, while
 * print calls write through it on the caller's thread. Connection state lives in printerState,
 * guarded by the enum instance's lock, and every state change, message and error is broadcast
 * locally on one intent action.
 */
package com.selneno.printer;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selneno.printer.net.PrintWidth;
import com.selneno.printer.net.PrinterLog;
import com.selneno.printer2.BitmapBitPacker;
import com.selneno.printer2.BitmapProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Enum singleton, so every caller shares one adapter, one set of threads and one connection state;
 * synchronized methods lock on INSTANCE, the same object the threads lock on explicitly.
 */
public enum BluetoothPrinter {

    /**
     * Created once when the enum class loads; its constructor runs initFields.
     */
    INSTANCE;

    /**
     * Used for the outgoing client socket and the listening server socket, and as the filter that
     * decides which paired devices the chooser lists.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Receives every byte ConnectedThread reads from the printer; it is static, so it is shared
     * across connections and is never reset here.
     */
    private static PrintSpool spool = new PrintSpool(1024 * 4);
    /**
     * Singleton dialog helper; init gives it the context and showDeviceChooser shows it.
     */
    private DeviceChooser deviceChooser = DeviceChooser.INSTANCE;
    private BluetoothAdapter bluetoothAdapter = null;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Saved printer address; the empty string means none is saved, and connectSaved checks its
     * length to choose between connecting and opening the chooser.
     */
    private String favoriteAddress = "";
    private Context context;
    private SharedPreferences preferences;
    /**
     * Read buffer owned by ConnectedThread.run; each read copies only bytesRead entries out of it
     * into the spool.
     */
    private byte[] readBuffer = new byte[1024 * 4];
    /**
     * Set to 1 only when init finds Bluetooth already enabled; connectSaved and disconnect return
     * early for any other value, and init returns early for any nonzero value.
     */
    private int printerStatus = 0;
    /**
     * Holds only values below 80 (setState filters them); 3 is set by onConnected and is required
     * by every write and print path.
     */
    private int printerState;
    /**
     * Pause after each chunk in writeChunked; setChunkMode switches it between 60 and 200 ms.
     */
    private int writeDelayMs = 60;
    /**
     * Largest slice writeChunked sends in one stream write; setChunkMode switches it between 512
     * and 100 bytes.
     */
    private int chunkSize = 512;
    /**
     * Set to true when a discovered device is picked and back to false when a bond state change
     * reports a bonded device.
     */
    private boolean favoriteSelected;
    /**
     * Collects bytes from printText, feedLines and resetPrinter while bufferingEnabled is true, in
     * place of writing them to the socket.
     */
    private List<Byte> pendingBytes = new ArrayList<>();
    private boolean bufferingEnabled = false; // queue data before writing out
    /**
     * Sent before each graphics and ESC X job, and by resetPrinter.
     */
    private static byte escInitCommand[] = {0x1b, '@'};
    /**
     * Sent after each block that printGraphics encodes.
     */
    private static byte printGraphicsCommand[] = {0x1d, 0x28, 0x4c, 0x02, 0x00, 0x30, 0x32};
    /**
     * Appended once after each raster print and once per line in feedLines.
     */
    private static byte lineFeedCommand[] = {0x0A};

    /**
     * Each table maps a source byte of 0 or 1 to either nothing or a single bit, so adding seven
     * lookups plus the raw eighth byte packs eight pixels into one byte, first pixel in the high
     * bit; for example 1,0,1,0,0,0,0,1 gives 0x80 + 0x20 + 1 = 0xA1.
     */
    private static int bit7Table[] = {0x00, 0x80};
    private static int bit6Table[] = {0x00, 0x40};
    private static int bit5Table[] = {0x00, 0x20};
    private static int bit4Table[] = {0x00, 0x10};
    private static int bit3Table[] = {0x00, 0x08};
    private static int bit2Table[] = {0x00, 0x04};
    private static int bit1Table[] = {0x00, 0x02};
    
    /**
     * Target width in dots passed to BitmapProcessor.alignToWidth; setPaperWidth changes it to
     * 384, 576 or 832.
     */
    private int printWidthDots = 384;

    /**
     * Runs once, when INSTANCE is created; initFields gives all connection fields their starting
     * values.
     */
    BluetoothPrinter() {
        initFields();
    }

    /**
     * Persists the address before broadcasting, so a later init reads the same value. setState(96)
     * only broadcasts, because values of 80 and above never reach printerState. The name broadcast
     * then carries the address, not a device name.
     */
    private void saveFavorite(String address) {
        this.favoriteAddress = address;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("RECEIPT-PRINTER-NAME", this.favoriteAddress);
        editor.apply();
        // 96 is at least 80, so printerState keeps its current value and only listeners see this
        // status.
        setState(96);
        notifyPrinterName(address);
    }


/**
 * Builds and shows the printer picker dialog. It lists paired devices that report the serial UUID
 * and a name, and it lists devices found by a discovery scan that the user starts. A pick is saved
 * through saveFavorite, and a broadcast receiver registered while the dialog is open fills the
 * discovered list.
 */
private enum DeviceChooser {
    
    INSTANCE;
    
    /**
     * Needed to request the location permission and to toggle the window's progress indicator.
     */
    private Activity activity;
    private Context context;
    private BluetoothAdapter adapter;
    /**
     * Index i holds the address of the row at position i in pairedAdapter; the click listener
     * relies on that alignment.
     */
    private List<String> pairedAddresses;
    /**
     * Aligned by position with discoveredAdapter in the same way.
     */
    private List<String> discoveredAddresses;
    /**
     * Kept so the click listeners can dismiss the dialog after a pick.
     */
    private AlertDialog dialog;
    
    /**
     * Builds the dialog views in code, registers the discovery receiver, fills the paired list and
     * shows the dialog. Every call starts with fresh address lists and new views, so stale entries
     * from an earlier dialog cannot shift positions. It replaces context with the given activity,
     * which cleanup later uses to unregister.
     */
    @SuppressLint({ "NewApi", "InlinedApi" })
    private void show(final Activity activity) {
        PrinterLog.logCaller();
        // Recreated here so each list's indexes match the adapter created further down.
        pairedAddresses = new ArrayList<String>();
        discoveredAddresses = new ArrayList<String>();
        this.context = activity;
        this.activity = activity;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("List of devices");
        
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(params);
        scanButton = new Button(context);
        scanButton.setLayoutParams(params);
        scanButton.setText("Scan Receipt Printers");
        
        scanButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // When the permission is missing, this only issues the request and returns false,
                // so the user has to tap the button again after granting it.
                if(checkLocationPermission()) {
                    startScan(v);
                }
            }
        });

        pairedAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        discoveredAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        
        pairedList = new ListView(context);
        pairedList.setLayoutParams(params);
        pairedList.setAdapter(pairedAdapter);
        pairedList.setOnItemClickListener(pairedClickListener);
        pairedList.setPadding(10, 3, 10, 0);
        
        discoveredList = new ListView(context);
        discoveredList.setLayoutParams(params);
        discoveredList.setAdapter(discoveredAdapter);
        discoveredList.setOnItemClickListener(discoveredClickListener);
        discoveredList.setPadding(10, 3, 10, 0);
        
        int headerColor = 0;
        // getColor with a theme argument comes from ContextCompat on API 23 and later; older
        // levels fall back to the Resources call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            headerColor = ContextCompat.getColor(context, android.R.color.background_dark);
        } else {
            headerColor = context.getResources().getColor(android.R.color.background_dark);
        }
        
        pairedHeader = new TextView(context);
        pairedHeader.setTextColor(headerColor);
        pairedHeader.setText("Paired Devices");
        pairedHeader.setPadding(10, 10, 10, 0);
        
        discoveredHeader = new TextView(context);
        discoveredHeader.setTextColor(headerColor);
        discoveredHeader.setText("Other Available Devices");
        discoveredHeader.setVisibility(View.GONE);
        discoveredHeader.setPadding(10, 10, 10, 0);
        
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setLayoutParams(params);
        
        // These indexes fix the top-to-bottom order: paired header and list, discovered header and
        // list, progress bar, scan button.
        container.addView(pairedHeader, 0);
        container.addView(pairedList, 1);
        container.addView(discoveredHeader, 2);
        container.addView(discoveredList, 3);
        container.addView(progressBar, 4);
        container.addView(scanButton, 5);
        
        builder.setView(container);

        // Found devices feed the discovered list, the finished action hides the progress bar, and
        // bond changes reset favoriteSelected.
        IntentFilter fltr = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        fltr.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        fltr.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        
        // Registered on the activity; cleanup unregisters it when the dialog is cancelled or
        // dismissed.
        activity.registerReceiver(discoveryReceiver, fltr);
        
        adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice [] pairedDevices = adapter.getBondedDevices().toArray(new BluetoothDevice[0]);
        PrinterLog.logCallerMessage("Paired Count : " + pairedDevices.length);
        
        // With no bonded devices, a message row is added without an address. Clicking it makes
        // pairedAddresses.get throw, and the listener catches that and just dismisses.
        if(pairedDevices.length > 0) {
            for(BluetoothDevice device : pairedDevices) {
                ParcelUuid [] uuids = fetchUuids(device);
                
                boolean hasSppUUID = hasSppUuid(uuids);
                // A device is listed only if its cached UUIDs contain the serial UUID and its name
                // is non-null; the address list is filled in step with the adapter.
                if(hasSppUUID && BluetoothPrinter.isNamed(device.getName())) {
                    // With debug logging on, the row also shows the address on a second line.
                    if(PrinterLog.isDebugEnabled()) pairedAdapter.add(device.getName() + "\n" + device.getAddress());
                    else pairedAdapter.add(device.getName());
                    pairedAddresses.add(device.getAddress());
                }
            }
        } else {
            String message = "No paired devices found";
            pairedAdapter.add(message);
        }
        
        // A cancel also leads to a dismiss, so cleanup can run twice; the second unregister throws
        // IllegalArgumentException, which cleanup swallows.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                DeviceChooser.this.notifyStatus("Set Favorite Printer cancelled");
                cleanup();
            }
        });
        
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                cleanup();
            }
        });
        
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Hides the button so a scan cannot be started twice, and shows the inline progress bar until
     * the discovery-finished broadcast hides it.
     */
    private void startScan(View v) {
        PrinterLog.logCaller();
        v.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        activity.setProgressBarIndeterminateVisibility(true);
        
        discoveredHeader.setVisibility(View.VISIBLE);
        
        // Cancels a discovery already in progress before starting a new one.
        if(adapter.isDiscovering()) adapter.cancelDiscovery();
        adapter.startDiscovery();
    }

    /**
     * Uses status 95, the same code notifyError uses, so listeners treat a cancelled pick like an
     * error message.
     */
    private void notifyStatus(String message) {
        PrinterLog.logCaller();
        Intent intent = new Intent("com.selneno.receiptprintermessages");
        intent.putExtra("RECEIPT_PRINTER_STATUS", 95);
        intent.putExtra("RECEIPT_PRINTER_MSG", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Stops discovery and unregisters the receiver; the catch covers a receiver that was already
     * unregistered by an earlier call.
     */
    private void cleanup() {
        PrinterLog.logCaller();
        if(adapter != null) adapter.cancelDiscovery();
        if(context != null) {
            try {
                context.unregisterReceiver(discoveryReceiver);
            } catch (IllegalArgumentException ignore) {}
        }
    }
    
    /**
     * Called by init, before any dialog exists; show later overwrites it with the activity.
     */
    public void setContext(Context context) {
        this.context = context;
    }
    
    /**
     * Stops discovery first, then saves the address at the clicked position. A row without an
     * address, such as the no-devices message, throws and is ignored.
     */
    private AdapterView.OnItemClickListener pairedClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            PrinterLog.logCaller();
            adapter.cancelDiscovery();
            String address;
            try { 
                address = pairedAddresses.get(position);
                BluetoothPrinter.INSTANCE.saveFavorite(address);
            } catch(IndexOutOfBoundsException ignore){}
            dialog.dismiss();
        }
    };
    
    /**
     * Works like the paired listener but also sets favoriteSelected before saving, and logs the
     * out-of-range case, which happens when the "No devices found" row is clicked.
     */
    private AdapterView.OnItemClickListener discoveredClickListener = new AdapterView.OnItemClickListener() {
        
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            PrinterLog.logCaller();
            adapter.cancelDiscovery();
            String address;
            try {
                address = discoveredAddresses.get(position);
                BluetoothPrinter.INSTANCE.favoriteSelected = true;
                BluetoothPrinter.INSTANCE.saveFavorite(address);
            } catch(IndexOutOfBoundsException e){
                
                PrinterLog.logError(e);
            }
            dialog.dismiss();
        }
    };
    
    /**
     * Handles discovery results while the dialog is open; it runs on the main thread, so it can
     * update the adapters and the progress bar directly.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        
        @SuppressLint({"InlinedApi", "NewApi"})
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            PrinterLog.logCallerMessage("Discovery : " + action);
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // Devices without a name are left out of the discovered list.
                    if(BluetoothPrinter.isNamed(device.getName())) {
                        String target = device.getName();
                        if(target == null) target = device.getAddress();
                        discoveredAdapter.add(target);
                        discoveredAddresses.add(device.getAddress());
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The placeholder is added only when nothing was found.
                if(discoveredAdapter.getCount() == 0) {
                    String message = "No devices found";
                    discoveredAdapter.add(message);
                }
                // The scan button stays hidden after the scan, so only one scan runs per dialog.
                progressBar.setVisibility(View.GONE);
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                PrinterLog.logCallerMessage("ACTION_UUID");
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if(device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    BluetoothPrinter.INSTANCE.favoriteSelected = false;
                }
            }
        }

    };
    
    /**
     * A null array, which getUuids returns when no UUIDs are cached, counts as not having the
     * serial UUID.
     */
    private boolean hasSppUuid(ParcelUuid [] uuids){
        boolean hasSppUUID = false;
        if(uuids == null) return hasSppUUID;
        for (ParcelUuid parcelUuid : uuids) {
            if(parcelUuid.getUuid().equals(SPP_UUID)) {
                hasSppUUID = true;
                break;
            }
        }
        return hasSppUUID;
    }
    
    @SuppressLint("NewApi")
    private ParcelUuid [] fetchUuids(BluetoothDevice device){
        PrinterLog.logCallerMessage("address : " + device.getAddress());
        ParcelUuid [] uuids = device.getUuids();
        if(uuids == null) {
            PrinterLog.logCallerMessage("UUIDs are null : " + device.getName());
        } else {
            for(int i = 0; i < uuids.length; i++){
                PrinterLog.logCallerMessage(i + " : " + device.getUuids()[i].getUuid().toString() + "\n");
            }
        }
        return uuids;
    }
    
    /**
     * Created anew by each show call and used by the listeners and by startScan.
     */
    private ListView pairedList;
    private TextView pairedHeader;
    private TextView discoveredHeader;
    private ProgressBar progressBar;
    private ListView discoveredList;
    private ArrayAdapter<String> pairedAdapter;
    private ArrayAdapter<String> discoveredAdapter;
    private Button scanButton;
    


    /**
     * Checks the coarse location permission on the stored activity; if it is missing, it asks for
     * it with request code 1000 and reports false.
     */
    protected boolean checkLocationPermission() {
        boolean isPermitted = true;

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 1000);
            isPermitted = false;
        }
        return isPermitted;
    }
}


    /**
     * Starts an outgoing connection. Any pending attempt is cancelled only while state is 2. An
     * existing connection is always closed first, so at most one ConnectedThread exists. The
     * AcceptThread is left running, so an incoming link can still win; onConnected then tears down
     * whichever thread loses.
     */
    private synchronized void connectTo(BluetoothDevice device) {
        if (printerState == 2) {
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        // The thread starts before the state is set to 2; this is safe because both this method
        // and the thread's later state changes take the same lock.
        connectThread = new ConnectThread(device);
        connectThread.start();
        setState(2);
    }


    /**
     * Dials the printer on its own thread, because socket.connect blocks until it succeeds or
     * fails.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;

        @SuppressLint("NewApi")
        public ConnectThread(BluetoothDevice device) {
            this.device = device;
            BluetoothSocket tmp = null;
            try {
                // The socket uses the insecure RFCOMM variant with the serial UUID; only an
                // IOException is caught, which is then logged.
                tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            } catch (IOException e) {
                PrinterLog.logError("create() failed", e);
            }
            socket = tmp;
        }

        @Override
        @TargetApi(14)
        public void run() {
            setName("ConnectThread");
            // Discovery is stopped before connecting; the chooser may have left a scan running.
            bluetoothAdapter.cancelDiscovery();
            try {
                PrinterLog.logCallerMessage(socket.isConnected() ? "Connect Thread - already connected" : "Connect Thread - not connected");
                // Blocks until connected. cancel closes the socket, which makes this throw and
                // sends the thread down the failure path below.
                socket.connect();
            } catch (IOException e) {
                // Broadcasts 80, closes the socket and goes back to listening with startAccepting,
                // which resets the state to 1.
                onConnectFailed();
                try {
                    socket.close();
                } catch (IOException e2) {
                    PrinterLog.logError("unable to close() socket during connection failure", e2);
                }
                startAccepting();
                return;
            }
            // connectThread is cleared under the lock before onConnected. Otherwise onConnected
            // would call cancel on this thread and close the socket it just connected.
            synchronized (INSTANCE) {
                connectThread = null;
            }
            onConnected(socket, device);
        }

        /**
         * Closing the socket also aborts a connect call that is still blocking in run.
         */
        public void cancel() {
            PrinterLog.logCaller();
            try {
                socket.close();
            } catch (IOException e) {
                PrinterLog.logError("close() of connect socket failed", e);
            }
        }

    }

    /**
     * 80 is at least 80, so setState only broadcasts it and printerState stays unchanged.
     */
    private void onConnectFailed() {
        PrinterLog.logCallerMessage("Bluetooth connection failed");
        setState(80);
    }

    /**
     * Listens for a printer that connects to this device. It is created by startAccepting and runs
     * until the state reaches 3 or accept fails.
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket serverSocket;

        public AcceptThread() {
            PrinterLog.logCaller();
            BluetoothServerSocket tmp = null;
            try {
                // Registers a service record with the name BT-RECEIPT-PRINTER and the serial UUID;
                // failures are logged and leave serverSocket null.
                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord("BT-RECEIPT-PRINTER", SPP_UUID);
            } catch (IOException e) { 
                PrinterLog.logError("listen() failed", e);
            }catch (NullPointerException e) {
                e.printStackTrace();
            }

            serverSocket = tmp;
        }

        @Override
        public void run() {
            BluetoothSocket socket = null;
            setName("ServerSocketThread");
            // The loop ends once the state is 3 or when accept throws, which happens when cancel
            // closes the server socket.
            while (printerState != 3) {
                try {
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    break;
                }
                if (socket != null) {
                    // Locks the shared state so the decision and the handover cannot interleave
                    // with connectTo or startAccepting.
                    synchronized (INSTANCE) {
                        switch (printerState) {
                            case 1: // fall through
                            case 2:
                                // onConnected cancels this thread's server socket and sets state
                                // 3, so the loop ends on the next accept or condition check.
                                onConnected(socket, socket.getRemoteDevice());
                                continue;
                            // With state 0 or 3, the incoming socket is closed; break leaves only
                            // the switch, and the while condition is checked again.
                            case 0: // fall through
                            case 3:
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    PrinterLog.logError("Could not close unwanted socket", e);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Closing the server socket makes a blocked accept throw, which ends run.
         */
        public void cancel() {
            try {
                serverSocket.close();
            } catch (IOException e) {
                PrinterLog.logError("close() of server failed", e);
            }
        }

    }

    /**
     * Owns the connected socket. Its run method only reads from the printer, while writes come
     * through writeChunked and writeDirect on the caller's thread using the same output stream.
     */
    private class ConnectedThread extends Thread {
        private boolean cancelled = false;
        private final BluetoothSocket socket;
        private final InputStream inStream;
        private final OutputStream outStream;

        /**
         * A stream failure is only logged, and the stream fields are then left null.
         */
        public ConnectedThread(BluetoothSocket socket) {
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                PrinterLog.logError("temp sockets not created", e);
            }
            inStream = tmpIn;
            outStream = tmpOut;
        }

        /**
         * Sends data in slices of chunkSize and sleeps writeDelayMs after each slice, including
         * the last. For example, 1200 bytes at 512 go out as 512, 512 and 176, with three 60 ms
         * pauses. An IOException stops the write and calls disconnect; an interrupt stops it with
         * the rest unsent.
         */
        private void writeChunked(byte[] data) {
            PrinterLog.logCaller();
            int totalWritten = 0;
            byte[] buffer;
            try {
                buffer = nextChunk(totalWritten, data);
                while(buffer != null) {
                    outStream.write(buffer);
                    totalWritten += buffer.length;
                    buffer = nextChunk(totalWritten, data);
                    Thread.sleep(writeDelayMs);
                }
            } catch (IOException e) {
                disconnect();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the next slice starting at offset, at most chunkSize long, or null once offset
         * reaches the end; empty input returns null at once, so nothing is written.
         */
        private byte[] nextChunk(int offset, byte[] buffer) {
            int remaining = buffer.length - offset;
            if(remaining > 0 && offset < buffer.length) {
                if (remaining > chunkSize) remaining = chunkSize;
                PrinterLog.logCallerMessage("--- 2 --- : startIdx : " + offset + " ; BufLen : " + remaining);
                return Arrays.copyOfRange(buffer, offset, remaining + offset);
            }
            return null;
        }

        /**
         * Sends the whole array in one stream write with no pacing; print jobs use it for their
         * encoded commands.
         */
        private void writeDirect(byte[] data) {
            PrinterLog.logCaller();
            try {
                outStream.write(data);
            } catch (IOException e) {
                disconnect();
            }
        }

        /**
         * Keeps polling available(), so it never blocks on read and can see cancelled change.
         * Every byte received is appended to the spool. A stream error broadcasts the loss, stops
         * all threads through disconnect and ends the loop.
         */
        @Override
        public void run() {
            int bytesRead = 0;
            while (!cancelled) {
                try {
                    while(inStream.available() > 0) {
                        bytesRead = inStream.read(readBuffer);
                        PrinterLog.logCallerMessage("Read Len : " + bytesRead + "; data : " + PrinterLog.toHexString(readBuffer));
                        for(int i = 0; i < bytesRead; i++){
                            spool.append(readBuffer[i]);
                        }
                    }
                } catch (IOException e) {
                    PrinterLog.logError("disconnected", e);
                    onConnectionLost();
                    disconnect();
                    break;
                }
            }
        }

        /**
         * Sets the flag that ends the read loop, then closes the socket; any exception from
         * closing is ignored.
         */
        public void cancel() {
            cancelled = true;
            try {
                socket.close();
            } catch (Exception e) {}
        }
    }


    /**
     * Synchronized so that threads other than the one that last called setState see the current
     * value.
     */
    private synchronized int getState() {
        return printerState;
    }

    /**
     * Returns to the listening state. It drops any outgoing attempt and any open connection, and
     * starts an AcceptThread only if none exists, so repeated calls do not open a second server
     * socket.
     */
    private synchronized void startAccepting() {
        PrinterLog.logCaller();
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
        setState(1);
    }


    /**
     * Every value is broadcast as the status extra, but only values below 80 are stored. For
     * example, setState(3) stores and broadcasts 3, while setState(99) broadcasts 99 and leaves
     * printerState as it was. It needs the context that init sets.
     */
    private synchronized void setState(int state) {
        PrinterLog.logCallerMessage("conn state" + printerState + " -> " + state);
        if (state < 80) printerState = state;
        Intent intent = new Intent("com.selneno.receiptprintermessages");
        intent.putExtra("RECEIPT_PRINTER_STATUS", state);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The single place where a socket becomes the active connection, whether it came from
     * ConnectThread or AcceptThread. It cancels all three threads first, so the losing path's
     * socket is closed and the server socket stops listening, and then it starts the
     * ConnectedThread. State 3 is set last.
     */
    private synchronized void onConnected(BluetoothSocket socket, BluetoothDevice device) {
        PrinterLog.logCallerMessage("bluetooth connection established to : " + device.getAddress());
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        connectedThread = new ConnectedThread(socket);
        connectedThread.start();
        // Broadcasts the device name with status 97; the name can be null for a device that
        // reports none.
        notifyPrinterName(device.getName());
        setState(3);
    }

    private void notifyPrinterName(String printerName) {
        PrinterLog.logCaller();
        Intent intent = new Intent("com.selneno.receiptprintermessages");
        intent.putExtra("RECEIPT_PRINTER_STATUS", 97);
        intent.putExtra("RECEIPT_PRINTER_NAME", printerName);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 99 is broadcast but not stored; the error message follows with status 95.
     */
    private void onConnectionLost() {
        PrinterLog.logCallerMessage("Bluetooth connection lost");
        setState(99);
        notifyError("Printer connection lost");
    }

    /**
     * Splits the one-byte-per-pixel data into blocks of at most 128 rows. For each block it sends
     * the encoded graphics data and then printGraphicsCommand. For width 384 and height 300
     * (115200 entries), the blocks are 49152, 49152 and 16896 entries, which is 128, 128 and 44
     * rows. Empty data skips the loop and sends only the init command.
     */
    private boolean printGraphics(int width, int height, byte[] data){
        if (this.getState() != 3) {
            notifyError("Not connected to any bluetooth printer");
            return false;
        }
        byte[] command;
        byte[] tmp;
        // width * 128 entries is 128 full rows, so dataLen / width below is the row count of each
        // block.
        int max = width * 128;
        int printLeft = data.length;
        int index = 0;
        int dataLen = data.length;
        writeRawChunk(escInitCommand); // printer init
        while(dataLen > 0){
            // dataLen starts at the full length so the loop runs at least once for non-empty data,
            // and it ends when no entries are left.
            dataLen = Math.min(max, printLeft);
            printLeft -= dataLen;
            if(dataLen > 0){
                tmp = Arrays.copyOfRange(data, index, dataLen + index);
                command = encodeGraphicsBlock(tmp, width, dataLen / width);
                writeRawChunk(command);
                writeRawChunk(printGraphicsCommand);
                index += dataLen;
            }
        }
        // The writes return early with a broadcast of 99 if the state leaves 3, so a link dropped
        // during the job makes this return false.
        if (getState() != 3) return false;
        notifyMessage("Print Completed");
        return true;
    }

    /**
     * Builds a 15-byte header followed by src.length / 8 packed bytes. Bytes 3 and 4 hold 10 plus
     * the payload length, split into low and high bytes. For 49152 entries the payload is 6144
     * bytes, so the field is 6154: low 10, high 24. Width and height are split the same way.
     * Entries left over after the last full group of eight are dropped by the division.
     */
    private static byte[] encodeGraphicsBlock(byte [] src, int width, int height) {
        int graphicdatabytelength = src.length/8;
        int graphicsdataheaderlength = 10;

        byte [] header = new byte[graphicdatabytelength + 15];
        header[0] = 0x1d; // GS
        header[1] = 0x28;
        header[2] = 0x4c;
        header[3] = (byte) ((graphicsdataheaderlength + graphicdatabytelength) % 256);
        header[4] = (byte) ((graphicsdataheaderlength + graphicdatabytelength) / 256);
        header[5] = 0x30;
        header[6] = 0x70;
        header[7] = 0x30;
        header[8] = 0x01;
        header[9] = 0x01;
        header[10]= 0x31;
        header[11]= (byte) (width % 256);
        header[12]= (byte) (width / 256);
        header[13]= (byte) (height % 256);
        header[14]= (byte) (height / 256);
        int counter;
        int sl = 0;
        // Each output byte packs eight consecutive source entries, so sl advances by 8; every
        // entry must be 0 or 1, because it indexes a two-element table.
        for (counter = 15; counter < header.length; counter++) {
            header[counter] = (byte) (
                bit7Table[src[sl]] +
                bit6Table[src[sl + 1]] +
                bit5Table[src[sl + 2]] +
                bit4Table[src[sl + 3]] +
                bit3Table[src[sl + 4]] +
                bit2Table[src[sl + 5]] +
                bit1Table[src[sl + 6]] +
                src[sl + 7]
            );
            sl += 8;
        }
        return header;
    }

    /**
     * Encodes the image as one raster command (GS v 0) per line.
     */
    private static byte[] encodeRasterLines(byte[] src, int width, int height, int mode) {

        // Writes one 8-byte command per image row, each with a height of 1, followed by that row's
        // packed bytes. The row count is src.length / width. For width 384, byteWidth is 48, so
        // each row takes 56 bytes and 100 rows take 5600. width should be a multiple of 8, so that
        // srcIdx moves exactly one row per outer pass.
        int inL = src.length;
        int lineC = src.length / width;
        int byteWidth = width / 8; // obtain width value in bytes (divide by 8)

        PrinterLog.logCallerMessage("Length : " + inL);
        PrinterLog.logCallerMessage("Height : " + lineC);
        PrinterLog.logCallerMessage("Width  : " + width);
        PrinterLog.logCallerMessage("Bytes per line  : " + byteWidth);

        int dstSize = (byteWidth + 8) * (lineC);

        byte[] dst = new byte[dstSize];
        PrinterLog.logCallerMessage("Size : " + dst.length);
        PrinterLog.logCallerMessage(PrinterLog.toHexString(dst));

        int srcIdx = 0; // index for data in src
        int outIdx = 0; // index for data in dst

        for (int idx = 0; idx < lineC; ++idx) {
            // The output position is computed from the row number, while srcIdx simply carries on
            // from the previous row.
            outIdx = (byteWidth + 8) * idx;
            dst[outIdx] = 0x1d; // Command code GS, 1byte
            dst[outIdx + 1] = 0x76; // Command code 0x76('v'), 1 byte
            dst[outIdx + 2] = 0x30; // Command code 0x30('0'), 1 byte
            // Only the lowest bit of mode is kept.
            dst[outIdx + 3] = (byte) (mode & 01); // mode: 1byte
            dst[outIdx + 4] = (byte) (byteWidth % 256); // xL: 1byte
            dst[outIdx + 5] = (byte) (byteWidth / 256); // xH: 1byte
            dst[outIdx + 6] = 01; // yL: 1byte
            dst[outIdx + 7] = 00; // yH: 1byte

            for (int i = 0; i < byteWidth; ++i) {
                dst[outIdx + i + 8] = (byte) (
                        bit7Table[src[srcIdx]] +
                        bit6Table[src[srcIdx + 1]] +
                        bit5Table[src[srcIdx + 2]] +
                        bit4Table[src[srcIdx + 3]] +
                        bit3Table[src[srcIdx + 4]] +
                        bit2Table[src[srcIdx + 5]] +
                        bit1Table[src[srcIdx + 6]] +
                        src[srcIdx + 7]
                    );
                srcIdx += 8;
            }
        }

        return dst;
    }

    /**
     * Output is 5 header bytes, the packed payload and a 4-byte trailer, hence the +9. Width in
     * bytes and height each take a single byte, which is why printEscX keeps every block at 255
     * rows or fewer.
     */
    private static byte[] encodeEscX(byte[] src, int width, int height) {
        byte[] dst = new byte[(src.length / 8) + 9];
        PrinterLog.logCallerMessage("src L  : " + src.length + " ;;; " + (src.length / 8));
        PrinterLog.logCallerMessage("Data   : " + dst.length);
        PrinterLog.logCallerMessage("width  : " + width);
        PrinterLog.logCallerMessage("width/8  : " + (width / 8));
        PrinterLog.logCallerMessage("width/8  : " + (byte) (width / 8));
        PrinterLog.logCallerMessage("Height : " + height);
        dst[0] = 0x1B; // Command code ESC, 1byte
        dst[1] = 0x58; // Command code 0x58('X'), 1 byte
        dst[2] = 0x34; // Command code 0x34('4'), 1 byte
        dst[3] = (byte) (width / 8); // Size: 1byte
        dst[4] = (byte) height; // Height: 1 byte
        int sl = 0;
        // Stopping 4 bytes before the end fills exactly src.length / 8 payload bytes and leaves
        // room for the trailer.
        for (int counter = 5; counter < dst.length - 4; counter++) {
            dst[counter] = (byte) (
                bit7Table[src[sl]] +
                    bit6Table[src[sl + 1]] +
                    bit5Table[src[sl + 2]] +
                    bit4Table[src[sl + 3]] +
                    bit3Table[src[sl + 4]] +
                    bit2Table[src[sl + 5]] +
                    bit1Table[src[sl + 6]] +
                    src[sl + 7]
            );
            sl += 8;
        }
        dst[dst.length - 4] = 0x1B; // Closing ESC X 2 sequence, 4 bytes
        dst[dst.length - 3] = 0x58;
        dst[dst.length - 2] = 0x32;
        dst[dst.length - 1] = (byte) height; // height
        return dst;
    }



    /**
     * Encodes the whole image as per-row raster commands, then sends a reset, the commands and one
     * line feed. The reset goes through resetPrinter, which queues it instead of sending it while
     * bufferingEnabled is true.
     */
    private boolean printPacked(int width, int height, byte[] buffer) {
        if (this.getState() != 3) {
            notifyError("Not connected to any bluetooth printer");
            return false;
        }

        byte[] command = encodeRasterLines(buffer, width, height, 0);

        resetPrinter();
        writeRawChunk(command);
        writeRawChunk(lineFeedCommand);
        
        // The same check as in printGraphics: a connection lost during the writes returns false,
        // and no completion message is sent.
        if (getState() != 3) return false;
        notifyMessage("Print Completed");
        return true;
    }

    /**
     * Same sequence as printPacked, but the image goes out as a single raster command covering
     * every row.
     */
    private boolean printRasterV(int width, int height, byte[] buffer) {

        if (this.getState() != 3) {
            notifyError("Not connected to any bluetooth printer");
            return false;
        }
        byte[] command = encodeRasterV(buffer, width, 0);

        resetPrinter();
        writeRawChunk(command);
        writeRawChunk(lineFeedCommand);
        if (getState() != 3) return false;
        notifyMessage("Print Completed");
        return true;
    }

    /**
     * One command for the whole image: width in bytes and row count are each split into low and
     * high bytes. For 384 x 300 that gives xL 48, xH 0, yL 44 (300 % 256) and yH 1, followed by
     * 115200 / 8 = 14400 packed bytes.
     */
    private static byte[] encodeRasterV(byte[] src, int width, int mode) {

        int lineC = src.length / width;

        byte[] dst = new byte[(src.length / 8) + 8];

        dst[0] = 0x1d; // Command code GS, 1byte
        dst[1] = 0x76; // Command code 0x76('v'), 1 byte
        dst[2] = 0x30; // Command code 0x30('0'), 1 byte
        dst[3] = (byte) (mode & 01); // mode: 1byte
        dst[4] = (byte) ((width / 8) % 256); // xL: 1byte
        dst[5] = (byte) ((width / 8) / 256); // xH: 1byte
        dst[6] = (byte) (lineC % 256); // yL: 1byte
        dst[7] = (byte) (lineC / 256); // yH: 1byte

        int sl = 0;

        for (int counter = 8; counter < dst.length; counter++) {
            dst[counter] = (byte) (
                bit7Table[src[sl]] +
                bit6Table[src[sl + 1]] +
                bit5Table[src[sl + 2]] +
                bit4Table[src[sl + 3]] +
                bit3Table[src[sl + 4]] +
                bit2Table[src[sl + 5]] +
                bit1Table[src[sl + 6]] +
                src[sl + 7]
            );
            sl += 8;
        }

        return dst;
    }

    /**
     * Reads every pixel in row order and lets BitmapBitPacker fill one byte per pixel; the
     * encoders use each byte as a table index, so each must be 0 or 1.
     */
    private static byte[] bitmapToBytes(Bitmap bitmap) {
        int colors[] = new int[bitmap.getWidth() * bitmap.getHeight()];
        byte buffer[] = new byte[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(colors, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BitmapBitPacker.pack(colors, bitmap.getWidth(), bitmap.getHeight(), buffer);
        return buffer;
    }

    /**
     * Works like printGraphics, but blocks hold at most 255 rows so the height fits the single ESC
     * X height byte. For width 384 and height 600 the blocks are 255, 255 and 90 rows. No extra
     * command is sent between blocks.
     */
    private boolean printEscX(int width, int height, byte[] buffer) {
        if (this.getState() != 3) {
            notifyError("Not connected to any bluetooth printer");
            return false;
        }
        byte[] command;
        byte[] tmp;
        int max = width * 255;
        int printLeft = buffer.length;
        int index = 0;
        int dataLen = buffer.length;
        writeRawChunk(escInitCommand); // printer init
        while (dataLen > 0) {
            dataLen = Math.min(max, printLeft);
            printLeft -= dataLen;
            if (dataLen > 0) {
                tmp = Arrays.copyOfRange(buffer, index, dataLen + index);
                command = encodeEscX(tmp, width, dataLen / width);
                writeRawChunk(command);
                index += dataLen;
            }
        }
        if (getState() != 3) return false;
        notifyMessage("Print Completed");
        return true;
    }

    /**
     * Status 95 carries a message meant as an error; clearFavorite and the not-connected checks
     * use it too.
     */
    private void notifyError(String message) {
        PrinterLog.logCaller();
        Intent intent = new Intent("com.selneno.receiptprintermessages");
        intent.putExtra("RECEIPT_PRINTER_STATUS", 95);
        intent.putExtra("RECEIPT_PRINTER_MSG", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Status 98 carries success and information messages.
     */
    private void notifyMessage(String message) {
        PrinterLog.logCaller();
        Intent intent = new Intent("com.selneno.receiptprintermessages");
        intent.putExtra("RECEIPT_PRINTER_STATUS", 98);
        intent.putExtra("RECEIPT_PRINTER_MSG", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Logs the name and accepts any non-null name; the chooser uses it to filter both lists.
     */
    private static boolean isNamed(String deviceName) {
        PrinterLog.logCallerMessage(deviceName);
        return deviceName != null;
    }


    /**
     * Resets connection fields to their starting values. It leaves preferences, pendingBytes and
     * the chunk settings untouched.
     */
    private void initFields() {
        PrinterLog.logCallerMessage("initClassMembers");
        printWidthDots = 384;
        bluetoothAdapter = null;
        acceptThread = null;
        connectThread = null;
        connectedThread = null;
        bufferingEnabled = false;
        printerState = 0;
        context = null;
        favoriteAddress = "";
        printerStatus = 0;
    }

    /**
     * Cancels all three threads, including the listener, and stores state 0. After this, nothing
     * accepts incoming links until startAccepting runs again, for example after a failed connect
     * or through init.
     */
    private synchronized void stopAll() {
        PrinterLog.logCallerMessage("stop");
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        setState(0);
    }

    /**
     * Clears the Favorite Printer
     */
    public void clearFavorite() {
        // Needs init to have run, because it uses preferences. It writes an empty address, so the
        // next connectSaved opens the chooser, and then drops any live or pending connection.
        PrinterLog.logCaller();
        favoriteAddress = "";
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("RECEIPT-PRINTER-NAME", favoriteAddress);
        editor.apply();
        notifyError("Cleared Favorite Printer");
        disconnect();
    }
    

    /**
     * Opens the Bluetooth printer list in a dialog to choose the printer.<br/>
     * 
     * @param activity
     *            the activity which manages this dialog
     */
    public void showDeviceChooser(Activity activity) {
        // Shows the picker over the given activity; the user's choice is stored through
        // saveFavorite.
        PrinterLog.logCaller();
        deviceChooser.show(activity);
    }
    

    /**
     * Low-level data write.<br/>
     * 
     * @param data
     *            the bytes to write
     */
    public void write(byte data[]) {
        // Always takes the paced chunked path and ignores bufferingEnabled.
        writeRaw(data);
    }

    /**
     * Feed blank lines<br/>
     * 
     * @param lines
     *            the number of blank lines to write
     * @return always true
     */
    public boolean feedLines(int lines) {
        // Each line is written separately, so every line feed is its own paced write; zero or
        // negative counts write nothing.
        PrinterLog.logCaller();
        PrinterLog.logCallerMessage(PrinterLog.toHexString(lineFeedCommand));
        for (int i = 0; i < lines; i++) {
            if (bufferingEnabled) {
                for (byte b : lineFeedCommand) pendingBytes.add(b);
            } else {
                writeRaw(lineFeedCommand);
            }
        }
        return true;
    }

    /**
     * @param context
     *            the activity used for the Bluetooth enable request
     *
     * @return boolean status of the init
     * <p/>
     * Init must be called before any other part of the API.<br/>
     *
     * @throws PrinterUnavailableException if Bluetooth is not supported
     */
    public boolean init(Context context) throws PrinterUnavailableException {
        // Debug logging is turned off at every call, before anything else runs.
        PrinterLog.setDebugEnabled(false);
        PrinterLog.logCaller();

        // A nonzero status means an earlier call already finished with Bluetooth enabled. If
        // Bluetooth was off, the status stays 0 and a later call repeats the setup.
        if (printerStatus != 0) {
            notifyMessage("Bluetooth Printer is already initialized - " + printerStatus);
            return true;
        }

        if(context == null) throw new IllegalArgumentException("Context cannot be Null");

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (bluetoothAdapter == null) {
            throw new PrinterUnavailableException();
        }

        // The context must be stored before notifyMessage below, since every broadcast uses it.
        this.context = context;

        printerStatus = 0;
        // Preferences come from the application context, so the saved address does not depend on
        // which activity called init.
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context.getApplicationContext());
        favoriteAddress = preferences.getString("RECEIPT-PRINTER-NAME", "");
        PrinterLog.logCallerMessage(favoriteAddress);
        printerState = 0;
        deviceChooser.setContext(this.context);
        notifyMessage("Bluetooth Printer is initialized OK");
        // The enable request needs an Activity, and the cast throws ClassCastException for any
        // other context. Listening starts only when Bluetooth is already on.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBTSetting = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(enableBTSetting, 2);
        }else{
            printerStatus = 1;
            startAccepting();
        }
        return true;
    }

    /**
     * Prints a bitmap image as raster lines<br/>
     * 
     * @param bitmap
     *            the image to print
     * @param printMode
     *            passed on to the image scaling
     * @return false if the image could not be converted or no printer is connected
     */
    public boolean printBitmap(Bitmap bitmap, int printMode) {
        // Converts to grayscale and then to monochrome, and returns false if the result is null.
        // The image is then fitted to printWidthDots and sent as one raster command per row.
        Bitmap tmpBitmap = BitmapProcessor.toMonochrome(BitmapProcessor.toGrayscale(bitmap));
        if (tmpBitmap == null) return false;
        Bitmap printBitmap = BitmapProcessor.alignToWidth(tmpBitmap, printWidthDots, printMode, false);
        int w = printBitmap.getWidth();
        int h = printBitmap.getHeight();

        byte[] buffer = bitmapToBytes(printBitmap);
        return printPacked(w, h, buffer);
    }

    /**
     * Prints a bitmap image using ESC X<br/>
     *
     * @param bitmap
     *            the image to print
     * @param printMode
     *            passed on to the image scaling
     * @return false if no printer is connected
     */
    public boolean printBitmapEscX(Bitmap bitmap, int printMode) {
        // Same preparation as printBitmap, without the null check, and then printed through
        // printEscX in blocks of up to 255 rows.
        Bitmap tmpBitmap = BitmapProcessor.toMonochrome(BitmapProcessor.toGrayscale(bitmap));
        tmpBitmap = BitmapProcessor.alignToWidth(tmpBitmap, printWidthDots, printMode, false);

        int w = tmpBitmap.getWidth();
        int h = tmpBitmap.getHeight();

        byte[] buffer = bitmapToBytes(tmpBitmap);
        PrinterLog.logCallerMessage("w : " + w + " ; h : " + h + " ; b : " + buffer);
        return printEscX(w, h, buffer);
    }

    /**
     * Prints a bitmap image using Graphics commands<br/>
     *
     * @param bitmap
     *            the image to print
     * @param printMode
     *            passed on to the image scaling
     * @return false if no printer is connected
     */
    public boolean printBitmapGraphics(Bitmap bitmap, int printMode) {
        // Same preparation, and then printed through printGraphics in blocks of up to 128 rows.
        Bitmap tmpBitmap = BitmapProcessor.toMonochrome(BitmapProcessor.toGrayscale(bitmap));
        tmpBitmap = BitmapProcessor.alignToWidth(tmpBitmap, printWidthDots, printMode, false);
        int w = tmpBitmap.getWidth();
        int h = tmpBitmap.getHeight();
        byte[] buffer = bitmapToBytes(tmpBitmap);
        return printGraphics(w, h, buffer);
    }

    /**
     * Prints a bitmap as a single raster image<br/>
     *
     * @param bitmap
     *            the image to print
     * @param printMode
     *            passed on to the image scaling
     * @return false if no printer is connected
     */
    public boolean printBitmapV(Bitmap bitmap, int printMode) {
        // Same preparation, done in two steps, and then sent as a single raster command for the
        // whole image.
        Bitmap tmpBitmap = BitmapProcessor.toGrayscale(bitmap);
        tmpBitmap = BitmapProcessor.toMonochrome(tmpBitmap);

        tmpBitmap = BitmapProcessor.alignToWidth(tmpBitmap, printWidthDots, printMode, false);

        int w = tmpBitmap.getWidth();
        int h = tmpBitmap.getHeight();

        byte[] buffer = bitmapToBytes(tmpBitmap);
        return printRasterV(w, h, buffer);
    }

    
    /**
     * Tells whether the Bluetooth printing should be done in small chunks
     * of 100 bytes or in chunks of 512 bytes
     * 
     * @param mode : 1 for 100-byte chunks with a 200 ms delay,
     *               anything else for 512-byte chunks with a 60 ms delay
     */
    public void setChunkMode(int mode) {
        // Any mode other than 1 restores the defaults of 60 ms and 512 bytes; the new values apply
        // to the next writeChunked slice.
        switch (mode) {
        case 1 :
            writeDelayMs = 200;
            chunkSize = 100;
            break;
        default :
            writeDelayMs = 60;
            chunkSize = 512;
        }
    }
    

    /**
     * Prints a text<br/>
     * 
     * @param text
     *            the text to print
     * @return true on success, false for empty text
     */
    public boolean printText(String text) {
        // An empty string returns false, and a null string throws on length().
        if (text.length() <= 0) {
            return false;
        }
        // ISO-8859-1 gives one byte per character; characters outside it become '?'.
        byte[] data = text.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < data.length; i++) {
            if (data[i] == (byte) 163) {
                // 163 is the code of Sterling Pound sign;
                // printer uses 'Sterling' as 156 code
                data[i] = (byte) 156;
            }
        }
        
        // While buffering is on, the bytes are queued in pendingBytes and nothing is sent.
        if (bufferingEnabled) {
            for (byte b : data) pendingBytes.add(b);
        } else {
            writeRaw(data);
        }
        return true;
    }
    

    /**
     * Restores printer defaults
     */
    public boolean resetPrinter() {
        // Queues or sends the init command under the same buffering rule as printText.
        if (bufferingEnabled) {
            for (byte b : escInitCommand) pendingBytes.add(b);
        } else {
            writeRaw(escInitCommand);
        }
        return true;
    }
    

    /**
     * Connects to the saved Bluetooth printer, or shows the device chooser
     * if none is saved
     */
    public void connectSaved() {
        // Uses bluetoothAdapter, so init must have run. If Bluetooth is off it only requests
        // enabling and returns, without trying to connect.
        if (!bluetoothAdapter.isEnabled()) {
            // If Bluetooth is not on, request that it be enabled.
            Intent enableBTSetting = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            ((Activity) context).startActivityForResult(enableBTSetting, 2);
            return;
        }
        // Status 1 is set only by init after it finds Bluetooth enabled.
        if (printerStatus != 1) {
            PrinterLog.logCallerMessage("mPrinterStatus");
            return;
        }
        // A saved address connects straight away. Otherwise the chooser opens on the init context,
        // which must be an Activity.
        if (favoriteAddress.length() > 0) {
            PrinterLog.logCallerMessage("Saved Bluetooth Device : " + favoriteAddress);
            connectTo(bluetoothAdapter.getRemoteDevice(favoriteAddress));
        } else {
            PrinterLog.logCallerMessage("No Saved Bluetooth Device");
            this.showDeviceChooser((Activity) context);
        }
    }

    /**
     * Sets the paper width used to scale printed images
     *
     * @return false for an unsupported width
     */
    public boolean setPaperWidth(PrintWidth size) {
        // Maps each supported width to its dot count, stores it for later prints and passes the
        // same limit to BitmapProcessor; any other value leaves both unchanged.
        PrinterLog.logCaller();
        int width;
        switch (size) {
            case PRINT_WIDTH_48MM: width = 384; break;
            case PRINT_WIDTH_72MM: width = 576; break;
            case PRINT_WIDTH_104MM: width = 832; break;
            default: return false;
        }
        printWidthDots = width;
        BitmapProcessor.setMaxWidth(this.printWidthDots);
        return true;
    }

    /**
     * Writes data in chunks, pausing between them
     */
    protected void writeRaw(byte[] data) {
        // State and thread are read under the lock, but the write happens outside it. That way the
        // paced sleeps do not hold up setState or onConnected on other threads. When not in state
        // 3, the data is dropped and 99 is broadcast.
        ConnectedThread thread;
        synchronized (this) {
            PrinterLog.logCallerMessage("write data : " + PrinterLog.toHexString(data));
            if (printerState != 3) {
                setState(99);
                return;
            }
            thread = connectedThread;
        }
        thread.writeChunked(data);
    }

    /**
     * Writes data in one go
     */
    protected void writeRawChunk(byte[] data) {
        // Same guard as writeRaw, but the data goes out in one unpaced write.
        ConnectedThread thread;
        synchronized (this) {
            PrinterLog.logCallerMessage("write data : " + PrinterLog.toHexString(data));
            if (printerState != 3) {
                setState(99);
                return;
            }
            thread = connectedThread;
        }
        thread.writeDirect(data);
    }

    /**
     * Stops all connections after a short delay if connected or connecting
     */
    public void disconnect() {
        // Does nothing unless init completed with Bluetooth enabled and the state is 2 or 3, so a
        // listening or stopped printer is left alone. ConnectedThread also calls it on write and
        // read errors, so the 500 ms wait can run on that thread.
        if (printerStatus != 1) {
            return;
        }
        if (getState() == 3
                || getState() == 2) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            stopAll();
        }
    }

}
