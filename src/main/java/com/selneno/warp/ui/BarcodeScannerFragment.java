/*
 * Shows a dialog with a continuous camera barcode scanner and, when the save button is pressed,
 * hands back the most recent distinct code through the listener. onStart checks for a camera and
 * the CAMERA permission, then startScanner binds the scanner widget from the inflated layout and
 * registers barcodeCallback. onPause and onResume pause and resume the camera once it exists.
 * lastBarcode is shared: the callback updates it and the save button sends it.
 */
package com.selneno.warp.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.selneno.BaseDialogFragment;
import com.selneno.log.DebugLog;
import com.selneno.warp.R;

import java.util.List;

public class BarcodeScannerFragment extends BaseDialogFragment {
    private DecoratedBarcodeView scannerView;
    private BeepManager beepManager ;
    /**
     * Holds the last distinct decoded text; it stays empty if nothing was decoded, so saving then
     * sends an empty string.
     */
    String lastBarcode = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.barcode_scanner, container, false);
        Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        dialog.setTitle("Scan Barcode");
        ((Button)v.findViewById(R.id.btnSaveScan)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends action code 307 with whatever was last decoded, even if scanning never
                // started, then closes the dialog.
                listener.onAction(307, lastBarcode);
                dismiss();
            }
        });
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On devices without a camera nothing starts, so scannerView stays null and the pause and
        // resume guards below skip it.
        if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Request code 99 must match the check in onRequestPermissionsResult, where a
                // grant starts the scanner.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 99);
            } else {
                startScanner();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,  int[] grantResults) {
        if (requestCode == 99) {
            // A denied or cancelled request arrives as an empty or non-granted array, and the
            // scanner is then left unstarted.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanner();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (scannerView != null)
            scannerView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (scannerView != null)
            scannerView.resume();
    }

    private void startScanner() {
        try {
            if (getView() != null) {
                scannerView = (DecoratedBarcodeView) getView().findViewById(R.id.zxing_barcode_scanner);
                scannerView.decodeContinuous(barcodeCallback);
                scannerView.resume();
                scannerView.getBarcodeView().getCameraSettings().setAutoFocusEnabled(true);
                beepManager = new BeepManager(getActivity());
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    private BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // Repeated reads of the same code are ignored, so the beep and status text fire once
            // per new code; scanning A, A, B, A gives three beeps.
            if (result.getText() != null && !result.getText().equals(lastBarcode)) {
                lastBarcode = result.getText();
                scannerView.setStatusText(lastBarcode);
                beepManager.playBeepSoundAndVibrate();
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {
        }
    };
}
