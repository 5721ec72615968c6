/*
 * A browser view for mixes that only passes its activity and intent to BrowserView.
 */
package dorrarix.android.cs.view;

import android.app.Activity;
import android.content.Intent;

public class MixesBrowserView extends BrowserView {	
		
	public MixesBrowserView(Activity a, Intent i) {
		super(a, i);
	}
}
