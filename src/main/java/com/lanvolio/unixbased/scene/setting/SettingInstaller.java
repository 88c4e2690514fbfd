/*
 * Edits installer contact details (name, phone, address, email, website) kept as strings in the
 * app settings. The stored values are loaded into five inputs, and a single shared TextWatcher
 * marks any later edit in hasChanges. Saving writes all five fields together, records a change
 * time through PlaylistStore and closes the screen, but only when hasChanges is set. Leaving by
 * the toolbar button or system back with unsaved edits asks first: OK saves through the save
 * button, and Cancel discards and finishes.
 */
package com.lanvolio.unixbased.scene.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.dvrsecuritysolutions2.R;

import activity.BaseActivity;

import app.core.Localizer;
import app.core.PlaylistStore;
import app.core.SettingsPrefs;
import app.ui.DisplayGlobals;
import app.ui.UiCompat;

public class SettingInstaller extends BaseActivity 
{
	private EditText nameInput = null;
	private EditText phoneInput = null;
	private EditText emailInput = null;
	private EditText addressInput = null;
	private EditText websiteInput = null;
	private ImageButton saveButton = null;
	
	/**
	 * Becomes true on any edit and false only after a successful save; it decides both whether
	 * saving does anything and whether leaving prompts.
	 */
	private boolean hasChanges = false;

	private void bindButtons() {
		ImageButton backButton = findViewById(R.id.back_btn);
		backButton.setOnClickListener(v -> onBackClicked(v));
		saveButton = findViewById(R.id.save_btn);
		saveButton.setOnClickListener(v -> onSaveClicked(v));
	}

	/**
	 * Each input is filled before the change watcher is attached, so loading stored values does
	 * not count as an edit. A missing key gives null, which shows as an empty field.
	 */
	private void initInputs() {
		TextWatcher changeWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Do nothing.
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any keystroke counts, even one later undone: typing a letter and deleting it
				// still leaves hasChanges true.
				hasChanges = true;
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Do nothing.
			}
		};

		SharedPreferences settings = SettingsPrefs.getSettings(getBaseContext());
		String installerName    = settings.getString("installerName", null);
		String installerPhone   = settings.getString("installerPhone", null);
		String installerAddress = settings.getString("installerAddress", null);
		String installerEmail   = settings.getString("installerEmail", null);
		String installerWebSite = settings.getString("installerWebSite", null);

		nameInput = findViewById(R.id.name_input);
		nameInput.setHint(Localizer.translate("l10n_name_hint"));
		nameInput.setText(installerName);
		nameInput.addTextChangedListener(changeWatcher);
		
		phoneInput = findViewById(R.id.phone_input);
		phoneInput.setHint(Localizer.translate("l10n_phone_hint"));
		phoneInput.setText(installerPhone);
		// The phone formatter is attached before the change watcher, and its own rewrites of the
		// text also mark the screen as changed.
		phoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		phoneInput.addTextChangedListener(changeWatcher);

		addressInput = findViewById(R.id.address_input);
		addressInput.setHint(Localizer.translate("l10n_address_hint"));
		addressInput.setText(installerAddress);
		addressInput.addTextChangedListener(changeWatcher);

		emailInput = findViewById(R.id.email_input);
		emailInput.setHint(Localizer.translate("l10n_email_hint"));
		emailInput.setText(installerEmail);
		emailInput.addTextChangedListener(changeWatcher);

		websiteInput = findViewById(R.id.website_input);
		websiteInput.setHint(Localizer.translate("l10n_website_hint"));
		websiteInput.setText(installerWebSite);
		websiteInput.addTextChangedListener(changeWatcher);
	}

	/**
	 * The toolbar back button follows the same rule as onBackPressed, but calls finish directly
	 * when nothing changed.
	 */
	private void onBackClicked(View v) {
		if (hasChanges) {
			confirmDiscard();
		} else {
			finish();
		}
	}

	private void onSaveClicked(View v) {
		saveInstallerInfo();
	}

	/**
	 * performClick routes through onSaveClicked to saveInstallerInfo. hasChanges is true on this
	 * path, so the save happens and the activity finishes.
	 */
	private void onSaveDialogConfirmed(DialogInterface dialogInterface, int which) {
		// Save installer info and close.
		saveButton.performClick();
		dialogInterface.dismiss();
	}

	/**
	 * Closes the screen without writing anything; the edits are lost.
	 */
	private void onDiscardDialogConfirmed(DialogInterface dialogInterface, int which) {
		dialogInterface.dismiss();
		finish();
	}

	/**
	 * With no edits, a toast is shown and the screen stays open. Otherwise all five fields are
	 * written, including empty ones as empty strings.
	 */
	private void saveInstallerInfo() {
		if (!hasChanges) {
			DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_no_setting_changed"), Toast.LENGTH_SHORT);
			return;
		}
		
		// Do save
		SettingsPrefs.getSettings(getBaseContext()).edit()
				.putString("installerName", nameInput.getText().toString())
				.putString("installerPhone", phoneInput.getText().toString())
				.putString("installerAddress", addressInput.getText().toString())
				.putString("installerEmail", emailInput.getText().toString())
				.putString("installerWebSite", websiteInput.getText().toString())
				.apply();
		DisplayGlobals.showToast(getBaseContext(), Localizer.translate("l10n_setting_changed"), Toast.LENGTH_SHORT);
		// Cleared after the write so a repeated save or back press does not prompt again before
		// finish completes.
		hasChanges = false;

		PlaylistStore.touchLastChangeTime();
		finish();
	}
	
	/**
	 * The dialog is cancelable, so back or an outside tap just closes it and leaves the screen
	 * open with the edits kept.
	 */
	private void confirmDiscard() {
		new AlertDialog.Builder(this)
				.setTitle(Localizer.translate("l10n_modify_member_info"))
				.setMessage(Localizer.translate("l10n_save_member_info"))
				.setPositiveButton(Localizer.translate("l10n_okay"), (dlgInterface, which) -> onSaveDialogConfirmed(dlgInterface, which))
				.setNegativeButton(Localizer.translate("l10n_cancel"), (dlgInterface, which) -> onDiscardDialogConfirmed(dlgInterface, which))
				.show();
	}
	
	private void setLabelTexts() {
		// Set titles
		TextView textView = findViewById(R.id.title_text);
		textView.setText(Localizer.translate("l10n_installer_info"));
		textView = findViewById(R.id.name_text);
		textView.setText(Localizer.translate("l10n_name_hint"));
		textView = findViewById(R.id.phone_text);
		textView.setText(Localizer.translate("l10n_phone_hint"));
		textView = findViewById(R.id.address_text);
		textView.setText(Localizer.translate("l10n_address_hint"));
		textView = findViewById(R.id.email_text);
		textView.setText(Localizer.translate("l10n_email_hint"));
		textView = findViewById(R.id.website_text);
		textView.setText(Localizer.translate("l10n_website_hint"));
		textView = findViewById(R.id.installer_info_hint);
		textView.setText(Localizer.translate("l10n_installer_desc"));
	}

	@Override
	public void onBackPressed() {
		if (hasChanges) {
			confirmDiscard();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_installer);
		DisplayGlobals.lockOrientation(this);
		UiCompat.setStatusBarColorRes(this, R.color.indicator_color_light);

		// An invalid state restarts the app and returns before any view is bound.
		if (isStateInvalid()) {
			// Restart
			restartApp();
			return;
		}

		bindButtons();
		initInputs();
		setLabelTexts();
	}
}
