package coldfusion.flex;

import flex.management.BaseControl;
import flex.management.runtime.data.adapters.JavaAdapterControl;
import flex.management.runtime.data.adapters.JavaAdapterControlMBean;

/**
 * Management control for Flex to ColdFusion adapter.
 * 
 */
public class CFDataServicesAdapterControl extends JavaAdapterControl implements
        JavaAdapterControlMBean
{

    /**
     * Type name this control reports to the management layer for the ColdFusion adapter.
     */
    private static final String TYPE = "CFDataServicesAdapter";

    /**
     *Constructor.
     * 
     * @param id The identifier of the flex to cold fusion adapter.
     * 
     * @param serviceAdapter The flex to cold fusion adapter instance that will be managed.
     * 
     * @param parent Parent management control.
     * 
     */
    public CFDataServicesAdapterControl(String id, CFDataServicesAdapter serviceAdapter, BaseControl parent)
    {
        // The parent is the destination's control, so this adapter is registered beneath its
        // destination.
        super(id, serviceAdapter, parent);
    }

    /**
     * Returns the type of this managed component.
     * 
     */
    public String getType()
    {
        return TYPE;
    }
}
