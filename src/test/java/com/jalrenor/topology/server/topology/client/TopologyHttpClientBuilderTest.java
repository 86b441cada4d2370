/*
 * Attaches a capturing appender to the logger used for outgoing requests and reduces each event to
 * its method, URL and status as read from the MDC. One call goes to a local server that answers
 * 204, and another goes to a port with nothing listening. The test expects exactly one line per
 * call, in call order, and the failed connection logs status -1.
 */
package com.jalrenor.topology.server.topology.client;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.jalrenor.topology.environment.ConfigurationProvider;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class TopologyHttpClientBuilderTest {

    @Test
    void logsEachOutgoingCallOnceAlsoWhenTheFarSideIsDown() throws Exception {
        // A copy-on-write list accepts appends from whichever thread does the logging.
        List<String> logged = new CopyOnWriteArrayList<>();
        AppenderBase<ILoggingEvent> appender = new AppenderBase<>() {
            @Override
            protected void append(ILoggingEvent event) {
                Map<String, String> mdc = event.getMDCPropertyMap();
                // A missing MDC key shows up as the text "null" in the line, which would make the
                // final comparison fail.
                logged.add(mdc.get("out.req.method") + " " + mdc.get("out.req.url") + " " + mdc.get("out.req.status"));
            }
        };
        // An AppenderBase that was never started drops every event, so start must come before the
        // client is used.
        appender.start();
        ((Logger) LoggerFactory.getLogger("com.jalrenor.topology.server.audit.request.out.RequestOutProcessor$RequestOutLogger"))
                .addAppender(appender);
        // Port 0 lets the system pick a free port, and backlog 0 uses the default.
        HttpServer farSide = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        farSide.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        farSide.start();
        String up = "http://127.0.0.1:" + farSide.getAddress().getPort() + "/up";
        String down;
        // The socket is opened only to reserve a free port and closed at once, so connecting to it
        // later fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            down = "http://127.0.0.1:" + closed.getLocalPort() + "/down";
        }

        try (CloseableHttpClient client = new TopologyHttpClientBuilder(mock(ConfigurationProvider.class)).build()) {
            // The handler returns null, so the 204 response is consumed and released inside
            // execute.
            client.execute(new HttpGet(up), response -> null);
            // Without a response, the execute call throws the connect exception to the caller, yet
            // the failed call must still be logged.
            assertThatThrownBy(() -> client.execute(new HttpGet(down))).isInstanceOf(HttpHostConnectException.class);
        } finally {
            farSide.stop(0);
        }
        // containsExactly checks the count, the order and the -1 status of the call that got no
        // response.
        assertThat(logged).containsExactly("GET " + up + " 204", "GET " + down + " -1");
    }
}
