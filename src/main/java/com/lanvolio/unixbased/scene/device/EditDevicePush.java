/*
 * Edits per-channel push bits of the device from PlaylistStore.getLast in one of two modes chosen
 * by the settingType extra. Mode 1 shows three checkbox columns on bits 0x1, 0x2 and 0x4; mode 2
 * shows two columns on 0x10 and 0x8. onCreate validates the device and mode, then bindTitles
 * labels the columns and bindChannelList loads each channel's pushFlags byte into a
 * TripleCheckAdapter row. Header boxes set whole columns, and the adapter reports back through
 * setCheckStates. The title back button and the back key both call saveChannelFlags, which writes
 * the rows back into the same bytes and changes only the current mode's bits.
 */
package com.lanvolio.unixbased.scene.device;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolio.dvrsecuritysolutions2.R;

import activity.BaseActivity;

import app.connection.ConnectionConfig;

import app.core.Localizer;
import app.core.PlaylistStore;

import app.ui.LogConfig;
import app.ui.UiCompat;

public class EditDevicePush extends BaseActivity
{
  //private
  private ConnectionConfig  deviceInfo = null;
  private CheckBox          firstCheck;
  private CheckBox          secondCheck;
  private CheckBox          thirdCheck;
  private TripleCheckAdapter deviceAdapter;
  /**
   * 0 until onCreate reads the extra; 1 picks the three-column bit layout, and any other nonzero
   * value picks the two-column one in bindChannelList and saveChannelFlags.
   */
  private int               settingType = 0;

//--------------------------------------------------------------
// private
// Push 채널 설정 저장

  private void saveChannelFlags()
  {
    // Returns without effect when the device or its push settings are missing, as after an early
    // finish in onCreate.
    if (deviceInfo == null)
      return;

    if (deviceInfo.pushSetting == null)
      return;

    // Adapter position i matches pushFlags[i], because bindChannelList added the rows in the same
    // channel order.
    for (int i = 0; i < deviceInfo.pushSetting.channelCount; i++)
    {
      TripleCheckAdapter.CheckItem item;

      item = (TripleCheckAdapter.CheckItem)deviceAdapter.getItem(i);
      if (item == null)
        continue;

      if (settingType == 1)
      {
        // 센서/모션 알림
        int checker = deviceInfo.pushSetting.pushFlags[i] & 0x18;

        // Mode 1 keeps the 0x18 bits owned by video mode and rebuilds the low three from the
        // checks; e.g. a byte 0x1B with checks false, true, true gives 0x18 | 0x2 | 0x4 = 0x1E.
        if (item.checks[0])
          checker |= 0x1;

        if (item.checks[1])
          checker |= 0x2;

        if (item.checks[2])
          checker |= 0x4;

        // The cast keeps the low eight bits, which hold every flag set here.
        deviceInfo.pushSetting.pushFlags[i] = (byte)checker;
      }
      else
      {
        // 비디오 알림
        int checker = deviceInfo.pushSetting.pushFlags[i] & 0x7;

        // Mode 2 keeps the low three bits and sets 0x10 from column 0 and 0x8 from column 1; e.g.
        // 0x1B with checks true, false gives 0x03 | 0x10 = 0x13.
        if (item.checks[0])
          checker |= 0x10;

        if (item.checks[1])
          checker |= 0x8;

        deviceInfo.pushSetting.pushFlags[i] = (byte)checker;
      }
    }
  }

  // 채널 목록 구성
  private void bindChannelList()
  {
    if (deviceInfo == null)
      return;

    if (deviceInfo.pushSetting == null)
      return;

    ((TextView)findViewById(R.id.select_all_text)).setText(Localizer.translate("l10n_select_all"));

    // Each header box applies its checked state to its whole column through setColumnChecked.
    firstCheck = (CheckBox)findViewById(R.id.first_check);
    firstCheck.setOnClickListener((view) -> { this.onFirstCheckClick(view); });

    secondCheck = (CheckBox)findViewById(R.id.second_check);
    secondCheck.setOnClickListener((view) -> { this.onSecondCheckClick(view); });

    thirdCheck = (CheckBox)findViewById(R.id.third_check);
    thirdCheck.setOnClickListener((view) -> { this.onThirdCheckClick(view); });

    deviceAdapter = new TripleCheckAdapter(getBaseContext());
    // The adapter calls back with three column states so the header boxes follow row edits.
    deviceAdapter.setListener((first, second, third) -> { this.setCheckStates(first, second, third); });

    if (settingType == 1)
    {
      // 센서/모션 알림
      deviceAdapter.setColumnCount(3);
    }
    else
    {
      // 비디오 알림
      deviceAdapter.setColumnCount(2);
      // In video mode the third header box is hidden and every row passes false for that column.
      thirdCheck.setVisibility(View.GONE);
    }

    // 채널 추가
    for (int i = 0; i < deviceInfo.pushSetting.channelCount; i++)
    {
      // Channel labels are 1-based, so index 0 shows "1 CH"; the bits read here are the same ones
      // saveChannelFlags writes for that mode.
      if (settingType == 1)
      {
        // 센서/모션 알림
        deviceAdapter.addItem(String.valueOf(i + 1) + " CH",
                (deviceInfo.pushSetting.pushFlags[i] & 0x1) != 0,
                (deviceInfo.pushSetting.pushFlags[i] & 0x2) != 0,
                (deviceInfo.pushSetting.pushFlags[i] & 0x4) != 0);
      }
      else
      {
        // 비디오 알림
        deviceAdapter.addItem(String.valueOf(i + 1) + " CH",
                (deviceInfo.pushSetting.pushFlags[i] & 0x10) != 0,
                (deviceInfo.pushSetting.pushFlags[i] & 0x8) != 0,
                false);
      }
    }

    // 전체 선택 업데이트
    firstCheck.setChecked(deviceAdapter.isColumnAllChecked(0));
    // A header box starts checked only when the adapter reports its whole column as checked.
    secondCheck.setChecked(deviceAdapter.isColumnAllChecked(1));
    thirdCheck.setChecked(deviceAdapter.isColumnAllChecked(2));

    // 리스트 뷰
    ListView listview = (ListView) findViewById(R.id.listview);
    listview.setAdapter(deviceAdapter);
  }

