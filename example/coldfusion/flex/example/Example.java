/*
 * Builds a data service whose destination "person" is served by a CFDataServicesAdapter, then
 * drives it from main with data messages and prints each reply. main starts a CFServer for
 * path.to.Person first and then builds the adapter's settings. It calls host to create and start
 * the service, and login so that later calls on this thread carry a session id and credentials. It
 * then sends syncs, filtered and unfiltered fills, a count, a get and a refresh-fill.
 */
package coldfusion.flex.example;

import cfserver.CFServer;
import coldfusion.flex.CFDataServicesAdapter;
import flex.data.DataService;
import flex.data.messages.DataMessage;
import flex.management.runtime.messaging.DestinationControl;
import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.FlexRemoteCredentials;
import flex.messaging.FlexSession;
import flex.messaging.MessageBroker;
import flex.messaging.config.ConfigMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part and no more: builds the service, the destination "person" and its
 * adapter, starts them, sends data messages and prints what comes back.
 */
public class Example
{
    /** The host: service "data-service" with destination "person", its adapter started managed. */
    public static DataService host(ConfigMap properties)
    {
        DataService service = new DataService();
        service.setId("data-service");
        service.setMessageBroker(new MessageBroker(true));
        service.setManaged(true);
        Destination destination = service.createDestination("person");
        // The adapter's management control is set up under this control, and the tests expect its
        // ObjectName to carry the key Destination=person.
        destination.setControl(new DestinationControl(destination, null)
        {
            public String getType()
            {
                return "Destination";
            }
        });
        CFDataServicesAdapter adapter = new CFDataServicesAdapter();
        // This must come before initialize and start because it records the destination's service
        // and creates the constraint manager.
        adapter.setDestination(destination);
        // host throws AdapterException for refused settings, such as a null component, scope
        // "session", or use-fill-contains true with auto-refresh false.
        adapter.initialize("cf-dataservice", properties);
        // This must precede start, which registers the management control only for a managed
        // adapter.
        adapter.setManaged(true);
        adapter.start();
        return service;
    }

    /** Puts a Flex session with remote credentials for data-service/person on this thread. */
    public static void login(String sessionId, String username, String password)
    {
        FlexSession session = new FlexSession()
        {
            public String getId()
            {
                // The session id reaches the server as the call's clientId.
                return sessionId;
            }

            public boolean isPushSupported()
            {
                return false;
            }
        };
        // While this session is set, these credentials replace any configured remote-username and
        // remote-password on each call.
        session.putRemoteCredentials(new FlexRemoteCredentials("data-service", "person", username, password));
        // The session is thread-local, so only calls on this thread see it; passing null clears
        // it.
        FlexContext.setThreadLocalSession(session);
    }

    /**
     * The body is null for an unfiltered fill or a get, name/value pairs for fill and count, a
     * change list for sync, or {fill params, item, isCreate} for refresh-fill.
     */
    public static DataMessage message(int operation, Object body)
    {
        DataMessage message = new DataMessage();
        message.setDestination("person");
        message.setOperation(operation);
        message.setBody(body);
        return message;
    }

    public static Map person(int id, String name, String city)
    {
        // The values are copied into a HashMap because Map.of is immutable; Map.of also throws
        // NullPointerException for a null name or city.
        return new HashMap(Map.of("id", id, "name", name, "city", city));
    }

    public static Map change(String operation, Map item)
    {
        return new HashMap(Map.of("operation", operation, "item", item));
    }

    public static void main(String[] args) throws Exception
    {
        // 1099 is the standard RMI registry port, and the server binds under identity "default".
        CFServer.start(1099, "default", "path.to.Person");
        ConfigMap fillMethod = new ConfigMap();
        fillMethod.addProperty("use-fill-contains", "true");
        ConfigMap server = new ConfigMap();
        server.addProperty("fill-method", fillMethod);
        ConfigMap properties = new ConfigMap();
        properties.addProperty("component", "path.to.Person");
        properties.addProperty("server", server);
        DataService service = host(properties);
        login("example-session", "ada", "secret");

        Map grace = person(2, "Grace", "New York");
        System.out.println("sync: " + service.serviceMessage(message(DataMessage.SYNC_OPERATION, List.of(
                change("create", person(1, "Ada", "London")), change("create", grace),
                change("create", person(3, "Alan", "London"))))));
        System.out.println("fill: " + service.serviceMessage(message(DataMessage.FILL_OPERATION, null)));
        // The fill parameters are name/value pairs, so fill returns Ada and Alan and count returns
        // 2.
        Object[] london = {"city", "London"};
        System.out.println("fill city London: " + service.serviceMessage(message(DataMessage.FILL_OPERATION, london)));
        System.out.println("count city London: " + service.serviceMessage(message(DataMessage.COUNT_OPERATION, london)));
        DataMessage get = message(DataMessage.GET_OPERATION, null);
        get.setIdentity(Map.of("id", 2));
        System.out.println("get id 2: " + service.serviceMessage(get));
        Map moved = person(2, "Grace", "London");
        // Grace now matches city London, so with use-fill-contains and the default ordering the
        // reply is EXECUTE_FILL.
        System.out.println("refresh-fill city London for " + moved + ": " + service.serviceMessage(
                message(DataMessage.REFRESH_FILL_OPERATION, new Object[] {london, moved, Boolean.FALSE})));
        System.out.println("sync update and delete: " + service.serviceMessage(message(DataMessage.SYNC_OPERATION,
                List.of(change("update", moved), change("delete", person(1, "Ada", "London"))))));
        System.out.println("fill: " + service.serviceMessage(message(DataMessage.FILL_OPERATION, null)));
        System.out.println("management MBean: " + service.getDestination("person").getAdapter().getControl().getObjectName());
        // The exit is explicit because the exported RMI objects keep the JVM running after main
        // returns.
        System.exit(0);
    }
}
