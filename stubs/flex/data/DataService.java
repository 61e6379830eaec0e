// Stand-in for the Data Management Service host's service; the host is served by no registry.
package flex.data;

import flex.messaging.MessageBroker;
import flex.messaging.messages.Message;
import flex.messaging.services.AbstractService;

public class DataService extends AbstractService
{
    /** Hands the message to the adapter of the destination it names. */
    public Object serviceMessage(Message message)
    {
        return getDestination(message).getAdapter().invoke(message);
    }

    protected void setupServiceControl(MessageBroker broker)
    {
    }
}
