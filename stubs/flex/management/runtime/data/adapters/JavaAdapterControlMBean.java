// Stand-in for the Data Management Service host's adapter management interface; the host is
// served by no registry.
package flex.management.runtime.data.adapters;

import flex.management.runtime.messaging.services.ServiceAdapterControlMBean;

public interface JavaAdapterControlMBean extends ServiceAdapterControlMBean
{
}
