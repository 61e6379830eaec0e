// Stand-in for the Data Management Service host's AdapterException; the host is served by no registry.
package flex.data.adapters;

import flex.messaging.MessageException;

public class AdapterException extends MessageException
{
}
