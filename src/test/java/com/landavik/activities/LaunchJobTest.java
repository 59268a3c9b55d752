package com.landavik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.landavik.Phone;
import com.landavik.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import app.prefs.PreferenceStore;

/** A new user's first launch: splash, intro, front screen, sign-in with an activation code. */
@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest {
    @Rule
    public final Phone phone = new Phone();

    /**
     * The introduction has 4 pages. Next is tapped once per page, and the last tap closes it back
     * to the front screen.
     */
    private EnterPinActivity signInScreen() {
        LaunchLonerActivity front = (LaunchLonerActivity) phone.launch();
        IntroductionActivity introduction = phone.next(IntroductionActivity.class);
        ViewPager2 pages = introduction.findViewById(R.id.applicationTutorialViewPagerId);
        assertEquals(4, pages.getAdapter().getItemCount());
        for (int page = 0; page < 4; page++) introduction.findViewById(R.id.nextAndCloseBtnId).performClick();
        phone.idle();
        Phone.assertScreen(LaunchLonerActivity.class, phone.screen());
        front.findViewById(R.id.btn_login).performClick();
        return phone.next(EnterPinActivity.class);
    }

    @Test
    public void anAcceptedCodeRegistersTheDeviceAndOpensTheStartupScreen() {
        phone.enterCode(signInScreen(), Phone.ACTIVATION_CODE);
        Phone.assertScreen(StartupActivity.class, phone.next(StartupActivity.class));
        String deviceId = phone.deviceId();
        assertNotNull(deviceId);
        assertNotNull(PreferenceStore.getString(phone.app, "access_token", null));
        // The first register report carries the activation code the user typed.
        assertEquals(Phone.ACTIVATION_CODE, phone.server.reports(deviceId, "register").get(0).getAsJsonObject("body")
                .get("activation_code").getAsString());
    }

    @Test
    public void aSignInCancelledAndSentAgainWithEnterOpensTheStartupScreen() {
        EnterPinActivity pin = signInScreen();
        phone.enterCode(pin, Phone.ACTIVATION_CODE);
        // Cancelling the dialog that follows the code leaves the code in the field, so Enter can
        // send it again.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
        EditText password = pin.findViewById(R.id.edPassword);
        // Both the down and up events are sent, as a real key press does.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Phone.assertScreen(StartupActivity.class, phone.next(StartupActivity.class));
    }

    @Test
    public void leavingTheSplashScreenOpensNothingAfterIt() throws InterruptedException {
        // The launcher intent is the one the system uses to open the app.
        phone.open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(phone.app, SplashScreen.class));
        phone.home();
        // The wait is in real time rather than through phone.advance.
        Thread.sleep(4000);
        assertEquals(List.of(), phone.started());
    }

    @Test
    public void aRefusedCodeShowsTheActivationFailure() {
        // The server refuses this code.
        phone.enterCode(signInScreen(), "999999");
        // A dialog without the title view doesn't count; only the failure dialog satisfies the
        // wait.
        phone.await("the activation failure", () -> phone.dialog() != null && phone.dialog().findViewById(R.id.customDialogTitle) != null);
        TextView title = phone.dialog().findViewById(R.id.customDialogTitle);
        assertEquals(phone.app.getString(R.string.activation_failure), title.getText().toString());
        // A refused code stores no device id.
        assertNull(phone.deviceId());
    }
}
