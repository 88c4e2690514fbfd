/*
 * Shows the app's home menu of six feature rows, installer contact details and banners, and
 * launches Main with a selectedIndex extra for the row tapped. onCreate checks app state, starts
 * the native Dra2JniLib layer and the DraConnectionManager singleton, and builds the views. It
 * then jumps straight to Main at index 1 when PlaylistStore has an active entry. Each onResume
 * attaches the device listener, rebuilds the menu, may jump to Main at index 2 for a pending push,
 * and restarts the manager's background work. onDestroy releases the manager, calls draExit and
 * then app.exitApp. The back key needs two presses within EXIT_APP_TIMEOUT before it reaches the
 * default handling.
 */
package com.lanvolio.unixbased.scene;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.dvrsecuritysolutions2.R;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.dra.DraConnectionManager;
import com.lanvolio.unixbased.utils.DSApplication;

import activity.BaseActivity;

import app.connection.ConnectionConfig;

import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;

import app.ui.DisplayGlobals;
import app.ui.UiCompat;

import selector.SelectorListAdapter;

//--------------------------------------------------------------
// SelectorList (Activity)
public class SelectorList extends BaseActivity
{
  // 종료 대기 해제 메시지
  private static final int  MSG_EXIT_APP = 33541376;
  /**
   * Window in milliseconds after the first back press during which a second press is passed on;
   * the delayed MSG_EXIT_APP clears exitPending when it ends.
   */
  private static final long EXIT_APP_TIMEOUT = 2000L;

  //private
  private DraConnectionManager draManager = null;

  /**
   * Holds the six menu rows; it is created in initViews and cleared and refilled on every resume
   * by refreshMenu.
   */
  private        SelectorListAdapter menuAdapter = null;
  /**
   * The five installer value views are assigned in bindInstallerInfo and must be set before
   * loadInstallerInfo writes into them.
   */
  private        TextView            nameText;
  private        TextView            phoneText;
  private        TextView            addressText;
  private        TextView            emailText;
  private        TextView            websiteText;
  /**
   * True from the first back press until MSG_EXIT_APP arrives; while it is set, a back key skips
   * the hint and goes to super.onKeyUp.
   */
  private        boolean             exitPending = false;


//private Device state

  private final DraConnectionManager.DeviceEventListener stateListener = new DraConnectionManager.DeviceEventListener()
  {
    // Both callbacks store the received configuration through DeviceDatabase2.saveDevice with
    // false as the second argument; the listener is attached to draManager in onResume.
    @Override
    public void onDeviceLoaded(ConnectionConfig deviceInfo)
    {
      DeviceDatabase2.saveDevice(deviceInfo, false);
    }

    @Override
    public void onDeviceUpdated(ConnectionConfig deviceInfo)
    {
      DeviceDatabase2.saveDevice(deviceInfo, false);
    }
  };

  //--------------------------------------------------------------
  // private
  // event handlers

    private void onWebsiteClick (View v)
    {
       // Reads the website field rather than the clicked view, so it opens whatever
       // loadInstallerInfo last wrote there.
       openWebsite(websiteText.getText().toString());
    }


  /**
   * The row id, not the list position, becomes Main's selectedIndex, so the value depends on the
   * ids SelectorListAdapter reports for the items from buildMenuItems.
   */
  private void onMenuItemClick(AdapterView<?> adapterView, View view, int position, long rowId)
  {
    Intent intent = new Intent(getBaseContext(), Main.class);

    intent.putExtra("selectedIndex", (int) rowId);
    startActivity(intent);
  }

  private void onBannerUpperClick(View v)
  {
    Intent myWeblink = new Intent(Intent.ACTION_VIEW);

    myWeblink.setData(Uri.parse(getString(R.string.banner_link)));
    myWeblink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    startActivity(myWeblink);
  }

  private void onBannerLowerClick(View v)
  {
    // ACTION_DIAL only opens the dialer with the number filled in; it does not place the call.
    String dialnumber = "tel:" + getString(R.string.banner_phone_number);
    Intent myDialIntent = new Intent("android.intent.action.DIAL");

    myDialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    myDialIntent.setData(Uri.parse(dialnumber));
    startActivity(myDialIntent);
  }

