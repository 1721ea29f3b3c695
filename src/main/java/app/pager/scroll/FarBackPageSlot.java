/*
 * Holds the page one below currentPage when reading left to right, or two below when reading right
 * to left. It is laid out on the right half via layoutPage(true) and always lies flat at 0°. It is
 * shown whenever progress is negative, and its alpha follows nextPage's turning angle rather than
 * its own.
 */
package app.pager.scroll;

class FarBackPageSlot extends PagerScroller.AnimatedPage {

	final PagerScroller pager;
	
	@Override
	public boolean isVisible()
    {
        if(!super.isVisible())
            return false;
        else
            return getProgressValue() < 0.0F;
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
        float f = 1.0F;
        float f1 = pager.nextPage.getAngle();
        // nextPage turns through negative angles when progress is negative. Example: progress
        // -0.25 puts it at -45°, and sin(0.785) * 0.5 + 0.5 = 0.854. At 0°, or at -90° and beyond,
        // alpha stays 1.
        if(f1 < 0.0F && f1 > -1.5707963267948966D)
            f = (float)Math.sin(-f1) * 0.5F + 0.5F;
        if(f < 0.5F)
            f = 0.5F;
        else if(f > 1.0F)
            f = 1.0F;
        return f;
    }

    FarBackPageSlot(PagerScroller pagerscroller)
    {
        pagerscroller.super();
        pager = pagerscroller;
    }

    @Override
    public int getPageNumber()
    {
        if(isLtr())
            return pager.currentPage - 1;
        else
            return pager.currentPage - 2;
    }

    @Override
    public void relayout()
    {
        layoutPage(true);
    }

    @Override
    public boolean hasNextStep()
    {
        boolean flag;
        // Mirrors getPageNumber(): true exactly when the page number is at least 1.
        if(!isLtr()) {
            if(-2 + pager.currentPage >= 1)
                flag = true;
            else
                flag = false;
        }else if(-1 + pager.currentPage >= 1)
            flag = true;
        else
            flag = false;
        return flag;
    }

    @Override
    public float getTargetAngle()
    {
        return 0.0F;
    }
}
