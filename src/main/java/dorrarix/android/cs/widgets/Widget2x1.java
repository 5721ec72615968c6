/*
 * Reuses BasicWidget unchanged, binding its own provider class and the widget_2x1 layout.
 */
package dorrarix.android.cs.widgets;

import dorrarix.cloudskipper.R;

public class Widget2x1 extends BasicWidget {
    @Override
	public Class<?> getWidgetClass() {
		return Widget2x1.class;
	}

	@Override
	public int getLayout() {
		return R.layout.widget_2x1;
	}
}
