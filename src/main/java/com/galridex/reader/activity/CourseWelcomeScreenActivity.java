/*
 * Runs the first-launch welcome flow in a ViewPager. WelcomePagerAdapter builds the page list from
 * the welcome_screen_count and has_welcome_screen_images resources and from the is_galridex_app
 * flag that onCreate reads first. The adapter returns BannerFragment pages, which pick an image
 * from their pos argument, and AuthChoiceFragment pages, which route to login, sign-up or the home
 * screen. setupDots sizes a row of dot images from the adapter's count, so it must run after the
 * adapter is set. Its page listener keeps one dot selected and hides the row on the trailing auth
 * page. onCreate also starts Segment analytics when a key is stored and the ApplicationLevel flag
 * says analytics is not yet on.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.segment.analytics.Analytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.neeraj.reader.R;
import com.galridex.reader.utility.AppSettingsStore;
import com.galridex.reader.utility.AppUtils;

/**
 * Welcome pager that shows banner pages from resources, then an auth-choice page unless
 * is_galridex_app is set, with a dot indicator when welcome images are enabled.
 */
public class CourseWelcomeScreenActivity extends AppCompatActivity
{

  /**
   * Set only in onCreate; setupDots attaches the page-change listener to it.
   */
  private ViewPager viewPager;
  private WelcomePagerAdapter pagerAdapter;
  /**
   * Copied from the adapter in setupDots so onPageSelected can tell when the last page is showing;
   * stays 0 when welcome images are off.
   */
  private int pageCount;
  /**
   * Holds one dot per page, indexed by page position; stays null unless setupDots ran.
   */
  private ImageView[] dotViews;
  private LinearLayout dotsContainer;
  /**
   * Read in onCreate before the adapter is built, because the adapter's constructor uses it to
   * size the page list.
   */
  boolean isGalridexApp = false;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When isWifiOnly returns true, FLAG_SECURE keeps the window out of screenshots and shows it
    // blank in the recent-apps list.
    if (ApplicationLevel.getInstance().isWifiOnly())
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    setContentView(R.layout.activity_course_welcome_screen);

    isGalridexApp = getResources().getBoolean(R.bool.is_galridex_app);