  // 버튼 타이틀 설정
  private void bindTitles()
  {
    ((ImageButton)findViewById(R.id.title_left_btn)).setOnClickListener((view) -> { this.onBackClick(view); });

    TextView titleText = (TextView)findViewById(R.id.title_text);
    TextView firstText = (TextView)findViewById(R.id.first_text);
    TextView secondText = (TextView)findViewById(R.id.second_text);
    TextView thirdText = (TextView)findViewById(R.id.third_text);

    // Only values 1 and 2 set texts; any other value leaves the layout's texts.
    if (settingType == 1)
    {
      // 센서/모션 알림
      titleText.setText(Localizer.translate("l10n_set_push_sensor"));
      firstText.setText(Localizer.translate("l10n_push_sensor"));
      secondText.setText(Localizer.translate("l10n_push_motion"));
      thirdText.setText(Localizer.translate("l10n_push_sensor_n_motion"));
    }
    else
    if (settingType == 2)
    {
      // 비디오 알림
      titleText.setText(Localizer.translate("l10n_set_push_video"));
      firstText.setText(Localizer.translate("l10n_push_video_in"));
      secondText.setText(Localizer.translate("l10n_push_video_out"));
      thirdText.setVisibility(View.GONE);
    }
  }


//--------------------------------------------------------------
// private
// 이벤트 핸들러

  private void onBackClick(View view)
  {
    // Writes the flags back before finishing; the back key path in onKeyUp does the same.
    saveChannelFlags();
    finish();
  }

  private void onFirstCheckClick(View view)
  {
    deviceAdapter.setColumnChecked(0, firstCheck.isChecked());
  }

  private void onSecondCheckClick(View view)
  {
    deviceAdapter.setColumnChecked(1, secondCheck.isChecked());
  }

  private void onThirdCheckClick(View view)
  {
    deviceAdapter.setColumnChecked(2, thirdCheck.isChecked());
  }

  /**
   * Mirrors the three states reported by the adapter onto the select-all boxes.
   */
  private void setCheckStates(boolean first, boolean second, boolean third)
  {
    firstCheck.setChecked(first);
    secondCheck.setChecked(second);
    thirdCheck.setChecked(third);
  }

//--------------------------------------------------------------
// protected
// 액티비티 생성

  @Override
  @SuppressLint("SourceLockedOrientationActivity")
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_device_push);

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    // set color
    UiCompat.setStatusBarColorRes(this, R.color.indicator_color_light);

    // 디바이스 정보
    deviceInfo = PlaylistStore.getLast();

    // 유효하지 않으면 중지
    if ((deviceInfo == null) || (deviceInfo.pushSetting == null))
    {
      if (LogConfig.verbose == true)
      {
        Log.w("3R_EditDevice", "Invalid device info");
      }

      finish();
      return;
    }


    // 뷰 템플릿
    settingType = getIntent().getIntExtra("settingType", 0);
    // A missing extra reads as 0 and ends the screen, logging the same text as for a missing
    // device.
    if (settingType == 0)
    {
      if (LogConfig.verbose == true)
      {
        Log.w("3R_EditDevice", "Invalid device info");
      }

      finish();
      return;
    }

    // 텍스트
    bindTitles();

    // 채널 목록 구성
    bindChannelList();
  }

  // 키이벤트
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // Saves on key-up of back, then lets the base handling run.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      // 채널 설정 저장
      saveChannelFlags();
    }
    return super.onKeyUp(keyCode, event);
  }

}
