/*
 * Uses the same widget_4x2 layout as BasicWidget but registers under its own provider class.
 */
package dorrarix.android.cs.widgets;

import dorrarix.cloudskipper.R;

public class Widget4x2 extends BasicWidget {
	
    @Override
	public Class<?> getWidgetClass() {
		return Widget4x2.class;
	}

	@Override
	public int getLayout() {
		return R.layout.widget_4x2;
	}
}
