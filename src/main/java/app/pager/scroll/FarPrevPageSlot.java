/*
 * Holds a page laid out on the left half that always lies flat at 0° and is shown whenever
 * progress is positive. Its alpha follows prevPage's turning angle, running from 0.5 up toward 1
 * as prevPage turns from 0° toward 90°. Its page number is one to three above currentPage,
 * depending on reading direction and isSingleSpread().
 */
package app.pager.scroll;

class FarPrevPageSlot extends PagerScroller.AnimatedPage {

	final PagerScroller pager;
	
	@Override
	public boolean isVisible()
    {
        if(!super.isVisible())
            return false;
        else
            return (double)getProgressValue() > 0.0D;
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
        float f1 = pager.prevPage.getAngle();
        // prevPage turns through positive angles as progress rises. Example: progress 0.25 puts it
        // at 45°, and sin(0.785) * 0.5 + 0.5 = 0.854. At 0°, or at 90° and beyond, alpha stays 1.
        if(f1 > 0.0F && (double)f1 < 1.5707963267948966D)
            f = (float)Math.sin(f1) * 0.5F + 0.5F;
        if(f < 0.5F)
            f = 0.5F;
        else if(f > 1.0F)
            f = 1.0F;
        return f;
    }

    FarPrevPageSlot(PagerScroller pagerscroller)
    {
        pagerscroller.super();
        pager = pagerscroller;
    }

    @Override
    public int getPageNumber()
    {
        // Cases: right to left outside a single spread gives +3, and left to right in a single
        // spread gives +1. The other two cases reach the final +2.
        if(!isLtr()) {
            if(!pager.isSingleSpread()) {
                int i = 3 + pager.currentPage;
                return i;
            }
        }else if(pager.isSingleSpread()) {
            int i = 1 + pager.currentPage;
            return i;
        }

        return 2 + pager.currentPage;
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
        // Checks currentPage + 3 (right to left) or currentPage + 2 (left to right) against the
        // scene count.
        if(!isLtr()) {
            if(3 + pager.currentPage <= pager.adapter.getSceneCount())
                flag = true;
            else
                flag = false;
        }else if(2 + pager.currentPage <= pager.adapter.getSceneCount())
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
