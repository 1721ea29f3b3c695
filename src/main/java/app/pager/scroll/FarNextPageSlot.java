/*
 * Holds the page beyond nextPage, laid out on the right half. It turns in from -180° as progress
 * rises past 0 and is shown only above 0.5. Its page number is one to three above currentPage,
 * depending on reading direction and isSingleSpread().
 */
package app.pager.scroll;

class FarNextPageSlot extends PagerScroller.AnimatedPage {

	final PagerScroller pager;
	
	@Override
	public boolean isVisible()
    {
        if(!super.isVisible())
            return false;
        else
            return (double)getProgressValue() > 0.5D;
    }

	public boolean isLtr() {
		boolean flag;
		if (pager.directions == null || pager.directions.size() == 0)
			flag = false;
		else
			flag = pager.directions.get(0).equals("ltr");
		return flag;
	}

	@Override
	public float getAlpha() {
		double d;
		float f;
		float f1;
		d = getAngle();
		f1 = 1.0F;
		// At progress 0.75 the angle is -45°, and cos gives 0.707 * 0.5 + 0.5 = 0.854. At -90° or
		// below, alpha stays 1.
		if (d > -1.5707963267948966D)
			f1 = (float) Math.cos(d) * 0.5F + 0.5F;
		if (!(f1 < 0.5f)) {
			if (f1 > 1.0f) {
				f = 1.0f;
			} else {
				f = f1;
			}
		} else {
			f = 0.5f;
		}

		return f;
	}

	FarNextPageSlot(PagerScroller pagerscroller) {
		pagerscroller.super();
		pager = pagerscroller;
	}

	@Override
	public int getPageNumber() {
		// Offsets by case: right to left in a single spread +1; right to left otherwise +2, by
		// falling through to the last return; left to right in a single spread +2; left to right
		// otherwise +3.
		if (!isLtr()) {
			if (pager.isSingleSpread()) {
				int i = 1 + pager.currentPage;
				return i;
			}
		} else if (pager.isSingleSpread()) {
			int i = 2 + pager.currentPage;
			return i;
		} else {
			int i = 3 + pager.currentPage;
			return i;
		}

		return 2 + pager.currentPage;
	}

	@Override
	public void relayout() {
		layoutPage(true);
	}

	@Override
	public boolean hasNextStep() {
		boolean flag;
		if (!isLtr()) {
			// Tests currentPage + 2 (right to left) or currentPage + 3 (left to right) against the
			// scene count, without the single-spread case that getPageNumber() uses.
			if (2 + pager.currentPage <= pager.adapter.getSceneCount())
				flag = true;
			else
				flag = false;
		} else if (3 + pager.currentPage <= pager.adapter.getSceneCount())
			flag = true;
		else
			flag = false;
		
		return flag;
	}

	@Override
	public float getTargetAngle() {
		float f = getProgressValue();
		// Example: progress 0.75 gives 180 * (0.75 - 1) = -45°, and progress 1 brings the page
		// flat to 0°.
		if (f <= 0.0F) {
			f = -180.0F;
		} else {
			f = 180F * (f - 1.0F);
		}
		return f;
	}
}
