package com.tallelia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Intro shown once on the first start; its button closes it, back to MainActivity.
 */
public class IntroMain extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		findViewById(R.id.intro_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
