// Plain stand-in for the Data Management Service host's security constraints: it allows every
// call. The host is served by no registry.
package flex.data;

import flex.data.messages.DataMessage;

public class ConstraintManager
{
    public void assertReadAuthorization(DataMessage message)
    {
    }

    public void assertCountAuthorization(DataMessage message)
    {
    }
}
