// Stand-in for the Data Management Service host's DataSyncException, a sync conflict that
// crosses RMI from the CF server; the host is served by no registry.
package flex.data;

import flex.messaging.MessageException;

public class DataSyncException extends MessageException
{
    public DataSyncException(String message)
    {
        super(message);
    }
}