  private void sendEmail(String emailAddress)
  {
    // Uri.fromParts encodes the address as the mailto scheme-specific part, so characters such as
    // spaces do not break the URI.
    Uri uri = Uri.fromParts("mailto", emailAddress, null);
    Intent myEmailIntent = new Intent(Intent.ACTION_SENDTO);

    myEmailIntent.setData(uri);
    myEmailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    // When no mail app can handle the intent, startActivity throws, and the exception is only
    // printed, leaving the user on this screen.
    try
    {
      startActivity(myEmailIntent);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

    private void refreshMenu()
    {
      // Clears, refills, then notifies, so the list redraws once with a single set of rows;
      // buildMenuItems also clears on its own.
      menuAdapter.clear();
      buildMenuItems();
      menuAdapter.notifyDataSetChanged();
    }

    private void openMap(String locationString)
    {
      // Empty text returns early; the only caller passes the address view's text.
      if (locationString.isEmpty())
        return;

      // The geo:0,0 form with a q parameter asks the maps app to search for the encoded text, e.g.
      // "1 Main St" becomes q=1%20Main%20St.
      Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(locationString));
      Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

      // Bound to the com.google.android.apps.maps package, so startActivity throws when that app
      // is absent, and the catch below absorbs it.
      mapIntent.setPackage("com.google.android.apps.maps");
      mapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      try
      {
        startActivity(mapIntent);
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    /**
     * Each of the five settings values is shown only when it is non-null and non-empty, and the
     * outer installer_info_layer is shown when at least one row is. For example, with only
     * installerPhone stored, the phone row and the outer layer are visible and the other four rows
     * are gone.
     */
    private void loadInstallerInfo()
    {
      ViewGroup layer;
      boolean   hasInfo = false;

      SharedPreferences prefs = SettingsPrefs.getSettings(getBaseContext());
      String            name = prefs.getString("installerName", null);
      String            phone = prefs.getString("installerPhone", null);
      String            address = prefs.getString("installerAddress", null);
      String            email = prefs.getString("installerEmail", null);
      String            website = prefs.getString("installerWebSite", null);

      layer = (ViewGroup) findViewById(R.id.name_layer);
      if ((name == null) || name.isEmpty())
      {
        layer.setVisibility(View.GONE);
      }
      else
      {
        hasInfo = true;
        layer.setVisibility(View.VISIBLE);
        nameText.setText(name);
      }

      layer = (ViewGroup) findViewById(R.id.phone_layer);
      if ((phone == null) || phone.isEmpty())
      {
        layer.setVisibility(View.GONE);
      }
      else
      {
        hasInfo = true;
        layer.setVisibility(View.VISIBLE);
        phoneText.setText(phone);
      }

      layer = (ViewGroup) findViewById(R.id.address_layer);
      if ((address == null) || address.isEmpty())
      {
        layer.setVisibility(View.GONE);
      }
      else
      {
        hasInfo = true;
        layer.setVisibility(View.VISIBLE);
        addressText.setText(address);
      }

      layer = (ViewGroup) findViewById(R.id.email_layer);
      if ((email == null) || email.isEmpty())
      {
        layer.setVisibility(View.GONE);
      }
      else
      {
        hasInfo = true;
        layer.setVisibility(View.VISIBLE);
        emailText.setText(email);
      }

      layer = (ViewGroup) findViewById(R.id.website_layer);
      if ((website == null) || website.isEmpty())
      {
        layer.setVisibility(View.GONE);
      }
      else
      {
        hasInfo = true;
        layer.setVisibility(View.VISIBLE);
        websiteText.setText(website);
      }

      // hasInfo is true once any row was made visible, so the whole block disappears when nothing
      // is stored.
      layer = (ViewGroup) findViewById(R.id.installer_info_layer);
      if (hasInfo == true)
      {
        layer.setVisibility(View.VISIBLE);
      }
      else
      {
        layer.setVisibility(View.GONE);
      }
    }

    private void openWebsite(String webAddress)
    {
      Intent intent;
      String http = "http://";

      if (webAddress.startsWith("http") == false)
      {
        webAddress = http + webAddress;
      }

      intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(webAddress));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      try
      {
        startActivity(intent);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }


    /**
     * Does nothing unless PlaylistStore has a pending push; otherwise it reopens Main on the
     * playback item.
     */
    private void openPlaybackScreen()
    {
      // 없으면 무시
      if (PlaylistStore.getPendingPush() == null)
        return;

      // Index 2 selects playback in Main; R.anim.stay is used for both the enter and exit
      // transitions.
      Intent intent = new Intent(getBaseContext(), Main.class);

      // 재생화면 자동 열기
      intent.putExtra("selectedIndex", 2);
      startActivity(intent);
      overridePendingTransition(R.anim.stay, R.anim.stay);
    }

    private void refreshTokenTime()
    {
      SharedPreferences prefs;
      long              tokenTime;

      prefs = SettingsPrefs.getSettings(getBaseContext());
      // A missing fcmTokenChangedTime reads as 0.
      tokenTime = prefs.getLong("fcmTokenChangedTime", 0);
      // The time must be set before startBackgroundProcess so the sync sees the current value.
      draManager.setTokenUpdateTime(tokenTime);
      draManager.startBackgroundProcess();
    }

    private void dialPhone(String phone)
    {
      Intent intent;

      intent = new Intent(Intent.ACTION_DIAL);
      intent.setData(Uri.parse("tel:" + phone));
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try
      {
        startActivity(intent);
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }


    private void buildMenuItems()
    {
      // Clears first, so calling this from initViews or through refreshMenu does not append a
      // second set.
      menuAdapter.clear();

      SelectorListAdapter.SelectorItem item;
      // Rows get ids 1 to 6 in display order: live, playback, event log, gallery, settings and
      // manual, each with translated text and its own icon.
      item = new SelectorListAdapter.SelectorItem(1);
      item.title = Localizer.translate("l10n_selector_live_menu");
      item.description = Localizer.translate("l10n_selector_live_desc");
      item.iconResId = R.drawable.selection_live_image;
      menuAdapter.addItem(item);

      item = new SelectorListAdapter.SelectorItem(2);
      item.title = Localizer.translate("l10n_selector_playback_menu");
      item.description = Localizer.translate("l10n_selector_playback_desc");
      item.iconResId = R.drawable.selection_playback_image;
      menuAdapter.addItem(item);

      item = new SelectorListAdapter.SelectorItem(3);
      item.title = Localizer.translate("l10n_selector_eventlog_menu");
      item.description = Localizer.translate("l10n_selector_eventlog_desc");
      item.iconResId = R.drawable.selection_log_image;
      menuAdapter.addItem(item);

      item = new SelectorListAdapter.SelectorItem(4);
      item.title = Localizer.translate("l10n_selector_gallery_menu");
      item.description = Localizer.translate("l10n_selector_gallery_desc");
      item.iconResId = R.drawable.selection_gallery_image;
      menuAdapter.addItem(item);

      item = new SelectorListAdapter.SelectorItem(5);
      item.title = Localizer.translate("l10n_selector_setting_menu");
      item.description = Localizer.translate("l10n_selector_setting_desc");
      item.iconResId = R.drawable.selection_setting_image;
      menuAdapter.addItem(item);

      item = new SelectorListAdapter.SelectorItem(6);
      item.title = Localizer.translate("l10n_selector_manual_menu");
      item.description = Localizer.translate("l10n_selector_manual_desc");
      item.iconResId = R.drawable.selection_manual_image;
      menuAdapter.addItem(item);
    }

    private void bindInstallerInfo()
    {
      ((TextView) findViewById(R.id.installer_info_hint)).setText(Localizer.translate("l10n_installer_info"));
      ((TextView) findViewById(R.id.name_hint)).setText(Localizer.translate("l10n_name_hint"));
      // Phone and email handlers read the clicked view's text, while the address and website
      // handlers read their stored fields.
      nameText = (TextView) findViewById(R.id.name_text);
      ((TextView) findViewById(R.id.phone_hint)).setText(Localizer.translate("l10n_phone_hint"));

      phoneText = (TextView) findViewById(R.id.phone_text);
      phoneText.setOnClickListener((view) -> { this.onPhoneClick(view); });

      ((TextView) findViewById(R.id.address_hint)).setText(Localizer.translate("l10n_address_hint"));

      addressText = (TextView) findViewById(R.id.address_text);
      addressText.setOnClickListener((view) -> { this.onAddressClick(view); });

      ((TextView) findViewById(R.id.email_hint)).setText(Localizer.translate("l10n_email_hint"));

      emailText = (TextView) findViewById(R.id.email_text);
      emailText.setOnClickListener((view) -> { this.onEmailClick(view); });

      ((TextView) findViewById(R.id.website_hint)).setText(Localizer.translate("l10n_website_hint"));

      websiteText = (TextView) findViewById(R.id.website_text);
      websiteText.setOnClickListener((view) -> {this.onWebsiteClick(view); });

      // Runs last, after all five value views are assigned.
      loadInstallerInfo();
    }

    private void initViews()
    {
      ImageButton bannerButton;
      ImageView   imageView;

      ((TextView) findViewById(R.id.title_text)).setText(Localizer.translate("l10n_selector_title"));


      // 리스트 아답터
      menuAdapter = new SelectorListAdapter(getBaseContext());

      // 메뉴 생성
      buildMenuItems();

      // 리스트뷰
      ListView listview = (ListView) findViewById(R.id.listview);
      // The adapter is filled before it is attached, so the list shows all six rows on its first
      // layout.
      listview.setAdapter(menuAdapter);
      listview.setOnItemClickListener((parent, view, position, id) -> { this.onMenuItemClick(parent, view, position, id); });

    // 메뉴 목록 광고
      bannerButton = (ImageButton) findViewById(R.id.banner_upper);
      // Both banner buttons and the banner image are made visible here whatever their layout
      // default is.
      bannerButton.setVisibility(View.VISIBLE);
      bannerButton.setOnClickListener((view) -> { this.onBannerUpperClick(view); });

      bannerButton = (ImageButton) findViewById(R.id.banner_lower);
      bannerButton.setVisibility(View.VISIBLE);
      bannerButton.setOnClickListener((view) -> { this.onBannerLowerClick(view); });

      imageView = (ImageView) findViewById(R.id.banner_ads);
      imageView.setVisibility(View.VISIBLE);
    }

  private void onPhoneClick(View view)
  {
    dialPhone(((TextView) view).getText().toString());
  }

  private void onAddressClick(View view)
  {
    openMap(addressText.getText().toString());
  }

  private void onEmailClick(View view)
  {
    sendEmail(((TextView) view).getText().toString());
  }

  //--------------------------------------------------------------
  // protected

  @Override
  // 메시지 처리
  protected void onMainMessage(Message msg)
  {
    // Only MSG_EXIT_APP is handled; other message codes are ignored.
    switch (msg.what)
    {
      case MSG_EXIT_APP:
        exitPending = false;
        break;
    }
  }

  /**
   * Overrides the base close path: it does not finish this activity and only opens playback when a
   * push is pending.
   */
  @Override
  public void closeActivity()
  {
    // 재생 화면 열기
    openPlaybackScreen();
  }

  @Override
  public void markResumeTime()
  {
    super.markResumeTime();
    // Re-reads the installer prefs on each resume mark so values changed on other screens appear
    // when returning.
    loadInstallerInfo();
  }

  //--------------------------------------------------------------
  // public
  // 이벤트 핸들러


  @Override
  // 액티비티 생성
  @SuppressLint("SourceLockedOrientationActivity")
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_selector_list);

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      // set color
    UiCompat.setStatusBarColorRes(this, R.color.indicator_color_light);
    UiCompat.setLightStatusBar(this, false);

    // 상태 체크
    if (isStateInvalid() == true)
    {
      // restartApp is called before finish, and the return skips the native, handler and view
      // setup.
      restartApp();
      finish();
      return;
    }

    // 준비
    Dra2JniLib.draInit();
    // Follows draInit; the same manager is configured again on every resume and released in
    // onDestroy.
    draManager = DraConnectionManager.getInstance(getBaseContext());

    // 인트로가 살아 있다면 죽임
    DSApplication app = this.app;
    if(app != null)
    {
      // Only a current activity that is an Intro is finished; any other activity is left alone.
      Activity activity = app.getActivity();
      if (activity instanceof Intro)
        activity.finish();
    }

    // 메시지 핸들러
    initHandlers(false);

    // UI 초기화
    initViews();
    bindInstallerInfo();

   // An active PlaylistStore entry makes Main open at live index 1 right after setup, with the
   // same stay transition as playback.
   if (PlaylistStore.getActive() != null)
   {
      Intent intent = new Intent(getBaseContext(), Main.class);

      // 라이브 화면 자동 열기
      intent.putExtra("selectedIndex", 1);
      startActivity(intent);
      overridePendingTransition(R.anim.stay, R.anim.stay);
   }
  }

  @Override
  // 액티비티 종료
  protected void onDestroy()
  {
    super.onDestroy();

    // 상태 체크로 일찍 종료된 경우 생성되지 않음
    if (draManager != null)
    {
      // Teardown reverses setup: manager release, then draExit, then exitApp with this activity.
      draManager.release();
    }

    // draExit
    Dra2JniLib.draExit();

    // app 종료
    DSApplication app = this.app;
    if (app != null)
    {
      app.exitApp(this);
    }
  }

  // 키이벤트
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // The first back press sets exitPending, shows the hint and schedules MSG_EXIT_APP after 2000
    // ms, and returning true consumes the key. A second press inside that window reaches
    // super.onKeyUp, as every non-back key does.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (exitPending == false))
    {
      exitPending = true;

      // 곧 종료됨
      DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_press_back_for_exit"), Toast.LENGTH_SHORT);

      mainHandler.sendEmptyMessageDelayed(MSG_EXIT_APP, EXIT_APP_TIMEOUT);
      return true;
    }

    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onResume()
  {
    // The listener is attached on each resume, before the menu refresh.
    super.onResume();

    // 콜백 설정
    draManager.setDeviceListener(stateListener);

    // 메뉴 갱신
    refreshMenu();

    // Runs after the menu refresh, so with a pending push set, every return here goes back to
    // playback.
    openPlaybackScreen();
    // Runs on every resume, even when a playback jump was just started above.
    refreshTokenTime();
  }
}
