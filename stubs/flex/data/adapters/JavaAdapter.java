// Stand-in for the Data Management Service host's JavaAdapter: the settings it hands an adapter and
// its dispatch of data messages to the adapter's operations. The host is served by no registry.
package flex.data.adapters;

import flex.data.ConstraintManager;
import flex.data.messages.DataMessage;
import flex.messaging.Destination;
import flex.messaging.MessageException;
import flex.messaging.messages.Message;
import flex.messaging.services.Service;
import flex.messaging.services.ServiceAdapter;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public abstract class JavaAdapter extends ServiceAdapter
{
    public static final Integer EXECUTE_FILL = 0;
    public static final Integer APPEND_TO_FILL = 1;
    public static final Integer DO_NOT_EXECUTE_FILL = 2;

    protected Destination destination;
    protected Service service;
    protected ConstraintManager constraintManager;

    public void setDestination(Destination destination)
    {
        super.setDestination(destination);
        this.destination = destination;
        service = destination.getService();
        constraintManager = new ConstraintManager();
    }

    /** Starts without a started MessageBroker: checks the settings and registers the control. */
    public void start()
    {
        validateInstanceSettings();
        if (isManaged())
            setupAdapterControl(destination);
        setStarted(true);
    }

    public Object invoke(Message message)
    {
        DataMessage dataMessage = (DataMessage) message;
        Object assembler = getAssemblerObject();
        switch (dataMessage.getOperation())
        {
            case DataMessage.FILL_OPERATION:
                return invokeFillOperation(dataMessage, assembler);
            case DataMessage.COUNT_OPERATION:
                return invokeCountOperation(dataMessage, assembler);
            case DataMessage.GET_OPERATION:
                return invokeGetOperation(dataMessage, assembler);
            case DataMessage.REFRESH_FILL_OPERATION:
                Object fillParams = ((Object[]) dataMessage.getBody())[0];
                return fillNeedsAutoRefresh(fillParams) ? invokeRefreshFillOperation(dataMessage, assembler) : DO_NOT_EXECUTE_FILL;
            case DataMessage.SYNC_OPERATION:
                ChangeObjectList changes = new ChangeObjectList();
                changes.addAll((List) dataMessage.getBody());
                try
                {
                    invokeSyncOperation(assembler, changes);
                }
                catch (ReflectiveOperationException e)
                {
                    throw new MessageException(e);
                }
                return changes;
            default:
                throw new MessageException("Unknown data operation " + dataMessage.getOperation());
        }
    }

    /** The fill parameters a client sends, as an array, a list or nothing. */
    protected List getParamsFromClientArray(Object params)
    {
        if (params == null)
            return Collections.EMPTY_LIST;
        return params instanceof List ? (List) params : Arrays.asList((Object[]) params);
    }

    protected abstract Integer invokeCountOperation(DataMessage dataMessage, Object assembler);

    protected abstract Collection invokeFillOperation(DataMessage dataMessage, Object assembler);

    public abstract boolean fillNeedsAutoRefresh(Object fillParams);

    protected abstract Integer invokeRefreshFillOperation(DataMessage dataMessage, Object assembler);

    protected abstract Object invokeGetOperation(DataMessage dataMessage, Object assembler);

    protected abstract void invokeSyncOperation(Object assembler, List changes) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException;

    protected abstract Object getAssemblerObject() throws AdapterException;

    protected abstract void validateInstanceSettings();
}
