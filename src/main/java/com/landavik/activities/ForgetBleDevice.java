/*
 * Shows one Bluetooth device, whose name arrives in the BLE_Device extra, and lets the user
 * confirm forgetting it. A name containing "V.ALRT" is labelled SOS Button, and any other name is
 * labelled Loner Duo. In both cases the marker text is removed to leave the shown ID. Confirming
 * in the dialog sets result code 105 and finishes; the stop button and onActivityClosed finish
 * without setting a result.
 */
package com.landavik.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavik.R;

public class ForgetBleDevice extends LonerActivity {
    LinearLayout stopButton;
    RelativeLayout forgotBleLayout;

    /**
     * Looks up the header and value TextViews, so it must run after setContentView; labels get the
     * semibold face and the two values get the regular face.
     */
    private void applyHeaderFonts() {
        TextView nameOftheScreenTxt = findViewById(R.id.nameOftheScreenTxt);
        nameOftheScreenTxt.setTypeface(getSemiboldFont());
        TextView textDeviceType = findViewById(R.id.deviceType);
        textDeviceType.setTypeface(getSemiboldFont());
        TextView textDeviceId = findViewById(R.id.deviceId);
        textDeviceId.setTypeface(getSemiboldFont());
        TextView forgot_text = findViewById(R.id.forgot_text);
        forgot_text.setTypeface(getSemiboldFont());

        TextView textDeviceTypeVal = findViewById(R.id.Device_name);
        textDeviceTypeVal.setTypeface(getRegularFont());
        TextView textDeviceIdVal = findViewById(R.id.Device_Id);
        textDeviceIdVal.setTypeface(getRegularFont());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forgot_ble_device);
        stopButton =  findViewById(R.id.btnStop);
        forgotBleLayout = findViewById(R.id.forgotBleLayout);
        applyHeaderFonts();
        // Precondition: the launching intent must carry extras with a BLE_Device string, because
        // the name is used below without a null check.
        Bundle bundle = getIntent().getExtras();
        String deviceName = bundle.getString("BLE_Device");
        TextView nameOftheScreenTxt = findViewById(R.id.nameOftheScreenTxt);
        nameOftheScreenTxt.setText(deviceName);
        // replace removes every copy of the marker. "V.ALRT1234" gives SOS Button with ID "1234",
        // and "DUO5678" gives Loner Duo with ID "5678". A name with neither marker is shown whole
        // as a Loner Duo ID.
        if (deviceName.contains("V.ALRT")) {
            ((TextView) findViewById(R.id.Device_name)).setText("SOS Button");
            ((TextView) findViewById(R.id.Device_Id)).setText(deviceName.replace("V.ALRT",""));
        } else {
            ((TextView) findViewById(R.id.Device_name)).setText("Loner Duo");
            ((TextView) findViewById(R.id.Device_Id)).setText(deviceName.replace("DUO",""));
        }
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        forgotBleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgetDialog();
            }
        });
    }

    /**
     * Builds a new dialog on each tap; its click listeners are attached after show, which still
     * works because taps can only arrive once the dialog is on screen.
     */
    private void showForgetDialog() {

        final Dialog dialog = new Dialog(ForgetBleDevice.this, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparency_colour)));
        dialog.setContentView(R.layout.forget_ble_device_dailog);
        dialog.setCancelable(true);
        TextView customDialogTitle = dialog.findViewById(R.id.customDialogTitle);
        TextView customDialogDescription = dialog.findViewById(R.id.customDialogDescription);
        Button forgetButton = dialog.findViewById(R.id.forgetButton);
        Button cancelButton = dialog.findViewById(R.id.cancelButton);


        customDialogTitle.setTypeface(getSemiboldFont());
        customDialogDescription.setTypeface(getRegularFont());
        forgetButton.setTypeface(getRegularFont());
        cancelButton.setTypeface(getRegularFont());

        dialog.show();

        forgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The caller can tell a confirmed forget by result code 105; the intent carries no
                // extras.
                setResult(105, intent);
                // The fade transition is set before finish so it applies when this screen closes.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                dialog.dismiss();
                ForgetBleDevice.this.finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityClosed() {
        super.onActivityClosed();
        finish();
    }
}
