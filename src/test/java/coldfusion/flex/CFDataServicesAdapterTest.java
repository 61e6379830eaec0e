/*
 * These tests drive CFDataServicesAdapter end to end through a host built from alternating setting
 * pairs. Each test checks the reply to a data message, the config map the server last received, or
 * the exception that comes out. A fresh CFServer is bound before each test and the thread's Flex
 * session is cleared after it, so no stored items, lastConfig or credentials leak between tests.
 */
package coldfusion.flex;

import static coldfusion.flex.example.Example.change;
import static coldfusion.flex.example.Example.message;
import static coldfusion.flex.example.Example.person;
import static flex.data.messages.DataMessage.*;
import static org.junit.Assert.*;

import cfserver.CFServer;
import coldfusion.flex.example.Example;
import coldfusion.flex.rmi.DataServicesRMIRegistryTest;
import flex.data.DataService;
import flex.data.DataSyncException;
import flex.data.adapters.AdapterException;
import flex.data.adapters.JavaAdapter;
import flex.data.messages.DataMessage;
import flex.management.BaseControl;
import flex.messaging.FlexContext;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CFDataServicesAdapterTest
{
    /**
     * Both test classes share this port so that the registry starts only once in the JVM.
     */
    private static final int PORT = DataServicesRMIRegistryTest.PORT;
    private static final Object[] LONDON = {"city", "London"};
    private CFServer server;

    @Before
    public void startServer() throws Exception
    {
        // rebind replaces the previous test's server, so each test starts with no items.
        server = CFServer.start(PORT, "default", "path.to.Person");
    }

    @After
    public void logout()
    {
        FlexContext.setThreadLocalSession(null);
    }

    /** The host with the adapter reaching the stand-in; "fill-method.X" keys go in server/fill-method. */
    private static DataService host(Object... pairs)
    {
        ConfigMap properties = new ConfigMap(), server = new ConfigMap(), fillMethod = new ConfigMap();
        properties.put("component", "path.to.Person");
        properties.put("hostname", "localhost:" + PORT);
        // Pairs alternate between name and value, so an odd count throws
        // ArrayIndexOutOfBoundsException. substring(12) strips "fill-method.", so
        // "fill-method.ordered" becomes "ordered".
        for (int i = 0; i < pairs.length; i += 2)
            if (((String) pairs[i]).startsWith("fill-method."))
                fillMethod.put(((String) pairs[i]).substring(12), pairs[i + 1]);
            else
                properties.put(pairs[i], pairs[i + 1]);
        // The server map is added only when a fill-method key was given, so host() sends no server
        // entry at all.
        if (!fillMethod.isEmpty())
        {
            server.put("fill-method", fillMethod);
            properties.put("server", server);
        }
        return Example.host(properties);
    }

    private static Object send(DataService service, int operation, Object body)
    {
        return service.serviceMessage(message(operation, body));
    }

    /**
     * The setup creates three people, two of them in London, which is what the fill and count
     * assertions rely on.
     */
    private static DataService hostWithPeople(Object... pairs)
    {
        DataService service = host(pairs);
        send(service, SYNC_OPERATION, List.of(change("create", person(1, "Ada", "London")),
                change("create", person(2, "Grace", "New York")), change("create", person(3, "Alan", "London"))));
        return service;
    }

    @Test
    public void syncReplacesTheChangesWithTheServersList()
    {
        DataService service = host();
        List changes = List.of(change("create", person(1, "Ada", "London")));
        Object result = send(service, SYNC_OPERATION, changes);
        // The sync reply has the same elements as the changes sent, and List equality compares by
        // content.
        assertEquals(changes, result);
        send(service, SYNC_OPERATION, List.of(change("update", person(1, "Ada", "Paris"))));
        assertEquals(List.of(person(1, "Ada", "Paris")), send(service, FILL_OPERATION, null));
    }

    @Test
    public void fillAndCountSendTheFillParameters()
    {
        DataService service = hostWithPeople();
        assertEquals(3, ((List) send(service, FILL_OPERATION, null)).size());
        // The result keeps creation order: Ada (1) and then Alan (3); Grace is excluded because
        // her city is New York.
        assertEquals(List.of(person(1, "Ada", "London"), person(3, "Alan", "London")), send(service, FILL_OPERATION, LONDON));
        assertEquals(2, send(service, COUNT_OPERATION, LONDON));
    }

    @Test
    public void getSendsTheIdentity()
    {
        DataService service = hostWithPeople();
        DataMessage get = message(GET_OPERATION, null);
        get.setIdentity(Map.of("id", 2));
        assertEquals(person(2, "Grace", "New York"), service.serviceMessage(get));
    }

    private static Object refresh(DataService service, String city)
    {
        // The body layout is fill params, then the changed item, then isCreate.
        return send(service, REFRESH_FILL_OPERATION, new Object[] {LONDON, person(2, "Grace", city), Boolean.FALSE});
    }

    @Test
    public void refreshFillFollowsFillContainsThenAutoRefresh()
    {
        DataService ordered = host("fill-method.use-fill-contains", "true");
        // With use-fill-contains and the default ordering, an item that matches the fill gives
        // EXECUTE_FILL, and one that does not gives DO_NOT_EXECUTE_FILL.
        assertEquals(JavaAdapter.EXECUTE_FILL, refresh(ordered, "London"));
        assertEquals(JavaAdapter.DO_NOT_EXECUTE_FILL, refresh(ordered, "Paris"));
        DataService unordered = host("fill-method.use-fill-contains", "true", "fill-method.ordered", "false");
        // With ordered false, a matching item is appended instead.
        assertEquals(JavaAdapter.APPEND_TO_FILL, refresh(unordered, "London"));
        // Without use-fill-contains the fill reruns even for a non-matching city.
        assertEquals(JavaAdapter.EXECUTE_FILL, refresh(host(), "Paris"));
        // With auto-refresh false the result is DO_NOT_EXECUTE_FILL before any contains check.
        assertEquals(JavaAdapter.DO_NOT_EXECUTE_FILL, refresh(host("fill-method.auto-refresh", "false"), "London"));
    }

    @Test
    public void configurationReachesTheServer()
    {
        ConfigMap access = new ConfigMap();
        access.put("use-mappings", "true");
        send(host("remote-username", "cfuser", "remote-password", "cfpass", "access", access), COUNT_OPERATION, null);
        // scope defaults to "request" although it is never configured.
        assertEquals("request", server.lastConfig.get("scope"));
        assertEquals("true", ((Map) server.lastConfig.get("access")).get("use-mappings"));
        assertEquals("cfuser", server.lastConfig.get("remote-username"));
        assertEquals("cfpass", server.lastConfig.get("remote-password"));
        // With no session on the thread, no clientId is sent.
        assertNull(server.lastConfig.get("clientId"));
    }

    @Test
    public void sessionIdAndCredentialsReplaceTheConfiguredOnesPerCall()
    {
        DataService service = host("remote-username", "cfuser", "remote-password", "cfpass");
        Example.login("session-1", "ada", "secret");
        send(service, FILL_OPERATION, null);
        assertEquals("session-1", server.lastConfig.get("clientId"));
        assertEquals("ada", server.lastConfig.get("remote-username"));
        assertEquals("secret", server.lastConfig.get("remote-password"));
        // Once the session is cleared, the configured credentials come back on the next call.
        FlexContext.setThreadLocalSession(null);
        send(service, FILL_OPERATION, null);
        assertEquals("cfuser", server.lastConfig.get("remote-username"));
        assertEquals("cfpass", server.lastConfig.get("remote-password"));
    }

    @Test
    public void invalidConfigurationIsRefused()
    {
        // Each row is a refused setting: a null component, scope "session", or use-fill-contains
        // with auto-refresh false.
        for (Object[] pairs : new Object[][] {{"component", null}, {"scope", "session"},
                {"fill-method.use-fill-contains", "true", "fill-method.auto-refresh", "false"}})
        {
            try
            {
                host(pairs);
                fail("accepted " + List.of(pairs));
            }
            catch (AdapterException expected)
            {
            }
        }
    }

    @Test
    public void managementControlIsRegisteredUnderTheDestinationsControl() throws Exception
    {
        BaseControl control = host().getDestination("person").getAdapter().getControl();
        assertTrue(control instanceof CFDataServicesAdapterControl);
        assertEquals("CFDataServicesAdapter", control.getType());
        assertEquals("person", control.getObjectName().getKeyProperty("Destination"));
        assertTrue(ManagementFactory.getPlatformMBeanServer().isRegistered(control.getObjectName()));
    }

    @Test
    public void anUnboundNameOrAnUnreachableRegistryNamesTheHost()
    {
        // Each row gives a setting, its value and the host the error must quote. The first row is
        // an unbound identity on the live port, the second a port with no registry. The failure
        // comes on send and not on host.
        for (String[] pairs : new String[][] {{"identity", "nobody", "localhost:" + PORT}, {"hostname", "localhost:1", "localhost:1"}})
        {
            try
            {
                send(host(pairs[0], pairs[1]), FILL_OPERATION, null);
                fail();
            }
            catch (MessageException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains("'" + pairs[2] + "'"));
            }
        }
    }

    @Test
    public void aRefusedComponentCarriesTheServersOwnException()
    {
        try
        {
            send(host("component", "path.to.Other"), COUNT_OPERATION, null);
            fail();
        }
        catch (AdapterException e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error invoking count for destination person: "));
            assertTrue(e.getMessage(), e.getMessage().contains("Component path.to.Other is not served here"));
            // The root cause is exactly RemoteException, carrying the server's own message text.
            assertEquals(RemoteException.class, e.getRootCause().getClass());
        }
    }

    @Test
    public void aSyncConflictReachesTheCallerUnwrapped()
    {
        DataService service = hostWithPeople();
        try
        {
            send(service, SYNC_OPERATION, List.of(change("create", person(1, "Ada", "London"))));
            fail();
        }
        catch (DataSyncException e)
        {
            // The conflict arrives as DataSyncException itself and is not wrapped in
            // AdapterException.
            assertTrue(e.getMessage(), e.getMessage().contains("Cannot create item 1"));
        }
    }
}
