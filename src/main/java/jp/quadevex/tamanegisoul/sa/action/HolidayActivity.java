/*
 * Edit screen for one row of the local holiday table. With an integer "_id" extra, it loads that
 * row's date and name into the picker and text field and enables the remove button; without the
 * extra, saving inserts a new row. Save and a confirmed removal each write the table, call
 * refreshAlarm so the alarm reflects the changed holidays, and then finish.
 */
package jp.quadevex.tamanegisoul.sa.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import jp.quadevex.tamanegisoul.sa.R;
import jp.quadevex.tamanegisoul.sa.util.AppAlarmManager;
import jp.quadevex.tamanegisoul.sa.util.DBHelper;

public class HolidayActivity extends Activity {
	private EditText mNameText;
	private DatePicker mDatePicker;
	/**
	 * Null means a new holiday; otherwise it holds the row being edited.
	 */
	private Integer mHolidayId;
	private DBHelper mDbHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.holiday);
		
		mDbHelper = new DBHelper(this);
		
		initWidget();

		Intent intent = getIntent();
		// The extra must have been stored as an int, because a value of another type reads back as
		// 0.
		mHolidayId = intent.hasExtra("_id") ? intent.getExtras().getInt("_id") : null;
		
		if (mHolidayId != null) {
			bindDataToView();
		}

		findViewById(R.id.removeButton).setEnabled(mHolidayId != null);
	}
	
	private void initWidget() {
		mDatePicker = (DatePicker) findViewById(R.id.datePicker);
		mNameText = (EditText) findViewById(R.id.name);
		findViewById(R.id.setButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				saveHoliday();
				finish();
			}
		});
		findViewById(R.id.removeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlertDialog alertDialog = new AlertDialog.Builder(HolidayActivity.this).create();
                alertDialog.setMessage(HolidayActivity.this.getResources().getString(R.string.confirm_delete));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, HolidayActivity.this.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                    	// The row is deleted only after the user confirms in this dialog.
                    	removeHoliday();
        				dialog.dismiss();
                    	finish();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, HolidayActivity.this.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
        				dialog.dismiss();
                    }
                });
            	alertDialog.show();
			}
		});		
	}
	
	private void bindDataToView() {
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cursor = db.query("holiday", null, "_id=?", new String[]{mHolidayId.toString()}, null, null, null);
		
		// Expects a row with this _id to exist.
		cursor.moveToFirst();
		
		String date = cursor.getString(cursor.getColumnIndex("date"));
		// The date text has the form YYYY-MM-DD. The month is decremented because DatePicker
		// months start at 0, so a month field of 03 becomes picker month 2.
		mDatePicker.init(Integer.parseInt(date.substring(0, 4)),
				Integer.parseInt(date.substring(5, 7)) - 1,
				Integer.parseInt(date.substring(8)),
				null);
		mNameText.setText(cursor.getString(cursor.getColumnIndex("name")));
		cursor.close();
		
		db.close();
	}
	
	private void saveHoliday() {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("name", mNameText.getText().toString());
		// getMonth is zero-based, so 1 is added and the parts are zero-padded; picker month 0, day
		// 5 gives "-01-05", the layout bindDataToView parses.
		values.put("date", String.format("%d-%02d-%02d", mDatePicker.getYear(), mDatePicker.getMonth() + 1, mDatePicker.getDayOfMonth()));
		
		if (mHolidayId == null) {
			db.insert("holiday", null, values);
		} else {
			values.put("_id", mHolidayId);
			// With _id set, replace overwrites the existing row; the insert path above lets SQLite
			// assign the _id.
			db.replace("holiday", null, values);
		}
		
		db.close();
		
		AppAlarmManager.getInstance(this).refreshAlarm();
	}
	
	private void removeHoliday() {
		// The remove button is disabled when there is no id, and this check guards the same case.
		if (mHolidayId != null) {
			SQLiteDatabase db  = mDbHelper.getWritableDatabase();
			db.delete("holiday", "_id=?", new String[]{String.valueOf(mHolidayId)});
			db.close();
			
			AppAlarmManager.getInstance(this).refreshAlarm();
		}
	}
}
