/*
 * Edits one text value passed in as an extra and hands the edited text back to the caller.
 * Pressing back only finishes the screen without setResult, so the caller gets RESULT_CANCELED and
 * no data.
 */
package com.dravitec.qitupp.qitu.app;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravitec.qitupp.qitu.R;

/**
 * Edits the text of one text layer: gets it as "mytext" and returns the new text as "mytext"
 * with result code 2 (the editors switch on the result code).
 */
public class EditMTextActivity extends ActBase {

	private LinearLayout rootLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editmlinetext);
		// Uses the same condition as ActBase, so padding is added only where the status bar was
		// made translucent and would otherwise cover the content.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			rootLayout = (LinearLayout) findViewById(R.id.rootlayout);
			rootLayout.setPadding(0, stagebar, 0, 0);
			rootLayout.setBackgroundColor(Color.WHITE);
		}

		LinearLayout backbutton = (LinearLayout) findViewById(R.id.mback);
		backbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditMTextActivity.this.finish();
			}
		});

		final EditText mytext = (EditText) findViewById(R.id.editText);
		mytext.setText(getIntent().getStringExtra("mytext"));
		// Places the cursor after the last character so typing continues the existing text.
		mytext.setSelection(mytext.length());

		TextView okbutton = (TextView) findViewById(R.id.textView2);
		okbutton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// Returned as typed, empty text included; the caller receives whatever is in the
				// field.
				intent.putExtra("mytext", mytext.getText().toString());
				setResult(2, intent);
				finish();
			}
		});
	}
}
