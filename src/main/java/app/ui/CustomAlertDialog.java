/*
 * Shows a one-button message dialog. The constructor only stores the title, message and button
 * text. onCreate later inflates the layout, styles the window, looks up the views and fills them
 * in. The views exist only after onCreate, so text is bound there rather than in the constructor.
 * Tapping the button dismisses the dialog, and so does a touch outside it.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.landavik.R;

import app.alert.LogFacade;

public class CustomAlertDialog extends Dialog implements View.OnClickListener{

    public Context context;
    private TextView titleView, subjectView;
    private Button okButton;
    private CharSequence title, subject, buttonText;

    public CustomAlertDialog(Context context, CharSequence title, CharSequence subject, CharSequence buttonText){
        super(context, R.style.dialogTheme);
        this.context = context;
        this.title = title;
        this.subject = subject;
        this.buttonText = buttonText;
    }

    /**
     * Must run after setContentView, because findViewById finds nothing before the layout is
     * inflated. bindText depends on the fields set here, so it must run after this.
     */
    private void initViews(){
        titleView = findViewById(R.id.customDialogTitle);
        subjectView = findViewById(R.id.customDialogSubject);
        okButton = findViewById(R.id.customDialogOk);
        okButton.setOnClickListener(this);

        titleView.setTypeface(getSemiboldTypeface());
        subjectView.setTypeface(getRegularTypeface());
        okButton.setTypeface(getRegularTypeface());
    }

    private void bindText(){
        // A null title hides the title view entirely instead of showing empty text; the subject
        // and button text get no such check.
        if(title != null)
            titleView.setText(title);
        else
            titleView.setVisibility(View.GONE);
        subjectView.setText(subject);
        okButton.setText(buttonText);
    }

    /**
     * Each call loads a new Typeface from the app assets. The method is protected, so a subclass
     * can supply other fonts.
     */
    protected Typeface getRegularTypeface(){
        return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Regular.ttf");
    }

    protected Typeface getSemiboldTypeface(){
        return Typeface.createFromAsset(context.getAssets(), "fonts/OpenSans-Semibold.ttf");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.customDialogOk:
                dismiss();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, or the framework throws
        // when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_dialog_layout);
        LogFacade.log(" CustomAlertDialog :: onCreate");
        setCanceledOnTouchOutside(true);
        if(getWindow() != null) {
            getWindow().setDimAmount(0.3f);
            getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.transparency_colour)));
        }
        initViews();
        bindText();
    }
}
