/*
 * Lets the user pick a file from a list, parses devices from it and, after a confirmation dialog,
 * stores them. Below Android 10 it requests WRITE_EXTERNAL_STORAGE and builds the list once
 * onPermissionResult reports a grant. From Android 10 it builds the list when the StorageHelper's
 * working folder is valid; otherwise a non-cancelable dialog starts folder access, and
 * onActivityResult handles the answer. A chosen file is tried as a legacy database copied into the
 * cache, then as JSON, then as the export text format, and the first non-null result becomes
 * importedDevices for showImportDialog. Confirming saves them with DeviceCodec.saveDevices,
 * reports the count and finishes.
 */
package com.lanvolio.unixbased.scene.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.dvrsecuritysolutions2.R;

import activity.DeviceCodec;
import activity.BaseActivity;
import activity.StorageHelper;

import app.connection.ConnectionConfig;

import app.core.DeviceDatabase2;
import app.core.Localizer;
import app.core.PlaylistStore;

import app.devicelist.ImportSourceAdapter;

import androidx.documentfile.provider.DocumentFile;

import app.ui.DisplayGlobals;
import app.ui.FileUtils;
import app.ui.UiCompat;

import java.io.File;
import java.util.List;

public class ImportDevice extends BaseActivity
{
  // SAF 권한 요청 코드
  private static final int SAF_REQUEST_CODE = 54959;

  //private
  private List<ConnectionConfig> importedDevices;

  /**
   * Created only once storage access is available, in initFileList.
   */
  private ImportSourceAdapter fileListAdapter;

  /**
   * Each attempt stops at the first parser that returns non-null, even an empty list, in which
   * case showImportDialog only shows the empty-import toast.
   */
  private void importFromUri(DocumentFile entry)
  {
    StorageHelper fileWrapper = PlaylistStore.getThumbnailCache(getBaseContext());
    // getExternalCacheDir returns null when shared storage is unavailable, and then the legacy
    // database attempt is skipped.
    File          cacheDir = getExternalCacheDir();

// 구형 Device.db 파일으로 부터 가져오기는 우선 실행
    if (cacheDir != null)
    {
      // The document is copied to temp.db in the cache so loadLegacyDevices can open it by path.
      String destPath = cacheDir.getAbsolutePath() + File.separator + "temp.db";

      if (fileWrapper.copyDocumentToFile(getBaseContext(), entry, destPath) == true)
      {
        // Cleanup runs after loading whether or not devices were found; the .corrupt and -journal
        // files beside it are deleted only when temp.db itself was.
        importedDevices = DeviceDatabase2.loadLegacyDevices(destPath);

        // 파일 삭제
        if (FileUtils.deleteFile(destPath) == true)
        {
          // 관련 파일도 삭제
          FileUtils.deleteFile(destPath + ".corrupt");
          FileUtils.deleteFile(destPath + "-journal");
        }

        // A null result means the file was not read as a legacy database, so control falls through
        // to the text formats.
        if (importedDevices != null)
        {
          showImportDialog();
          return;
        }
      }
    }

// 신형 json 파일으로 부터 가져오기
    String fileContent = fileWrapper.readTextFile(getBaseContext(), entry);
    // A null from readTextFile skips both text parsers and leads to the unsupported toast.
    if (fileContent != null)
    {
      // 기본 json 비트 가져오기를 우선 시도함
      importedDevices = DeviceCodec.parseJson(fileContent);
      if (importedDevices != null)
      {
        showImportDialog();
        return;
      }

      // 다른 의미가 있는 파일 문법을 취급함
      importedDevices = DeviceCodec.parseExport(fileContent);
      // parseExport is tried only after parseJson returned null.
      if (importedDevices != null)
      {
        showImportDialog();
        return;
      }
    }

// 선택한 파일에서 가져오기 불가능
    DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_unsupport_import"), Toast.LENGTH_SHORT);
  }


//private
//이벤트 핸들러
  private void onCloseClick(View v)
  {
    finish();
  }

  private void onFileItemClick(AdapterView<?> adapterView, View view, int position, long rowId)
  {
    String             itemName;
    DocumentFile       fileEntry;
    Uri                fileUrl;

    // Entries are read as strings from the adapter; those starting with "+" are skipped, and any
    // other entry is parsed as a URI.
    itemName = (String)fileListAdapter.getItem(position);
    // "+"로 시작하는 항목은 무시함
    if (!itemName.startsWith("+"))
    {
      // 가져오기 폴더 대상
      fileUrl = Uri.parse(itemName);

      // SAF File 모드
      fileEntry = StorageHelper.getDocumentFile(getBaseContext(), fileUrl);
      // Only an entry that resolves to a regular file is imported; folders or unresolved URIs get
      // the unsupported toast.
      if ((fileEntry != null) && (fileEntry.isFile() == true))
      {
        // 가져오기 시작
        importFromUri(fileEntry);
      }
      else
      {
        // 해석할 수 없는 파일
        DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_unsupport_import"), Toast.LENGTH_SHORT);
      }
    }
  }

