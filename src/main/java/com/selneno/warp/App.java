/*
 * Holds app-wide settings in the private shared preferences file opened in onCreate. Each getter
 * reads one key with a default, and each setter writes it with apply, which saves asynchronously.
 * getPrinterAddress joins the IP and port settings, and canPrint combines the print counter with
 * the premium flag. showMessageDialog shows a non-cancellable alert with a single OK button.
 */
package com.selneno.warp;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class App extends Application
{
    private SharedPreferences prefs;
    public static boolean sessionActive;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every accessor below uses prefs, so none of them may run before onCreate has set it.
        prefs = getSharedPreferences("MBP",
                Context.MODE_PRIVATE);
    }


   // MY CUSTOM GETTERS AND SETTERS

    public int getDeviceType()			{	return prefs.getInt("DEVICE_TYPE", 1);	}
    /**
     * apply updates the in-memory values at once, so a getter called right after sees the new
     * value even before the disk write ends.
     */
    public void setDeviceType(int i)	{	prefs.edit().putInt("DEVICE_TYPE", i).apply();		}


    /**
     * Several boolean flags default to true when never saved, so a fresh install starts with them
     * on.
     */
    public boolean isSoftExit()				{		return prefs.getBoolean("SOFTEXIT", true);	}
    public void setSoftExit(boolean bool)	{			prefs.edit().putBoolean("SOFTEXIT", bool).apply();	}


    public boolean isKiosk()				{		return prefs.getBoolean("KIOSK", true);	}
    public void setKiosk(boolean bool)		{			prefs.edit().putBoolean("KIOSK", bool).apply();	}


    public int getPaperCut()			{	return prefs.getInt("PAPER_CUT", 0);	}
    public void setPaperCut(int i)		{	prefs.edit().putInt("PAPER_CUT", i).apply();	}


    public boolean isAlwaysReload()				{		return prefs.getBoolean("ALWRELOD", true);	}
    public void setAlwaysReload(boolean bool)	{			prefs.edit().putBoolean("ALWRELOD", bool).apply();	}


    public boolean isAlwaysBack()				{		return prefs.getBoolean("ALWBCK", true);	}
	public void setAlwaysBack(boolean bool)		{			prefs.edit().putBoolean("ALWBCK", bool).apply();	}


    public boolean isOptimizeAlgo()				{		return prefs.getBoolean("OPA", false);	}
	public void setOptimizeAlgo(boolean bool)	{			prefs.edit().putBoolean("OPA", bool).apply();	}


    public String getHomeUrl()				{		return prefs.getString("HOME", "https://homepage.example/warp-browser/");	}
    public void setHomeUrl(String arg)		{			prefs.edit().putString("HOME", arg).apply();	}


    public boolean isPremium()				{		return prefs.getBoolean("premium", false);	}
	public void setPremium(boolean bool)	{			prefs.edit().putBoolean("premium", bool).apply();	}


    public int getDelay()			{	return prefs.getInt("DD", 5000);	}
	public void setDelay(int i)		{	prefs.edit().putInt("DD", i).apply();	}


    public int getPrintCount()				{		return prefs.getInt("PO", 0);	}
	public void incrementPrintCount()
    {
        // Reads the stored count, adds one and writes it back; an unset counter becomes 1.
        int i = prefs.getInt("PO",0);
        prefs.edit().putInt("PO",++i).apply();
    }


    public int getOpenDrawer()				{		return prefs.getInt("OPEN_DRAWER", 0);	}
	public void setOpenDrawer(int i)		{			prefs.edit().putInt("OPEN_DRAWER", i).apply();	}


    public int getPrintStyle()			{	return prefs.getInt("PS", 0);	}


    public int getLinesBeforeCut()			{		return prefs.getInt("LFBC", 2);	}
	public void setLinesBeforeCut(int i)		{			prefs.edit().putInt("LFBC", i).apply();	}


    public String getPrinterIp()
	{
	    return prefs.getString("PrinterIp", "192.168.0.0");
    }

	public void setPrinterIp(String s)
	{
	    prefs.edit().putString("PrinterIp", s).apply();
    }


    /**
     * Joins the two settings with " : ", so with no stored port the text ends in " : 9100".
     */
    public String getPrinterAddress()	{		return getPrinterIp() + " : " + getPrinterPort();	}

    public String getPrinterMac()	{		return prefs.getString("PrinterMac", " - ");	}


    public void setPrinterMac(String s) { prefs.edit().putString("PrinterMac", s).apply(); }

    public int getPrinterPort()		{	return prefs.getInt("PrinterPort", 9100);}


    public void setPrinterPort(int i)
    {
        prefs.edit().putInt("PrinterPort", i).apply();
    }

    public int getPrinterSize()		{	return prefs.getInt("PRINTER_SIZE", 384);}


    public void setPrinterSize(int i)
    {
        prefs.edit().putInt("PRINTER_SIZE", i).apply();
    }

    public int getPrinterType()		{	return prefs.getInt("PRINTER_TYPE", 0);}


    public void setPrinterType(int i)
    {
        prefs.edit().putInt("PRINTER_TYPE", i).apply();
    }
    
    
    public String getUsbPrinterMac()	{		return prefs.getString("UsbPrinterMac", " - ");	}
    public void setUsbPrinterMac(String s) { prefs.edit().putString("UsbPrinterMac", s).apply(); }


    /**
     * A count of 25 still passes and 26 fails, unless the premium flag is set.
     */
    public boolean canPrint()
    {
        return getPrintCount() <= 25 || isPremium();
    }


    /**
     * The title and icon come from app resources; setCancelable(false) stops back presses and
     * outside touches from closing it, leaving OK as the only way out.
     */
    public void showMessageDialog(Context context, String s)
    {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle(R.string.app_name);
                alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
                alertDialogBuilder
                .setMessage(s)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    // The handler is empty but the dialog still closes, because alert buttons
                    // dismiss it by default.
                    public void onClick(DialogInterface dialog,int id) {

                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
}
