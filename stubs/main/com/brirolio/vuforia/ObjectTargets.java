// Stand-in for the Vuforia object-recognition screen, which needs the Vuforia engine and a camera:
// the target names of extra "Vuforia_targets" show as buttons; a tap gives that name as detected;
// back leaves the activity's default result, RESULT_CANCELED.
package com.brirolio.vuforia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class ObjectTargets extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		String[] targets = getIntent().getStringArrayExtra("Vuforia_targets");
		if (targets != null)
			for (final String name : targets) {
				Button b = new Button(this);
				b.setText(name);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResult(RESULT_OK, new Intent().putExtra("Vuforia_detect", name));
						finish();
					}
				});
				ll.addView(b);
			}
		setContentView(ll);
	}
}