  private void onImportConfirmed(DialogInterface dialog, int which)
  {
    int count;

    // Dismisses first, then saves the list kept from the last successful parse.
    dialog.dismiss();

// 가져온 디바이스를 디비에 저장
    count = DeviceCodec.saveDevices(importedDevices);
    // A count of 0 means nothing new was added, and a positive count goes into the success text;
    // both set RESULT_OK. A negative count shows no toast and sets no result, though the screen
    // still finishes.
    if (count == 0)
    {
      // 이미 등록된 디바이스만 존재함
      DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_duplicate_import"), Toast.LENGTH_SHORT);
      setResult(RESULT_OK);
    }
    else
    if (count > 0)
    {
      // 추가된 디바이스가 존재함
      DisplayGlobals.showToast(getBaseContext(), Localizer.translateFormat("l10n_succeed_import", count), Toast.LENGTH_SHORT); 
      setResult(RESULT_OK);
    }

    finish();
  }

  /**
   * Static because it only dismisses; importedDevices keeps its list until another file is parsed.
   */
  private static void onImportCancelled(DialogInterface dialog, int which)
  {
    dialog.dismiss();
  }

  private void onSafPermissionOkay(DialogInterface dialog, int which)
  {
    // 모두 내 저장소 권한 설정창 열기
    StorageHelper fileWrapper = PlaylistStore.getThumbnailCache(getBaseContext());

    // Hands this activity to requestFolderAccess; onActivityResult handles results that carry
    // SAF_REQUEST_CODE.
    fileWrapper.requestFolderAccess(this);
    dialog.dismiss();
  }

//private
//기타 메서드
  private void initFileList()
  {
    fileListAdapter = new ImportSourceAdapter(getBaseContext());

    ListView listView = (ListView) findViewById(R.id.listview);
    listView.setAdapter(fileListAdapter);
    // Taps go to onFileItemClick with the tapped position.
    listView.setOnItemClickListener((parent, view, position, id) -> { this.onFileItemClick(parent, view, position, id); });
  }

  // 가져오기 확인 창
  private void showImportDialog()
  {
    String title;
    String message;

    // An empty list ends with a toast and no dialog, leaving the screen open for another choice.
    if (importedDevices.isEmpty())
    {
      DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_empty_import"), Toast.LENGTH_SHORT);
      return;
    }

    // 메시지 표시: 가져올 수 있는 장비 수를 보여주기
    title = Localizer.translate("l10n_info");
    // The number shown is the parsed list size, before saveDevices reports how many were actually
    // added.
    message = Localizer.translateFormat("l10n_possible_import", importedDevices.size());

    new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(Localizer.translate("l10n_import"), (dialog, which) -> { this.onImportConfirmed(dialog, which); })
            .setNegativeButton(Localizer.translate("l10n_cancel"), (dialog, which) -> { onImportCancelled(dialog, which); })
            .setCancelable(true)
            .show();
  }

  // 모두 내 저장소 허가창
  private void showSafPermissionDialog()
  {
    String title;
    String message;

    // 제목
    title = Localizer.translate("l10n_permission_title");

    // 안드로이드 10 이상에서 SAF 접근용 요청
    message = Localizer.translate("l10n_permission_saf");

    // Not cancelable, so back and outside taps do nothing and the okay button is the only way on.
    new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(Localizer.translate("l10n_okay"), (dialog, which) -> { this.onSafPermissionOkay(dialog, which); })
            .setCancelable(false)
            .show();
  }

//protected
// 부모 메서드
  @Override
  // 권한 요청 결과
  protected void onPermissionResult(String permissionId, boolean granted)
  {
    // Only the storage permission requested in onCreate is handled; a denial finishes the screen
    // after a toast.
    if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissionId) == true)
    {
      if (granted == true)
      {
        // 권한 획득
        initFileList();
      }
      else
      {
        // 권한 부족
        DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
        finish();
      }
    }
  }


  //protected
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    if (requestCode == SAF_REQUEST_CODE)
    {
      // 안드로이드 10 이상 SAF 결과
      StorageHelper fileWrapper = PlaylistStore.getThumbnailCache(getBaseContext());

      // handleFolderResult gets the raw request, result and data; true builds the list, and false
      // toasts and finishes, the same as a denied permission below Android 10.
      if (fileWrapper.handleFolderResult(getBaseContext(), requestCode, resultCode, data) == true)
      {
        // 권한 획득
        initFileList();
      }
      else
      {
        // 권한 부족
        DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_permission_denied"), Toast.LENGTH_SHORT);
        finish();
      }
    }
  }


//public
// 부모 메서드
  @Override
  @SuppressLint("SourceLockedOrientationActivity")
  protected void onCreate(Bundle savedInstanceState)
  {
    StorageHelper fileWrapper;

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_import_device);

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    // set color
    UiCompat.setStatusBarColorRes(this, R.color.indicator_color_light);

    initHandlers(false);

    // set screen title
    ((TextView)findViewById(R.id.title_text)).setText(Localizer.translate("l10n_import_device"));

    // set screen buttons
    ((ImageButton) findViewById(R.id.close_btn)).setOnClickListener((view) -> { this.onCloseClick(view); });

    // 파일 래퍼
    fileWrapper = PlaylistStore.getThumbnailCache(getBaseContext());
    // Android 10 is the cut-off: below it the runtime storage permission gates the list, and from
    // it the working folder check does.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
    {
      requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Localizer.translate("l10n_permission_desc_import"),
              "permissionStorage");
    }
    else
    {
      // 작업 폴더 접근 가능 여부 확인
      if (fileWrapper.isWorkingDirectoryValid() == true)
      {
        initFileList();
      }
      else
      {
        // 모두 내 저장소 접근 허용창 열기
        showSafPermissionDialog();
      }
    }
  }

}
