/*
 * Shows the terms-of-use layout; ScrollingMovementMethod lets long text scroll inside the TextView
 * itself.
 */
package com.valtarel.paid;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;

import org.apache.log4j.Logger;

public class ShowTermsOfUseActivity extends BaseActivity {

    public Logger logger = Logger.getLogger( ShowTermsOfUseActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	setContentView(R.layout.terms_of_use);
	TextView terms = (TextView) findViewById(R.id.textView_terms_of_use);
	terms.setMovementMethod(new ScrollingMovementMethod());
    }

}
