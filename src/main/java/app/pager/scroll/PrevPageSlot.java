/*
 * Holds the page laid out on the left half that turns from 0° to 180° as progress goes from 0 to
 * 1. It is shown while progress lies between -0.99 and 0.5. While it lies flat, its alpha follows
 * backPage, which turns on the same left half when progress is negative.
 */
package app.pager.scroll;

class PrevPageSlot extends PagerScroller.AnimatedPage {
	final PagerScroller pager;

	@Override
	public boolean isVisible() {
		if (!super.isVisible())
			return false;
		double d = getProgressValue();
		return d > -0.99D && d < 0.5D;
	}

	public boolean isLtr() {
	    if (pager.directions == null || pager.directions.size() == 0) {
            return false;
        }

	    return pager.directions.get(0).equals("ltr");
	}

	@Override
	public float getAlpha() {
		float f;
		float f1;
		float f2;
		f = getAngle();
		f1 = pager.backPage.getAngle();
		// At progress -0.75 backPage is at 45°, giving sin 0.707 * 0.5 + 0.5 = 0.854. At progress
		// 0 backPage is at 180°, so alpha is 1. Positive own angles use cos, clamped at 0.5 past
		// 90°.
		if (f > 0F) {
			f2 = (float)Math.cos(f) * 0.5F + 0.5F;
		} else {
			if (f1 < 1.5707963267948966D) {
				f2 = (float)Math.sin(f1) * 0.5F + 0.5F;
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

	PrevPageSlot(PagerScroller pagerscroller) {
		pagerscroller.super();
		pager = pagerscroller;
	}

	@Override
	public int getPageNumber() {
	    int page_num;

        // Reading right to left gives page 1 in a single spread and currentPage + 1 otherwise.
        // Reading left to right gives currentPage.
        if (!isLtr()) {
            page_num = 1;
            if (!pager.isSingleSpread()) {
                page_num = 1 + pager.currentPage;
            }
            return page_num;
        }

	    return pager.currentPage;
	}

	@Override
	public void relayout() {
		layoutPage(false);
	}

	@Override
	public boolean hasNextStep() {
		boolean flag;
		// Same bounds as NextPageSlot, with the two directions swapped.
		if (isLtr()) {
			if (pager.currentPage > 1)
				flag = true;
			else
				flag = false;
		} else {
            flag = pager.currentPage < pager.adapter.getSceneCount();
        }

		return flag;
	}


	@Override
	public float getTargetAngle() {
		float f = getProgressValue();
		if (f <= 0.0F) {
			f = 0.0F;
		} else {
			// Example: progress 0.5 gives 90°.
			f *= 180F;
		}
		return f;
	}
}
