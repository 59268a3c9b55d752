package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.landavik.R;

/**
 * Builds the pages of the first-run tutorial, one layout per page (intro_1 to intro_4).
 */
public class IntroPageFactory {
    /**
     * Indexed by page position: positions 0 to 3 give intro_1 to intro_4. Any other position fails
     * only later, in onCreateView.
     */
    private static final int[] PAGE_LAYOUTS = {R.layout.intro_1, R.layout.intro_2, R.layout.intro_3, R.layout.intro_4};

    public static Fragment create(int position) {
        Fragment page = new IntroPage();
        Bundle args = new Bundle();
        args.putInt("position", position);
        page.setArguments(args);
        return page;
    }

    /** One tutorial page; the page index travels in its arguments so it survives recreation. */
    public static class IntroPage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // An IntroPage made without create() has no arguments and fails here.
            return inflater.inflate(PAGE_LAYOUTS[getArguments().getInt("position")], container, false);
        }
    }
}
