/*
 * Wraps a WfActivity in the PresentModel base from the model package.
 */
package valdelin.model;

import model.PresentModel;

public class WfActivityPm extends PresentModel<WfActivity>
{

    public WfActivityPm(WfActivity pWfActivity)
    {
        super(pWfActivity);
    }

}
