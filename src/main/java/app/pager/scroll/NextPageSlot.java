/*
 * Holds the page laid out on the right half that turns over from 0° to -180° as progress goes from
 * 0 to -1. It is shown while progress lies between -0.5 and 0.99. While it lies flat, its alpha
 * follows farNextPage's angle instead of its own.
 */
package app.pager.scroll;

import java.util.List;

class NextPageSlot extends PagerScroller.AnimatedPage {

	final PagerScroller pager;

	@Override
	public boolean isVisible() {
	    if(!super.isVisible()) {
	        return false;
        }
		double d = getProgressValue();
		return d < 0.99D && d > -0.5D;
	}

	public boolean isLtr() {
		List<String> list = pager.directions;
		boolean flag = false;
		if (list != null && pager.directions.size() != 0)
			flag = pager.directions.get(0).equals("ltr");
		return flag;
	}

	@Override
	public float getAlpha() {
		float f;
		float f1;
		float f2;
		f = getAngle();
		f1 = pager.farNextPage.getAngle();
		// A negative own angle uses cos: -45° gives 0.854, and past -90° the clamp holds alpha at
		// 0.5. When the page is flat, farNextPage at progress 0.75 sits at -45°, giving sin 0.707
		// and alpha 0.854. At progress 0 farNextPage is at -180°, so alpha is 1.
		if (f < 0F) {
			f2 = (float)Math.cos(f) * 0.5F + 0.5F;
		} else {
			if (f1 > -1.5707963267948966D) {
				f2 = (float)Math.sin(-f1) * 0.5F + 0.5F;
			} else {
				f2 = 1F;
			}
		}
		if (f2 < 0.5F)
		    f2 = 0.5F;
		if (f2 > 1F)
		    f2 = 1F;
		return f2;
	}

	NextPageSlot(PagerScroller pagerscroller) {
		pagerscroller.super();
		pager = pagerscroller;
	}

	@Override
	public int getPageNumber() {
		// Reading left to right in a single spread keeps page 1. Otherwise the page is currentPage
		// (right to left) or currentPage + 1 (left to right).
		int page_num = 1;
		if (!isLtr()) {
			page_num = pager.currentPage;
		} else if (!pager.isSingleSpread()) {
			page_num = 1 + pager.currentPage;
		}

		return page_num;
	}

	@Override
	public void relayout() {
		layoutPage(true);
	}

	@Override
	public boolean hasNextStep() {
		boolean flag;
		if (!isLtr()) {
			if (pager.currentPage > 1)
				flag = true;
			else
				flag = false;
		}else {
            flag = pager.currentPage < pager.adapter.getSceneCount();
        }
		return flag;
	}

	@Override
	public float getTargetAngle() {
		float f = getProgressValue();
		if (f >= 0.0F) {
			f = 0.0F;
		} else {
			// Example: progress -0.5 gives -90°.
			f *= 180F;
		}
		return f;
	}
}
