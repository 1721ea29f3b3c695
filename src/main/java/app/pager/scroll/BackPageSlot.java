/*
 * Positions the slot laid out on the left half (layoutPage(false)) for the page one below
 * currentPage when reading right to left, or two below when reading left to right. It appears once
 * the shared progress value falls below -0.5, and it turns about the vertical axis from 0° at
 * progress -1 to 180° at progress 0, dimming as it turns.
 */
package app.pager.scroll;

class BackPageSlot extends PagerScroller.AnimatedPage {

	final PagerScroller pager;
	
	@Override
	public boolean isVisible()
    {
        if(!super.isVisible())
            return false;
        else
            return (double)getProgressValue() < -0.5D;
    }

    public boolean isLtr()
    {
        boolean flag;
        if(pager.directions == null || pager.directions.size() == 0)
            flag = false;
        else
            flag = pager.directions.get(0).equals("ltr");
        return flag;
    }

    @Override
    public float getAlpha()
    {
        double d;
        float f1;
        d = getAngle();
        f1 = 1.0F;
        // At angles of 90° or more alpha stays 1. Below that, cos sets it: 45° (0.785 rad) gives
        // 0.707 * 0.5 + 0.5 = 0.854, and alpha falls toward 0.5 as the angle nears 90°.
        if(d < 1.5707963267948966D)
            f1 = (float)Math.cos(d) * 0.5F + 0.5F;
        if(f1 < 0.5F)
            return 0.5F;
        if(f1 > 1.0F)
            return 1.0F;
        return f1;
    }

    BackPageSlot(PagerScroller pagerscroller)
    {
        pagerscroller.super();
        pager = pagerscroller;
    }

    @Override
    public int getPageNumber()
    {
        if(isLtr())
            return pager.currentPage - 2;
        else
            return pager.currentPage - 1;
    }

    @Override
    public void relayout()
    {
        layoutPage(false);
    }

    @Override
    public boolean hasNextStep()
    {
        boolean flag;
        if(!isLtr()) {
            // True exactly when getPageNumber() is at least 1, so updatePages leaves this slot
            // empty near the first page.
            if(-1 + pager.currentPage >= 1)
                flag = true;
            else
                flag = false;
        }else if(-2 + pager.currentPage >= 1)
            flag = true;
        else
            flag = false;
        return flag;
    }

    @Override
    public float getTargetAngle()
    {
        float f;
        f = getProgressValue();
        // Example: progress -0.75 gives 180 * 0.25 = 45°. Any progress of 0 or more pins the page
        // at 180°.
        if(f >= 0.0F) {
            f = 180F;
        } else {
            f = 180F * (1.0F + f);
        }
        return f;
    }
}
