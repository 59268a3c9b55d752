/*
 * Shows an informational dialog whose title, paragraphs, logos and contact line depend on the
 * device name saved in preferences under "defaultdevicename". onCreate inflates the layout and
 * reads that name. setupContent then wires the close control and picks one of three bind methods.
 * Each bind method rewrites the same views, showing or hiding the two logo images and the second
 * paragraph. The dialog closes on the close control or on a touch outside.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavik.R;

import app.alert.LogFacade;
import app.prefs.PreferenceStore;

import androidx.core.content.res.ResourcesCompat;

public class LearnMoreDialog extends Dialog implements View.OnClickListener {

    public Activity activity;
    /**
     * Stays null until onCreate reads the preference; setupContent relies on that read having
     * happened first.
     */
    private String deviceName = null;

    public LearnMoreDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    private void setupContent() {

        LinearLayout closeLayout = findViewById(R.id.close);
        closeLayout.setOnClickListener(this);
        // No saved name selects the BLE content. A saved name is matched by substring in the order
        // shown, so a name containing both substrings gets the first branch. A name containing
        // neither calls no bind method and keeps the layout's own content.
        if(deviceName != null) {
            if (deviceName.contains("DUO")) {
                bindDuoContent();
            } else if (deviceName.contains("V.ALRT")) {
                bindVbttnContent();
            }
        }else{
            bindBleContent();
        }
    }

    /**
     * Hides the generic logo and shows only the second logo image.
     */
    private void bindDuoContent(){

        ((TextView) findViewById(R.id.dialogTitle)).setText(activity.getResources().getString(R.string.loner_duo));
        ((TextView) findViewById(R.id.paraOneTxtId)).setText(activity.getResources().getString(R.string.learn_more_para_one));
        findViewById(R.id.logoImgId).setVisibility(View.GONE);
        findViewById(R.id.logoImgId_duo).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.logoImgId_duo)).setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.duo_new_image, null));
        ((TextView) findViewById(R.id.paraTwoTxtId)).setText(activity.getText(R.string.learn_more_para_two));
        ((TextView) findViewById(R.id.emailTxt)).setText(Html.fromHtml(activity.getString(R.string.learn_more_call_info)));
    }

    /**
     * Shows both logo images, and keeps the second paragraph view visible, unlike
     * bindVbttnContent.
     */
    private void bindBleContent(){
        ((TextView) findViewById(R.id.dialogTitle)).setText(activity.getResources().getString(R.string.ble_text));
        ((TextView) findViewById(R.id.paraOneTxtId)).setText(activity.getResources().getString(R.string.learn_more_para_one_ble));
        findViewById(R.id.logoImgId).setVisibility(View.VISIBLE);
        findViewById(R.id.logoImgId_duo).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.logoImgId)).setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.sos_new_image, null));
        ((ImageView) findViewById(R.id.logoImgId_duo)).setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.duo_new_image, null));
        ((TextView) findViewById(R.id.paraTwoTxtId)).setText(activity.getText(R.string.learn_more_para_one_vbttn));
        ((TextView) findViewById(R.id.emailTxt)).setText(Html.fromHtml(activity.getString(R.string.learn_more_call_info)));
    }

    /**
     * Shows only the first logo and hides the second paragraph. It also uses its own call-info
     * string, rendered through Html.fromHtml so its markup shows as styled text.
     */
    private void bindVbttnContent(){
        ((TextView) findViewById(R.id.dialogTitle)).setText(activity.getResources().getString(R.string.vbttn_text));
        ((TextView) findViewById(R.id.paraOneTxtId)).setText(activity.getResources().getString(R.string.learn_more_para_one_vbttn));
        findViewById(R.id.logoImgId).setVisibility(View.VISIBLE);
        findViewById(R.id.logoImgId_duo).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.logoImgId)).setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.sos_new_image, null));
        findViewById(R.id.paraTwoTxtId).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.emailTxt)).setText(Html.fromHtml(activity.getString(R.string.learn_more_call_info_vbttn)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.close:
                dismiss();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.learn_more_layout);
        LogFacade.log("LearnMoreDialog :: onCreate");
        setCanceledOnTouchOutside(true);
        // getWindow can return null, so the dim level and transparent background are applied only
        // when a window exists.
        if(getWindow() != null) {
            getWindow().setDimAmount(0.3f);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Read here, before setupContent, so the content reflects the name saved when the dialog
        // is created.
        deviceName = PreferenceStore.getString(activity, "defaultdevicename", null);
        setupContent();
    }
}
