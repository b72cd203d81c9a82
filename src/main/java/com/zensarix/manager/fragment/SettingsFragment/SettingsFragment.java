/*
 * Hosts the settings screen: onCreate places a SettingsListFragment into the R.id.content
 * container, and onCreateView builds a breadcrumb row (home icon, arrow, settings icon, settings
 * label) inside a horizontal scroller. Tapping the home icon rewrites the current TabUtil tab
 * entry to a new HomeFragment and has MainActivity swap the fragment and redraw its tabs. While
 * resumed, the fragment registers itself as MainActivity's back listener, and onBack clears that
 * registration. On destroy it triggers AdsUtil.onShowAds with the application context.
 */
package com.zensarix.manager.fragment.SettingsFragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zensarix.manager.R;
import com.zensarix.manager.activity.MainActivity;
import com.zensarix.manager.fragment.menuFragments.HomeFragment;
import com.zensarix.manager.listener.BackKeyListener;
import com.zensarix.manager.util.AdsUtil;
import com.zensarix.manager.util.TabUtil;

public class SettingsFragment extends Fragment implements BackKeyListener {

    private HorizontalScrollView horizontalScrollView;

    private LinearLayout layout_path;

    private Handler mHandler;

    public static SettingsFragment newInstance() {

        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-argument Handler binds to the looper of the thread running onCreate, which is the
        // main thread, so the scroll that drawPathLayout posts later runs on the UI thread.
        mHandler = new Handler();

        // This uses the activity's fragment manager, not the child manager, so R.id.content is
        // resolved in the activity's view hierarchy when the commit executes.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = new SettingsListFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.content, fragment);
        transaction.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        horizontalScrollView = (HorizontalScrollView) root.findViewById(R.id.scrollview_path);
        layout_path =  (LinearLayout) root.findViewById(R.id.layout_path);

        // Must run after both view fields are assigned, because drawPathLayout adds children to
        // layout_path and scrolls horizontalScrollView.
        drawPathLayout();

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // getActivity() returns null once the fragment is detached, and the application context
        // does not tie the ads call to this activity.
        if(getActivity() != null) {
            AdsUtil.onShowAds(getActivity().getApplicationContext());
        }
    }

    private void drawPathLayout(){
        // One params object is shared by all four breadcrumb views, so each of them gets the same
        // centering and start margin; the margin is 16 raw pixels, not dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        params.setMarginStart((int)16);

        // Layout Path Init
        if(layout_path != null){
            // Clearing first keeps the breadcrumbs from being duplicated when the view is created
            // again.
            layout_path.removeAllViews();
        }

        ImageView icon_home = new ImageView(getContext());
        ImageView icon_navigate = new ImageView(getContext());
        icon_home.setImageDrawable(getContext().getDrawable(R.drawable.ic_home));
        icon_navigate.setImageDrawable(getContext().getDrawable(R.drawable.ic_navigate_next_grey_24dp));

        icon_home.setLayoutParams(params);
        icon_navigate.setLayoutParams(params);

        icon_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TabUtil.getPosition() selects which tab entry is overwritten; the icon, title
                // and fragment are all set before MainActivity reads the fragment back from that
                // same entry.
                TabUtil.getData().get(TabUtil.getPosition()).setTabIcon(getContext().getDrawable(R.drawable.ic_home));
                TabUtil.getData().get(TabUtil.getPosition()).setTabTitle(getString(R.string.homeTitle));
                TabUtil.getData().get(TabUtil.getPosition()).setTabFragment(HomeFragment.newInstance());

                ((MainActivity)getActivity()).replaceFragment(TabUtil.getData().get(TabUtil.getPosition()).getTabFragment(), true);
                ((MainActivity)getActivity()).drawTab();
            }
        });

        layout_path.addView(icon_home);
        layout_path.addView(icon_navigate);

        // ---------------------------------------------------------

        ImageView icon_setting = new ImageView(getContext());
        icon_setting.setImageDrawable(getContext().getDrawable(R.drawable.ic_settings_black));
        icon_setting.setLayoutParams(params);

        TextView path_text_last = new TextView(getContext());
        path_text_last.setLayoutParams(params);

        String str = getString(R.string.settingTab);
        SpannableStringBuilder ssb = new SpannableStringBuilder(str);
        ForegroundColorSpan color = new ForegroundColorSpan(getResources().getColor(R.color.blackTextColor));
        // The span covers the whole label, from 0 to its length, so the last crumb is drawn
        // entirely in blackTextColor.
        ssb.setSpan(color, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        path_text_last.setText(ssb);
        layout_path.addView(icon_setting);
        layout_path.addView(path_text_last);
        // ---------------------------------------------------------

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // This runs only after the posted message is handled, once the new children have
                // been measured; scrolling right away would use the old content width and could
                // stop short of the last crumb.
                horizontalScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });
    }

    /**
     * The listener is re-registered on every resume, so back presses reach this fragment whenever
     * it is in the foreground again.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).setOnBackListener(this);
    }

    /**
     * onBack only removes this fragment as the listener; it pops no fragment and changes no view
     * itself.
     */
    @Override
    public void onBack() {
        ((MainActivity)getActivity()).setOnBackListener(null);
    }
}
