// Stand-in for the Data Management Service host's adapter management control; the host is
// served by no registry.
package flex.management.runtime.data.adapters;

import flex.data.adapters.JavaAdapter;
import flex.management.BaseControl;
import flex.management.runtime.messaging.services.ServiceAdapterControl;

public abstract class JavaAdapterControl extends ServiceAdapterControl implements JavaAdapterControlMBean
{
    private final String id;

    public JavaAdapterControl(String id, JavaAdapter adapter, BaseControl parent)
    {
        super(adapter, parent);
        this.id = id;
    }

    public String getId()
    {
        return id;
    }
}
