/*
 * Lets a component give its view pager to the implementer.
 */
package app.dalratec.data;

import androidx.viewpager.widget.ViewPager;

public interface PagerHost {
	void setPager(ViewPager pager);
}
