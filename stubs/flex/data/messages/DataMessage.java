// Stand-in for the Data Management Service host's data message; the host is served by no registry.
package flex.data.messages;

import flex.messaging.messages.AsyncMessage;

import java.util.Map;

public class DataMessage extends AsyncMessage
{
    public static final int FILL_OPERATION = 1;
    public static final int GET_OPERATION = 2;
    public static final int SYNC_OPERATION = 3;
    public static final int COUNT_OPERATION = 4;
    public static final int REFRESH_FILL_OPERATION = 5;

    private int operation;
    private Map identity;

    public int getOperation()
    {
        return operation;
    }

    public void setOperation(int operation)
    {
        this.operation = operation;
    }

    public Map getIdentity()
    {
        return identity;
    }

    public void setIdentity(Map identity)
    {
        this.identity = identity;
    }
}