    viewPager = (ViewPager) findViewById(R.id.welcome_screen_pager);
    dotsContainer = (LinearLayout) findViewById(R.id.view_pager_count_dots);
    // The second argument 1 is FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so
    // only the visible page is resumed.
    pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager(), 1);
    viewPager.setAdapter(pagerAdapter);
    // Dots are built only when welcome images are on; otherwise the pager has one page and no
    // indicator is added.
    if (hasWelcomeImages()) {
      setupDots();
    }

    Button getStartedButton = (Button) findViewById(R.id.get_started);
    getStartedButton.setOnClickListener(view -> goToSwitchOrg(view));
    // The button leads to SwitchOrgActivity and shows only in the is_galridex_app build, where the
    // pager has no auth-choice page to move on from.
    getStartedButton.setVisibility(isGalridexApp ? View.VISIBLE : View.GONE);

    // The key is read from AppSettingsStore under segmentSnippet and androidId; an empty value
    // skips analytics setup entirely.
    String analyticsKey = AppSettingsStore.getInstance(this).getResponseOptionString("segmentSnippet", "androidId");
    // The singleton can be set only once; ApplicationLevel or an earlier instance may have set it.
    if (!analyticsKey.isEmpty() && !ApplicationLevel.getInstance().isAnalyticsEnabled())  //If Analytics Key Found then enable the Analytics
    {
      // The flag is raised before the builder runs, so a later onCreate of this activity never
      // reaches setSingletonInstance a second time.
      ApplicationLevel.getInstance().setAnalyticsEnabled(true);
      Analytics analytics = new Analytics.Builder(this, analyticsKey)
          .trackApplicationLifecycleEvents() // Enable this to record certain application events automatically!
          .recordScreenViews() // Enable this to record screen views automatically!
          .build();
      Analytics.setSingletonInstance(analytics);
    }

  }

  private boolean hasWelcomeImages() {
    // The resource is a string, not a boolean, and is compared without case, so "TRUE" also
    // enables images and any other text disables them.
    return getResources().getString(R.string.has_welcome_screen_images).equalsIgnoreCase("true");
  }

  private void goToSwitchOrg(View view) {
    Intent intent = new Intent(this, SwitchOrgActivity.class);
    startActivity(intent);
    // finish drops the welcome screen so Back from the org picker does not return here.
    finish();
  }

  /**
   * With welcome_screen_count = 3 and is_galridex_app set, pages 0-2 are banners. Without it, pages
   * 0-2 are banners and page 3 is AuthChoiceFragment.
   */
  private class WelcomePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Parsed from the welcome_screen_count string; a non-numeric value makes Integer.parseInt
     * throw while onCreate builds the adapter.
     */
    private final int imageScreenCount;
    private final int adapterCount;

    private WelcomePagerAdapter(final FragmentManager fm, final int behavior) {
      super(fm, behavior);
      imageScreenCount = Integer.parseInt(getResources().getString(R.string.welcome_screen_count));
      // Outside the is_galridex_app build, one extra slot is reserved for AuthChoiceFragment.
      adapterCount = isGalridexApp ? imageScreenCount : imageScreenCount + 1;
    }

    @Override
    public int getCount() {
      // With images off the pager holds a single page: in the is_galridex_app build it is
      // BannerFragment at pos 0, otherwise it is AuthChoiceFragment.
      if (hasWelcomeImages()) {
        return adapterCount;
      } else {
        return 1;
      }
    }

    @Override
    public Fragment getItem(int position) {
      Fragment fragment;
      Bundle bundle;

      // In the is_galridex_app build every position is a banner, whether or not images are on.
      if (isGalridexApp) {
        // The dots are shown as banner pages are created here and below, before any page-change
        // callback fires.
        dotsContainer.setVisibility(View.VISIBLE);
        fragment = new BannerFragment();
        bundle = new Bundle();
        bundle.putInt("pos", position);
        fragment.setArguments(bundle);
        return fragment;
      }

      // Reached only when the count is 1, so this single page is the auth choice.
      if (!hasWelcomeImages()) {
        return new AuthChoiceFragment();
      }

      // Outside the Galridex build, index imageScreenCount is the last page and is kept for the auth
      // choice.
      if (position == imageScreenCount) {
        return new AuthChoiceFragment();
      } else {
        dotsContainer.setVisibility(View.VISIBLE);
        fragment = new BannerFragment();
        bundle = new Bundle();
        bundle.putInt("pos", position);
        fragment.setArguments(bundle);
        return fragment;
      }
    }
  }

  private void setupDots() {
    // The count is read after setAdapter and fixed for the activity's life; it must be at least 1,
    // since dotViews[0] is set below.
    pageCount = pagerAdapter.getCount();
    dotViews = new ImageView[pageCount];
    for (int i = 0; i < pageCount; i++) {
      dotViews[i] = new ImageView(this);
      dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // Margins are in pixels, leaving 8 px between neighbouring dots.
      params.setMargins(4, 0, 4, 0);
      dotsContainer.addView(dotViews[i], params);
    }
    //Dots code
    dotViews[0].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageSelected(int position) {
        // Outside the Galridex build the last page is the auth choice, so the dots hide there.
        if (isGalridexApp || position != pageCount - 1) {
          dotsContainer.setVisibility(View.VISIBLE);
        } else {
          dotsContainer.setVisibility(View.GONE);
        }
        // Every dot is reset before the selected one is marked, so one stays highlighted; moving
        // from page 2 to page 1 clears dot 2 and fills dot 1.
        for (byte i = 0; i < pageCount; i++) {
          dotViews[i].setImageDrawable(getResources().getDrawable(R.drawable.nonselecteditem_dot));
        }

        dotViews[position].setImageDrawable(getResources().getDrawable(R.drawable.selecteditem_dot));
      }

      @Override
      public void onPageScrollStateChanged(int state) {

      }
    });
    //Dots code End
  }


  public static class BannerFragment extends Fragment {

    /**
     * Assigned in onCreateView, which the fragment lifecycle runs before onActivityCreated reads
     * it.
     */
    private ImageView bannerImage;

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      // Positions 0 to 5 map to banner_1 to banner_6; any other position leaves whatever image the
      // layout declares, so pages past the sixth get no banner.
      int pos = getArguments().getInt("pos");
      switch (pos) {
        case 0:
          bannerImage.setImageResource(R.drawable.banner_1);
          break;

        case 1:
          bannerImage.setImageResource(R.drawable.banner_2);
          break;

        case 2:
          bannerImage.setImageResource(R.drawable.banner_3);
          break;

        case 3:
          bannerImage.setImageResource(R.drawable.banner_4);
          break;

        case 4:
          bannerImage.setImageResource(R.drawable.banner_5);
          break;

        case 5:
          bannerImage.setImageResource(R.drawable.banner_6);
          break;
      }
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.welcome_screen_image_view, container, false);
      bannerImage = view.findViewById(R.id.welcome_image);
      return view;
    }
  }

  public static class AuthChoiceFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.welcome_screen_fragment, container, false);

      Button skip = (Button) view.findViewById(R.id.skip_button);
      final Button login = (Button) view.findViewById(R.id.login_label);
      final Button signup = (Button) view.findViewById(R.id.register_label);
      TextView title = (TextView) view.findViewById(R.id.welcome_label);
      ApplicationLevel app = ApplicationLevel.getInstance();

      // Every label goes through ApplicationLevel.getLocalizedString, keyed by both the resource
      // id and its name.
      signup.setText(app.getLocalizedString(R.string.signup, "signup"));
      login.setText(app.getLocalizedString(R.string.alreadyuser, "alreadyuser"));
      title.setText(app.getLocalizedString(R.string.welcome, "welcome"));
      final AppSettingsStore appSettingsStore = AppSettingsStore.getInstance(getActivity());
      boolean isSkipAllowed = appSettingsStore.getAndroidOptionBoolean("skipSignUpWelcomeScreen", false);
      // Skip appears only when the server option allows it and this is not the Galridex build.
      if (isSkipAllowed && !getResources().getBoolean(R.bool.is_galridex_app)) {
        String skipStrLoc = app.getLocalizedString(R.string.skip, "skip");
        SpannableString spannableString = new SpannableString(skipStrLoc);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        // The span covers the whole localized text, so Skip is drawn underlined.
        spannableString.setSpan(underlineSpan, 0, spannableString.length(), 0);
        skip.setText(spannableString);
      } else {
        skip.setVisibility(View.GONE);
      }

      LinearLayout registrationLayoutContainer = (LinearLayout) view.findViewById(R.id.register_layout_container);
      final String courseType = appSettingsStore.getResponseString("courseType");
      // When AppUtils.isSdCardPath accepts the stored courseType, the register_layout_container
      // block is hidden.
      if (AppUtils.isSdCardPath(courseType)) {
        registrationLayoutContainer.setVisibility(View.GONE);
      }
      login.setOnClickListener((v) -> onLoginClicked(v));
      signup.setOnClickListener((v) -> onSignUpClicked(v));
      skip.setOnClickListener((v) -> onSkipClicked(v));
      return view;
    }

    private void onLoginClicked(final View v) {
      // The null check skips navigation if the fragment is no longer attached to an activity when
      // the click arrives.
      if (getActivity() != null) {
        Intent intent = new Intent(getActivity(), LoginScreenActivity.class);
        // IS_CART_READY travels as the string "false", not a boolean, so the receiver must read it
        // with getStringExtra.
        intent.putExtra("IS_CART_READY", "false");
        getActivity().startActivity(intent);
        getActivity().finish();
      }
    }

    private void onSignUpClicked(final View v) {
      if (getActivity() != null) {
        Intent intent = new Intent(getActivity(), UserSignUpActivity.class);
        intent.putExtra("IS_CART_READY", "false");
        intent.putExtra("BOOK_ENTITY_FLAG", false);
        getActivity().startActivity(intent);
        getActivity().finish();
      }
    }

    private void onSkipClicked(final View v) {
      Intent intent = new Intent(getActivity(), HomeScreenActivity.class);
      // CLEAR_TOP removes activities above an existing HomeScreenActivity in its task, and
      // GO_TO_TAB asks that screen for the Store tab.
      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra("GO_TO_TAB", "Store");
      startActivity(intent);
      getActivity().finish();
    }
  }

}
