/*
 * Builds the printer settings screen by loading each saved value from the App object into its
 * widget and writing changes back through App setters, with listener action codes signalling the
 * host. onCreateView fetches App and calls setupViews, which sets checked and selected states
 * before attaching most listeners. refreshVisibility then shows the settings block for the chosen
 * connection type and refills the network, Bluetooth and USB sections. Spinner changes are saved
 * only while userInteracting is true, which the host sets through setUserInteracting.
 * onPrinterAddressChanged and setTestPrintEnabled let the host update the screen once the view
 * exists.
 */
package com.selneno.warp.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.selneno.BaseFragment;
import com.selneno.InputRangeFilter;
import com.selneno.log.DebugLog;
import com.selneno.warp.App;
import com.selneno.warp.R;

public class PrintConfigFragment extends BaseFragment {
    private App app;
    private Button btnTestPrint;
    private TextView tvWifiPrinter, tvBtPrinter, tvUsbPrinter,tvStatus;
    private LinearLayout layoutWifi, layoutBt, layoutUsb;
    private CheckBox cbOptimizeAlgo;
    private EditText etIp1, etIp2, etIp3, etIp4, etPort;
    /**
     * Gate for the spinner listeners: while it is false, selections made by setSelection during
     * setup are neither saved nor announced.
     */
    private boolean userInteracting = false;
    /**
     * Connection type code: 0 network, 1 Bluetooth, 2 USB, matching the three radio buttons and
     * the three layout blocks.
     */
    private int connectionType = 0;

    /**
     * Paper width in printer dots; the size radio group only ever writes 384, 576 or 832.
     */
    private int paperWidth = 384;
    private int printerType = 0;
    private int autoCutterMode =0;
    private int cashDrawerMode =0;
    /**
     * Last delay chosen in the spinner, in milliseconds; the spinner itself only writes values
     * from 2000 to 30000.
     */
    private int disconnectDelay= 3000;

    /**
     * Shows exactly one settings block for the current connectionType and refills all three
     * sections, so it must run after app and the layouts are assigned; a type outside 0 to 2
     * leaves visibility as it was but still refills.
     */
    private void refreshVisibility(View view) {
        switch (connectionType) {
            case 0: //network
                layoutWifi.setVisibility(View.VISIBLE);
                layoutBt.setVisibility(View.GONE);
                layoutUsb.setVisibility(View.GONE);
                cbOptimizeAlgo.setVisibility(View.GONE);
                break;

            case 1: //bluetooth
                layoutWifi.setVisibility(View.GONE);
                layoutBt.setVisibility(View.VISIBLE);
                // The optimize checkbox appears only for Bluetooth with printer type 0; setupViews
                // and two listeners apply the same rule.
                if (printerType == 0)
                    cbOptimizeAlgo.setVisibility(View.VISIBLE);
                else
                    cbOptimizeAlgo.setVisibility(View.GONE);
                layoutUsb.setVisibility(View.GONE);

                break;

            case 2: //USB
                layoutWifi.setVisibility(View.GONE);
                layoutBt.setVisibility(View.GONE);
                layoutUsb.setVisibility(View.VISIBLE);
                cbOptimizeAlgo.setVisibility(View.GONE);
                break;
        }
        // Each call re-reads the stored addresses and re-attaches the button handlers, so the
        // sections show the current saved values after a type change.
        setupWifi(view);
        setupBluetooth(view);
        setupUsb(view);
    }

