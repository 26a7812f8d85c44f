/*
 * Checks the print settings screen. Each control stores its value in the app at once, shows its
 * confirmation message and switches the panels that depend on it. The test reads the chosen paper
 * width back from the width fields of the network, Bluetooth and USB printer instances by
 * reflection. setAddress and the wifi test cover how address input is checked per octet and as a
 * whole.
 */
package com.selneno.warp;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.selneno.printer.BluetoothPrinter;
import com.selneno.printer.net.NetworkPrinter;
import com.selneno.printer2.UsbPrinterService;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PrintConfigTest extends AppTestSupport
{
    private void openSettings()
    {
        start();
        clickMenu(R.id.print_config);
    }

    private boolean shows(int id)
    {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void connectionTypeShowsItsPanelAndPaperWidthReachesAllPrinters()
    {
        PrinterJobsTest.usbHost();
        openSettings();
        // Bluetooth is selected by default, and only its panel is visible.
        assertTrue(((RadioButton) activity.findViewById(R.id.rbBt)).isChecked());
        assertTrue(shows(R.id.llBtSettings) && !shows(R.id.llWifiSettings) && !shows(R.id.llUsbSettings));

        // Each connection radio stores its device type at once: network stores 0 and USB stores 2,
        // and each shows only its own panel.
        activity.findViewById(R.id.rbNetwork).performClick();
        assertEquals(0, app.getDeviceType());
        assertTrue(shows(R.id.llWifiSettings) && !shows(R.id.llBtSettings) && !shows(R.id.llUsbSettings));
        activity.findViewById(R.id.rbUsb).performClick();
        assertEquals(2, app.getDeviceType());
        assertTrue(shows(R.id.llUsbSettings) && !shows(R.id.llWifiSettings));

        // The 3 inch choice stores 576 dots, and all three printer instances take the same width.
        activity.findViewById(R.id.rbPrinterSize3Inch).performClick();
        idle();
        assertEquals(576, app.getPrinterSize());
        assertEquals("Printer size saved: 3 inch (80 mm)", latestMessage());
        assertEquals(576, (int) ReflectionHelpers.getField(NetworkPrinter.INSTANCE, "printWidth"));
        assertEquals(576, (int) ReflectionHelpers.getField(BluetoothPrinter.INSTANCE, "printWidthDots"));
        assertEquals(576, (int) ReflectionHelpers.getField(UsbPrinterService.INSTANCE, "printWidth"));
    }

    @Test
    public void spinnersSaveOnlyWhatTheUserPicks()
    {
        // A stored delay of 8000 shows as spinner position 3. Without stored values, cut and
        // drawer default to 0 and lines before cut to 2.
        app.setDelay(8000);
        openSettings();
        assertEquals(0, app.getPaperCut());
        assertEquals(0, app.getOpenDrawer());
        assertEquals(2, app.getLinesBeforeCut());
        assertEquals(8000, app.getDelay());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spDisconnectDelay)).getSelectedItemPosition());
        assertTrue(shows(R.id.cbOptimizeAlgo));

        // Positions map to stored values: cut position 2 stores 2, lines position 3 stores 5, and
        // delay position 5 stores 15000 ms.
        pick(R.id.spAutoCutter, 2);
        assertEquals(2, app.getPaperCut());
        assertEquals("Paper auto cut: Full cut", latestMessage());
        pick(R.id.spOpenCashDrawer, 1);
        assertEquals(1, app.getOpenDrawer());
        assertEquals("Open cash drawer: Drawer 1", latestMessage());
        pick(R.id.spLinesBeforeAutoCut, 3);
        assertEquals(5, app.getLinesBeforeCut());
        pick(R.id.spDisconnectDelay, 5);
        assertEquals(15000, app.getDelay());
        assertEquals("Printer disconnect delay set to 15 seconds", latestMessage());

        ((CheckBox) activity.findViewById(R.id.cbOptimizeAlgo)).performClick();
        assertTrue(app.isOptimizeAlgo());
        // Printer type 2 hides the optimize checkbox.
        pick(R.id.spPrinterType, 2);
        assertEquals(2, app.getPrinterType());
        assertFalse(shows(R.id.cbOptimizeAlgo));
    }

    /**
     * Fills the four octets and the port, presses Set, and lets the resulting message appear.
     */
    private void setAddress(String a, String b, String c, String d, String port)
    {
        ((EditText) activity.findViewById(R.id.etIP1)).setText(a);
        ((EditText) activity.findViewById(R.id.etIP2)).setText(b);
        ((EditText) activity.findViewById(R.id.etIP3)).setText(c);
        ((EditText) activity.findViewById(R.id.etIP4)).setText(d);
        ((EditText) activity.findViewById(R.id.etIPPort)).setText(port);
        activity.findViewById(R.id.btnSetWifiPrefPrinter).performClick();
        idle();
    }

    @Test
    public void wifiSetRefusesBadAddressesAndClearResets()
    {
        app.setDeviceType(0);
        openSettings();
        EditText octet = activity.findViewById(R.id.etIP1);
        // The field already holds "192". A fourth digit is refused, while "25" plus "5" is
        // accepted as 255.
        octet.getText().append("9");
        assertEquals("192", octet.getText().toString());
        octet.setText("25");
        octet.getText().append("5");
        assertEquals("255", octet.getText().toString());

        setAddress("192", "168", "0", "0", "9100");
        assertEquals(activity.getString(R.string.invalid_ip_address), latestMessage());
        setAddress("10", "", "0", "7", "9100");
        assertEquals(activity.getString(R.string.invalid_ip_address), latestMessage());
        setAddress("10", "0", "0", "7", "70000");
        assertEquals(activity.getString(R.string.invalid_port_number), latestMessage());
        assertEquals("192.168.0.0", app.getPrinterIp());
        assertEquals(9100, app.getPrinterPort());

        app.setPrinterIp("10.0.0.7");
        app.setPrinterPort(9101);
        activity.findViewById(R.id.btnClearWifiPrefPrinter).performClick();
        idle();
        assertEquals("192.168.0.0", app.getPrinterIp());
        assertEquals("192.168.0.0 : 9100", ((TextView) activity.findViewById(R.id.tvWifiPrinterIp)).getText().toString());
        assertEquals("168", ((EditText) activity.findViewById(R.id.etIP2)).getText().toString());
        assertEquals(activity.getString(R.string.clear_preferred_printer_ip), latestMessage());
    }
}
