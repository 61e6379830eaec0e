// Stand-in for the Data Management Service host's list of sync changes; the host is served by no registry.
package flex.data.adapters;

import java.util.ArrayList;
import java.util.List;

public class ChangeObjectList extends ArrayList
{
    public void copyFrom(List changes)
    {
        clear();
        addAll(changes);
    }
}