    private void setupBluetooth(View v) {
        // Without a Bluetooth adapter the Bluetooth radio button is hidden and tvBtPrinter is left
        // unassigned.
        if (BluetoothAdapter.getDefaultAdapter() == null)
            v.findViewById(R.id.rbBt).setVisibility(View.GONE);
        else {
            tvBtPrinter = (TextView)v.findViewById(R.id.tvBtPreferredPrinter);
            tvBtPrinter.setText(app.getPrinterMac());
            v.findViewById(R.id.btnBtClearPrefPrinter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing and setting the preferred Bluetooth printer go to the host as
                    // action codes 601 and 600; the result comes back through
                    // onPrinterAddressChanged.
                    listener.onAction(601);
                }
            });
            v.findViewById(R.id.btnBtSetPrefPrinter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAction(600);
                }
            });
        }

    }

    private void setupViews(View v) {
        DebugLog.logCaller();
        tvStatus = (TextView)v.findViewById(R.id.tvStatus);
        btnTestPrint = (Button)v.findViewById(R.id.btnTestPrint);
        // Type and drawer mode are read before any widget state is set, because the radio and
        // spinner selections below depend on them.
        connectionType = app.getDeviceType();
        this.cashDrawerMode = app.getOpenDrawer();

        layoutWifi = (LinearLayout)v.findViewById(R.id.llWifiSettings);
        layoutBt = (LinearLayout)v.findViewById(R.id.llBtSettings);
        layoutUsb = (LinearLayout)v.findViewById(R.id.llUsbSettings);
        cbOptimizeAlgo =(CheckBox) v.findViewById(R.id.cbOptimizeAlgo);
        printerType = app.getPrinterType();

        cbOptimizeAlgo.setVisibility(View.GONE);
        // The radio button is checked before the group listener is attached below, so this initial
        // check does not call setDeviceType or refreshVisibility.
        switch (connectionType) {
            case 0: //network
                ((RadioButton) v.findViewById(R.id.rbNetwork)).setChecked(true);
                break;
            case 1: //bluetooth
                ((RadioButton) v.findViewById(R.id.rbBt)).setChecked(true);
                if (printerType== 0)
                    cbOptimizeAlgo.setVisibility(View.VISIBLE);

                break;
            case 2: //USB
                ((RadioButton) v.findViewById(R.id.rbUsb)).setChecked(true);
                break;
        }

        // During an active session the connection type, auto cutter, cash drawer and printer type
        // rows are hidden, while paper width, lines before cut, delay, address and test print stay
        // available.
        if (App.sessionActive) {
            v.findViewById(R.id.rgDeviceType).setVisibility(View.GONE);
            v.findViewById(R.id.llAutoCutter).setVisibility(View.GONE);
            v.findViewById(R.id.llOpenCashDrawer).setVisibility(View.GONE);
            v.findViewById(R.id.llPrinterType).setVisibility(View.GONE);
        }
        refreshVisibility(v);

        ((RadioGroup)v.findViewById(R.id.rgDeviceType)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rbNetwork:
                        connectionType = 0;
                        cbOptimizeAlgo.setVisibility(View.GONE);
                        break;

                    case R.id.rbBt:
                        connectionType = 1;
                        cbOptimizeAlgo.setVisibility(printerType == 0? View.VISIBLE: View.GONE);
                        break;

                    case R.id.rbUsb:
                        connectionType = 2;
                        cbOptimizeAlgo.setVisibility(View.GONE);
                        break;
                }
                // The new type is saved immediately, before the visibility refresh reads the
                // sections again.
                app.setDeviceType(connectionType);
                refreshVisibility(v);
            }
        });

        //Paper Width

        paperWidth = app.getPrinterSize();
        // An unknown stored width falls to default and checks the 2 inch button without rewriting
        // the stored width; the group listener is not attached yet, so no save message appears
        // here.
        switch (paperWidth) {
            case 384: //2 inch (58mm)
            default:
                ((RadioButton)v.findViewById(R.id.rbPrinterSize2Inch)).setChecked(true);
                break;
            case 576: //3 inch (80mm)
                ((RadioButton)v.findViewById(R.id.rbPrinterSize3Inch)).setChecked(true);
                break;
            case 832: //4 inch (104mm)
                ((RadioButton)v.findViewById(R.id.rbPrinterSize4Inch)).setChecked(true);
                break;
        }

        ((RadioGroup)v.findViewById(R.id.rgPrinterSize)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String size ="";
                switch (checkedId) {
                    case R.id.rbPrinterSize2Inch: //2 inch (58mm)
                        paperWidth = 384;
                        size = getString(R.string._2_inch_58mm);
                        break;
                    case R.id.rbPrinterSize3Inch: //3 inch (80mm)
                        paperWidth = 576;
                        size = getString(R.string._3_inch_80mm);

                        break;
                    case R.id.rbPrinterSize4Inch: //4 inch (104mm)
                        paperWidth = 832;
                        size = getString(R.string._4_inch_104mm);

                        break;
                }
                // The message is shown before the size is saved; if the checked id matches no
                // case, size stays empty and paperWidth keeps its earlier value, which is saved
                // again.
                app.showMessageDialog(getActivity(), getString(R.string.printer_size_saved) + size);
                app.setPrinterSize(paperWidth);
                listener.onAction(952);
            }
        });
        //Auto cutter

        autoCutterMode = app.getPaperCut();
        final Spinner autoCutter = (Spinner)v.findViewById(R.id.spAutoCutter);
        // The stored cutter mode is used directly as the spinner index.
        autoCutter.setSelection(autoCutterMode);
        autoCutter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DebugLog.logMessage("user is Interacting auto cutter : "+userInteracting);
                if (userInteracting) {
                    autoCutterMode = position;
                    app.setPaperCut(autoCutterMode);
                    app.showMessageDialog(getActivity(), getString(R.string.paper_auto_cut)+autoCutter.getItemAtPosition(position).toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Open Cash drawer

        final Spinner openCashDrawer = (Spinner)v.findViewById(R.id.spOpenCashDrawer);
        openCashDrawer.setSelection(cashDrawerMode);
        openCashDrawer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DebugLog.logMessage("user is Interacting open cash drawer: "+userInteracting);
                if (userInteracting) {
                    cashDrawerMode = position;
                    app.setOpenDrawer(position);
                    app.showMessageDialog(getActivity(), getString(R.string.open_cash_drawer_colon)+openCashDrawer.getItemAtPosition(position).toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Lines Before Auto Cut
        final Spinner linesBeforeCut = (Spinner)v.findViewById(R.id.spLinesBeforeAutoCut);
        // The spinner index is the stored line count minus 2, and the listener adds 2 back; a
        // stored 5 selects position 3, and choosing position 0 stores 2.
        linesBeforeCut.setSelection(app.getLinesBeforeCut()-2);
        linesBeforeCut.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DebugLog.logMessage("user is Interacting b4cut: "+userInteracting);

                if (userInteracting) {
                    app.setLinesBeforeCut(position+ 2);
                    app.showMessageDialog(getActivity(), getString(R.string.lf_b4_cut)+linesBeforeCut.getItemAtPosition(position).toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //optimize algorithm checkbox

        cbOptimizeAlgo.setChecked(app.isOptimizeAlgo());
        // The checked state is set before this listener attaches, so loading the stored value does
        // not write it back; unlike the spinners, this listener saves without checking
        // userInteracting.
        cbOptimizeAlgo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                app.setOptimizeAlgo(isChecked);
            }
        });

        //printer type selection
        final Spinner printerTypeSp = (Spinner)v.findViewById(R.id.spPrinterType);
        printerTypeSp.setSelection(printerType);
        // Re-applies the Bluetooth-and-type-0 checkbox rule now that the printer type spinner is
        // loaded.
        cbOptimizeAlgo.setVisibility(printerType== 0 && connectionType == 1? View.VISIBLE:View.GONE);

        printerTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DebugLog.logMessage("user is Interacting printer type: "+userInteracting);
                if (userInteracting) {
                    printerType = position;
                    app.setPrinterType(printerType);
                    app.showMessageDialog(getActivity(), getString(R.string.printer_type_saved)+printerTypeSp.getItemAtPosition(position).toString());
                    // Changing the printer type shows or hides the checkbox at once when Bluetooth
                    // is the connection type.
                    cbOptimizeAlgo.setVisibility(printerType== 0&& connectionType == 1? View.VISIBLE:View.GONE);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //Disconnect Delay
        final Spinner disconnectDelaySp = (Spinner)v.findViewById(R.id.spDisconnectDelay);

        int sel = app.getDelay();
        int selection = 0;
        // Maps the stored delay in milliseconds to a spinner index; 5000 has no entry of its own,
        // so it shows as the 4 s entry and the stored value is rewritten to 4000.
        switch (sel) {

            case 2000:
                selection = 0;
                break;

            case 4000:
                selection = 1;
                break;

            case 5000:
                selection = 1;
                app.setDelay(4000);

                break;

            case 6000:
                selection = 2;
                break;

            case 8000:
                selection = 3;
                break;

            case 10000:
                selection = 4;
                break;

            case 15000:
                selection = 5;
                break;

            case 20000:
                selection = 6;
                break;

            case 25000:
                selection = 7;
                break;

            case 30000:
                selection = 8;
                break;

            default:
                // values above 30 s are reset to 4 s, other unknown values show the last entry
                if (sel > 30000) {
                    selection = 1;
                    app.setDelay(4000);
                } else {
                    // For example, a stored 12000 or 3000 displays as the last entry while app
                    // keeps 12000 or 3000 until the user picks an entry.
                    selection = 8;
                }

        }
        disconnectDelaySp.setSelection(selection);

        disconnectDelaySp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                DebugLog.logMessage("user is Interacting disc delay: "+userInteracting);

                if (userInteracting) {
                    // Index to milliseconds is the inverse of the load mapping above; any index
                    // from 8 up falls to default and saves 30000.
                    switch (position) {
                        case 0:
                            disconnectDelay = 2000;
                            break;
                        case 1:
                            disconnectDelay = 4000;
                            break;
                        case 2:
                            disconnectDelay = 6000;
                            break;
                        case 3:
                            disconnectDelay = 8000;
                            break;
                        case 4:
                            disconnectDelay = 10000;
                            break;
                        case 5:
                            disconnectDelay = 15000;
                            break;
                        case 6:
                            disconnectDelay = 20000;
                            break;
                        case 7:
                            disconnectDelay = 25000;
                            break;
                        default:
                            disconnectDelay = 30000;
                            break;
                    }

                    app.setDelay(disconnectDelay);
                    // The message shows whole seconds through integer division, so 15000 appears
                    // as 15.
                    app.showMessageDialog(getActivity(), String.format(getString(R.string.printer_disconnect_delay_set_to), disconnectDelay/1000));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // If the selection is cleared during interaction, the delay falls back to 2000.
                if (userInteracting) {
                    disconnectDelay = 2000;
                    app.setDelay(disconnectDelay);
                    app.showMessageDialog(getActivity(), String.format(getString(R.string.printer_disconnect_delay_set_to), disconnectDelay/1000));

                }
            }
        });

        btnTestPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Test printing goes to the host as action 953; setTestPrintEnabled enables or
                // disables this button.
                listener.onAction(953);

            }
        });
    }
    private void setupUsb(View v) {
        // Without USB host support the USB radio button is hidden and tvUsbPrinter stays
        // unassigned.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST))
            v.findViewById(R.id.rbUsb).setVisibility(View.GONE);
        else {
            tvUsbPrinter = (TextView)v.findViewById(R.id.tvUsbPreferredPrinter);
            tvUsbPrinter.setText(app.getUsbPrinterMac());
        }

    }

    private void setupWifi(View v) {
        tvWifiPrinter = (TextView)v.findViewById(R.id.tvWifiPrinterIp);
        tvWifiPrinter.setText(app.getPrinterAddress());
        etIp1 = (EditText)v.findViewById(R.id.etIP1);
        etIp2 = (EditText)v.findViewById(R.id.etIP2);
        etIp3 = (EditText)v.findViewById(R.id.etIP3);
        etIp4 = (EditText)v.findViewById(R.id.etIP4);
        etPort = (EditText)v.findViewById(R.id.etIPPort);
        // split takes a regex, so the dot is escaped to split on literal dots; the first four
        // parts fill the octet fields, so the stored address is expected to have at least four
        // parts.
        String ip[] = app.getPrinterIp().split("\\.");
        etIp1.setText(ip[0]);
        etIp2.setText(ip[1]);
        etIp3.setText(ip[2]);
        etIp4.setText(ip[3]);
        etPort.setText(String.valueOf(app.getPrinterPort()));
        // Each octet field accepts only values 0 to 255 through InputRangeFilter; the port field
        // has no filter and is checked on save instead.
        etIp1.setFilters(new InputFilter[] { new InputRangeFilter(0, 255)});
        etIp2.setFilters(new InputFilter[] { new InputRangeFilter(0, 255)});
        etIp3.setFilters(new InputFilter[] { new InputRangeFilter(0, 255)});
        etIp4.setFilters(new InputFilter[] { new InputRangeFilter(0, 255)});
        v.findViewById(R.id.btnClearWifiPrefPrinter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                app.setPrinterIp("192.168.0.0");
                app.setPrinterPort(9100);
                listener.onAction(954);
                String ip[] = app.getPrinterIp().split("\\.");
                etIp1.setText(ip[0]);
                etIp2.setText(ip[1]);
                etIp3.setText(ip[2]);
                etIp4.setText(ip[3]);
                etPort.setText(String.valueOf(app.getPrinterPort()));
                tvWifiPrinter.setText(app.getPrinterAddress());
                tvWifiPrinter.requestFocus();
                app.showMessageDialog(getActivity(), getString(R.string.clear_preferred_printer_ip));
            }
        });
        v.findViewById(R.id.btnSetWifiPrefPrinter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty fields give strings such as "192..1.5", which fail the pattern check
                // below.
                String ipAddress = etIp1.getText().toString() + "." + etIp2.getText().toString() + "."
                        + etIp3.getText().toString() + "." + etIp4.getText().toString();
                if (Patterns.IP_ADDRESS.matcher(ipAddress).matches()
                        && !ipAddress.equalsIgnoreCase("192.168.0.0")) {
                    int port;
                    try {
                        port = Integer.parseInt(etPort.getText().toString());
                    } catch (NumberFormatException e) {
                        // empty or non-numeric input is reported as an invalid port
                        port = -1;
                    }
                    // For example, 9100 is saved, while 70000, or the -1 from a parse failure,
                    // shows the invalid port message.
                    if (port >= 0 && port <= 65535) {
                        app.setPrinterIp(ipAddress);
                        app.setPrinterPort(port);
                        listener.onAction(955);
                        tvWifiPrinter.setText(app.getPrinterAddress());
                        tvWifiPrinter.requestFocus();

                        app.showMessageDialog(getActivity(), getString(R.string.pref_printer_ip_saved));
                    } else {
                        app.showMessageDialog(getActivity(), getString(R.string.invalid_port_number));
                    }
                } else {
                    app.showMessageDialog(getActivity(), getString(R.string.invalid_ip_address));
                }
            }
        });

    }

    public void onPrinterAddressChanged(int deviceType, String macAddr) {
        DebugLog.logMessage("Mac Addr : "+macAddr);

        // A null address changes nothing; an empty or short one still updates the label and the
        // status below.
        if (macAddr == null)
            return;

        // Type 1 updates the Bluetooth label and type 2 the USB label; any other type only changes
        // the status line.
        switch (deviceType) {
            case 1:
                tvBtPrinter.setText(macAddr);
                break;

            case 2:
                tvUsbPrinter.setText(macAddr);
                break;
        }
        // Addresses longer than four characters count as a saved printer and anything shorter as
        // cleared, so "" shows the cleared message.
        if (macAddr.length()>4) {
            tvStatus.setText(getResources().getString(R.string.pref_printer_saved, macAddr));
        }else
            tvStatus.setText(R.string.pref_printer_cleared);
    }

    public void setTestPrintEnabled(boolean enable) {
        // btnTestPrint is assigned in setupViews, so this works only after onCreateView has run.
        btnTestPrint.setEnabled(enable);
    }

    @Override
    public boolean onBackPressed() {
        DebugLog.logCaller();
        // Sends action 951 before closing, and the override returns true.
        listener.onAction(951);
        close();
        return true;
    }

    public void setUserInteracting(boolean userInteracting) {
        this.userInteracting = userInteracting;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.print_config, container, false);
        DebugLog.setEnabled(false);
        DebugLog.logCaller();
        // app must be set before setupViews, which reads every stored setting from it; action 400
        // is sent before the widgets are loaded.
        app = (App)getActivity().getApplication();
        listener.onAction(400);
        setupViews(v);
        return v;
    }
}
