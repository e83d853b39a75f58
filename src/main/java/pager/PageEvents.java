package pager;

/**
 * A tab page told when it becomes the pager's current page and when it stops being it.
 */
public interface PageEvents {
	void onPageActivated();
	void onPageDeactivated();
}
